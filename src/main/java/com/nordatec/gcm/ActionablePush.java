/*
 * Carries a push payload that the listener service parses from the message string: an action key,
 * plus the URL and text used when that action is open_url.
 */
package com.nordatec.gcm;

public class ActionablePush {

    public enum Actions {
        OPEN_URL("open_url");

        String action;

        Actions(String action) {
            this.action = action;

        }

        public String getAction() {
            return action;
        }
    }

    private String action;

    private String url;

    private String msg;

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getMsg() {
        return msg;
    }


}
