package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): a
 * callback whose methods do nothing until overridden.
 */
public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onError(QBResponseException e) {
    }
}
