/*
 * Binds group-chat message rows on top of the base adapter. For each message it fills in the
 * sender's nickname, an online or away icon, and an avatar taken from the sender's clan emblem.
 * Sender data is resolved from the QuickBlox sender ID to a WG user ID and then to a cached
 * profile. The four layout getters supply the group variants of the sent and incoming rows.
 */
package com.nordatec.chat;

import android.widget.TextView;

import com.nordatec.R;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.WGProfileManager;

import java.util.List;

public class GroupChatAdapter extends AbstractChatAdapter {

    /**
     * Fetched again from the singleton on every bind, so it holds no per-row state.
     */
    private UserStatusManager mUserManager;

    public GroupChatAdapter(List<QbMsg> chatMessageList, ILoadingAttachments loadingListener) {
        super(chatMessageList, loadingListener);
    }

    @Override
    protected void onBind(AbstractChatAdapter.ViewHolder holder, int position, QbMsg message) {
        TextView mName = holder.mName;
        // Rows whose layout has no name view get no sender details at all.
        if (mName != null) {
            Integer senderId = message.getSenderId();
            QBUserManager qbUserManager = QBUserManager.get();
            Long wgUserID = qbUserManager.getWGUserID(senderId);
            WGProfile profile = null;
            if (wgUserID != null) {
                profile = WGProfileManager.get().getProfile(wgUserID);
            }
            // For an unknown sender, the name and status icon are cleared and the default avatar
            // is set, so a recycled row does not keep the previous sender.
            if (profile != null) {
                mName.setText(profile.getNickname());

                mUserManager = UserStatusManager.getInstance();
                int status = R.drawable.ic_away;
                if (mUserManager.isOnline(senderId)) {
                    status = R.drawable.ic_online;
                }
                mName.setCompoundDrawablesWithIntrinsicBounds(status, 0, 0, 0);

                if (holder.mAvatar != null) {
                    // A clan ID of 0 or less means no clan. A clan that is not cached also falls
                    // back to the default avatar.
                    if (profile.getClanId() > 0) {
                        Clan clan = ClansManager.get().getClan(profile.getClanId());
                        if (clan != null) {
                            String logoPath = clan.getEmblemUrl();
                            ViewUtils.setImage(holder.mAvatar, logoPath);
                        } else {
                            ViewUtils.setImage(holder.mAvatar, R.drawable.bg_single_user_stab);
                        }
                    } else {
                        ViewUtils.setImage(holder.mAvatar, R.drawable.bg_single_user_stab);
                    }
                }
            } else {
                mName.setText("");
                mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                ViewUtils.setImage(holder.mAvatar, R.drawable.bg_single_user_stab);
            }
        }
    }

    @Override
    protected int getSentNextView() {
        return R.layout.view_groupchat_sent_item_next;
    }

    @Override
    protected int getSentView() {
        return R.layout.view_groupchat_sent_item;
    }

    @Override
    protected int getIncomingNextView() {
        return R.layout.view_groupchat_incoming_item_next;
    }

    @Override
    protected int getIncomingView() {
        return R.layout.view_groupchat_incoming_item;
    }

    @Override
    protected void processSystemMessage(QbMsg chatMessage, AbstractChatAdapter.ViewHolder holder) {
        // System notices show only their body text, with no sender details.
        holder.mMessage.setText(chatMessage.getBody());
    }

}
