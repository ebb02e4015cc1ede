package com.quickblox.chat.query;

import android.os.Bundle;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): a
 * blocking dialog creation. A private dialog between two users is created once and then returned
 * again.
 */
public class QueryCreateDialog {
    private final QBDialog dialog;

    public QueryCreateDialog(QBDialog dialog) {
        this.dialog = dialog;
    }

    public QBDialog perform(Bundle params) throws QBResponseException {
        return QBBackend.get().createDialog(dialog);
    }
}
