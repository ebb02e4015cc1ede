package com.quickblox.core.exception;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): a
 * failed request with its HTTP status code (-1 when there is none) and its error text.
 */
public class QBResponseException extends Exception {
    private final int httpStatusCode;

    public QBResponseException(String message) {
        this(-1, message);
    }

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public List<String> getErrors() {
        return Collections.singletonList(String.valueOf(getMessage()));
    }
}
