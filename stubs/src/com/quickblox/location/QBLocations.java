/*
 * Each method does its backend work on the caller's thread before passing the answer on, unlike
 * the SDK, which runs these requests in the background.
 */
package com.quickblox.location;

import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public class QBLocations {
    public static void getLocations(QBLocationRequestBuilder builder, QBEntityCallback<ArrayList<QBLocation>> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().getLocations(builder));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void createLocation(QBLocation location, QBEntityCallback<QBLocation> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createLocation(location));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void updateLocation(QBLocation location, QBEntityCallback<QBLocation> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().updateLocation(location));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }
}
