package com.quickblox.messages.model;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): a
 * push subscription of this device for the signed-in user. Only the id is used here; pushes go to
 * the app's GCM listener service in this process.
 */
public class QBSubscription {
    private Integer id;

    public QBSubscription(QBNotificationChannel channel) {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEnvironment(QBEnvironment environment) {
    }

    public void setDeviceUdid(String deviceUdid) {
    }

    public void setRegistrationID(String registrationID) {
    }
}
