package com.quickblox.customobjects;

import android.os.Bundle;

import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * method with a Bundle blocks; the others answer on the main looper.
 */
public class QBCustomObjects {
    public static void createObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createObject(object));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void getObjects(String className, QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        try {
            QBBackend.reply(callback, getObjects(className, builder, (Bundle) null));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        return QBBackend.get().getObjects(className, builder);
    }
}
