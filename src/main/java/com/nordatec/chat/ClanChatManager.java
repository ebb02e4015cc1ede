/*
 * Keeps the QuickBlox public group dialog for the signed-in user's clan, which init finds or
 * creates. init looks up public group dialogs named after the clan id and creates one with that
 * name when none exists. Either way, setDialog stores the dialog and sends a local USERS_UPDATED
 * broadcast. From then on getClanDialog returns it until clear is called.
 */
package com.nordatec.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.nordatec.helper.ContextHolder;
import com.nordatec.model.Profile;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;

public class ClanChatManager {

    private static ClanChatManager instanse = new ClanChatManager();

    private QBDialog chatDialog;
    /**
     * Guards against overlapping create requests; see createPublicDialog.
     */
    private boolean creating;

    public static synchronized ClanChatManager get(){
        if(instanse == null){
            instanse = new ClanChatManager();
        }
        return instanse;
    }

    /**
     * Does nothing without a profile or when the clan id is 0. The lookup is asynchronous, so
     * getClanDialog may still return null right after this returns, and lookup errors are ignored.
     */
    public void init(){
        Profile profile = WGUserSession.get().getProfile();
        if(profile != null) {
            final long clanId = profile.getClanId();
            if(clanId != 0) {
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                requestBuilder.setLimit(10);
                requestBuilder.addRule("type", "eq", QBDialogType.PUBLIC_GROUP.getCode());
                // The dialog's name is the clan id, so clan 42 matches a public group named "42";
                // with several matches, the first is used.
                requestBuilder.addRule("name", "eq", clanId);
                QBChatService.getChatDialogs(null, requestBuilder, new QBEntityCallback<ArrayList<QBDialog>>() {
                    @Override
                    public void onSuccess(ArrayList<QBDialog> result, Bundle params) {
                        if(result != null && !result.isEmpty()) {
                            setDialog(result.get(0));
                        }else{
                            createPublicDialog(clanId);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {

                    }
                });
            }
        }
    }

    private void createPublicDialog(long id){
        // creating is cleared again when no create request could be made or it failed, so a
        // later init() tries again; after a successful create it stays set, even after clear().
        if(!creating) {
            creating = true;
            QBDialog dialogToCreate = new QBDialog();
            // Uses the same naming rule as the lookup in init, so the next lookup finds this
            // dialog.
            dialogToCreate.setName(String.valueOf(id));
            dialogToCreate.setType(QBDialogType.PUBLIC_GROUP);

            QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
            if(groupChatManager != null) {
                groupChatManager.createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
                    @Override
                    public void onSuccess(QBDialog qbDialog, Bundle bundle) {
                        setDialog(qbDialog);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        creating = false;
                    }
                });
            } else {
                creating = false;
            }
        }
    }

    private void setDialog(QBDialog dialog){
        chatDialog = dialog;
        Intent intent = new Intent("USERS_UPDATED");
        // Other components learn of the new dialog only through this broadcast.
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent);
    }

    public QBDialog getClanDialog(){
        return chatDialog;
    }

    public void clear(){
        // Leaves creating untouched.
        chatDialog = null;
    }
}
