/*
 * Lets the user pick one dialog and opens it, passing along a message text taken from the
 * launching intent. On creation it loads the dialog list and renames each dialog without a room
 * JID to the opponent's nickname when that profile is already known. When the user or profile is
 * unknown, it requests the data instead. A tap marks a row in the adapter, and the accept menu
 * item then opens the marked dialog through SelectDialogHelper and closes the screen.
 */
package com.nordatec.dialogs;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.R;
import com.nordatec.common.XActivity;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;

import java.util.List;

public class SelectDialogActivity extends XActivity {
    /**
     * Intent extra key for the text handed to the opened chat as the message to send.
     */
    public static final String MESSAGE_TO_DISCUSS = "msgToDiscuss";

    private DialogsAdapter dialogsAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.select_dialog);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        invalidateOptionsMenu();


        listView = (ListView) findViewById(R.id.friendsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Only the selection is recorded here. Nothing opens until accept is pressed.
                dialogsAdapter.setSelected(pos);
            }
        });

        List<CachedDialog> dialogs = DialogsManager.get().getDialogs();
        if (dialogs != null && !dialogs.isEmpty()) {

            WGProfileManager wgUserManager = WGProfileManager.get();
            for (CachedDialog dialog : dialogs) {
                // Dialogs with an empty room JID get their opponent's nickname. All others keep
                // their stored name.
                if (StringUtils.isEmpty(dialog.getRoomJid())) {
                    Integer opponentIDForPrivateDialog = ChatService.getOpponentIDForPrivateDialog(dialog);
                    Long wgUserID = QBUserManager.get().getWGUserID(opponentIDForPrivateDialog);
                    if (wgUserID == null) {
                        // When the QuickBlox user is not yet mapped, a profile refresh is
                        // requested and this dialog keeps its stored name on this screen.
                        RequestManager.get().updateQBProfile(opponentIDForPrivateDialog);
                        continue;
                    }

                    WGProfile friendProfile = wgUserManager.getProfile(wgUserID);

                    if (friendProfile == null) {
                        // When the profile is not loaded yet, it is fetched in the background and
                        // the stored name is shown for now.
                        RequestManager.get().updateProfilesAsync(wgUserID);
                    }
                    if (friendProfile != null) {
                        // The nickname is set only on the loaded entity and is not written back to
                        // the cache here.
                        dialog.setName(friendProfile.getNickname());
                    }
                }
            }

            dialogsAdapter = new DialogsAdapter(this, dialogs);
            listView.setAdapter(dialogsAdapter);
        } else {
            // With no dialogs the adapter stays null, so the accept item later does nothing and
            // returns false.
            TextView sysMsg = (TextView) findViewById(R.id.systemMessage);
            sysMsg.setText(R.string.dialogs_empty);
            sysMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_select_dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.accept) {
            if (dialogsAdapter != null) {
                CachedDialog selectedDialog = dialogsAdapter.getSelectedDialog();

                // If no row is marked, the screen stays open and false is returned.
                if (selectedDialog != null) {
                    String msg = getIntent().getStringExtra(MESSAGE_TO_DISCUSS);
                    SelectDialogHelper.openDialog(SelectDialogActivity.this, selectedDialog, msg);
                    finish();
                    result = true;
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
