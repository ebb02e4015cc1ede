/*
 * Keeps a local database cache of QuickBlox chat dialogs and converts between the SDK's QBDialog
 * and the stored CachedDialog row. Writers turn each QBDialog into a row with createCachedDialog,
 * store it and call the base class's notifyUpdated. Readers query the DAO and turn rows back with
 * createQBDialog. Occupant ids are kept as one comma-joined string, which the converters and the
 * private-dialog lookup both rely on. The full list from getDialogs() also puts first the clan
 * dialog held by ClanChatManager, which is not read from this cache.
 */
package com.nordatec.dialogs;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.CachedDialogDao;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.WGUserSession;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DialogsManager extends AbstractDaoManager {
    private static DialogsManager instanse = new DialogsManager();
    private CachedDialogDao dialogsDao;

    public DialogsManager() {
        // The DAO comes from the shared greenDAO session, so GreenDaoHelper must be ready before
        // this class loads, because the static instance is built at that point.
        dialogsDao = GreenDaoHelper.get().getDaoSession().getCachedDialogDao();
    }

    public static synchronized DialogsManager get() {
        if (instanse == null) {
            instanse = new DialogsManager();
        }

        return instanse;
    }

    public void addDialog(QBDialog dialog) {
        if (dialog != null) {
            CachedDialog model = createCachedDialog(dialog);
            dialogsDao.insertOrReplaceInTx(model);
            notifyUpdated();
        }
    }

    public void addDialogs(Collection<QBDialog> dialogs) {
        List<CachedDialog> result = new ArrayList<CachedDialog>();
        for (QBDialog dialog : dialogs) {
            if (dialog != null) {
                CachedDialog model = createCachedDialog(dialog);
                result.add(model);
            }
        }
        // Null entries are skipped. The batch is written in one transaction and one notification
        // is sent, even when no rows were produced.
        dialogsDao.insertOrReplaceInTx(result);
        notifyUpdated();
    }

    public void removeDialog(String dialogId) {
        // The row is fetched first because the DAO deletes by entity. An unknown id deletes
        // nothing and sends no notification.
        CachedDialog model = getDialogById(dialogId);
        if (model != null) {
            dialogsDao.delete(model);
            notifyUpdated();
        }
    }


    public void clearCache() {
        // Detaching first empties the DAO's identity scope, so entity objects already handed out
        // are not returned by later queries once the rows are gone.
        dialogsDao.detachAll();
        dialogsDao.deleteAll();
    }

    /**
     * The dialog must carry creation and update dates, occupants and a type, since these are read
     * without checks. Dates are stored as epoch milliseconds.
     */
    public static CachedDialog createCachedDialog(QBDialog dialog) {
        CachedDialog cachedDialog = new CachedDialog();
        cachedDialog.setDialogId(dialog.getDialogId());
        cachedDialog.setName(dialog.getName());
        cachedDialog.setCreatedAt(dialog.getCreatedAt().getTime());
        cachedDialog.setUpdatedAt(dialog.getUpdatedAt().getTime());
        // Occupant ids are flattened, so [12, 34] becomes "12,34".
        cachedDialog.setOccupants(TextUtils.join(",", dialog.getOccupants()));
        cachedDialog.setType(dialog.getType().getCode());
        cachedDialog.setOwnerId(dialog.getUserId());
        String roomJid = dialog.getRoomJid();
        // A missing room JID is stored as "", and SelectDialogActivity names such dialogs after
        // their opponent.
        if (StringUtils.isEmpty(roomJid)) roomJid = "";
        cachedDialog.setRoomJid(roomJid);

        cachedDialog.setLastMessage(dialog.getLastMessage());
        cachedDialog.setLastMessageDateSent(dialog.getLastMessageDateSent());
        cachedDialog.setLastMessageUserId(dialog.getLastMessageUserId());
        cachedDialog.setUnreadCount(dialog.getUnreadMessageCount());

        return cachedDialog;
    }

    public static QBDialog createQBDialog(CachedDialog dialog) {
        QBDialog result = new QBDialog();

        result.setDialogId(dialog.getDialogId());
        result.setName(dialog.getName());
        result.setCreatedAt(new Date(dialog.getCreatedAt()));
        result.setUpdatedAt(new Date(dialog.getUpdatedAt()));
        ArrayList<Integer> occupants = getOccupantsArray(dialog);
        result.setOccupantsIds(occupants);
        result.setType(QBDialogType.parseByCode(dialog.getType()));
        String roomJid = dialog.getRoomJid();
        // Only a non-empty JID is copied back, so a row stored with "" gives a dialog with no room
        // JID set.
        if (!StringUtils.isEmpty(roomJid)) {
            result.setRoomJid(roomJid);
        }
        result.setUserId(dialog.getOwnerId());

        result.setLastMessage(dialog.getLastMessage());
        result.setLastMessageDateSent(dialog.getLastMessageDateSent());
        result.setLastMessageUserId(dialog.getLastMessageUserId());
        result.setUnreadMessageCount(dialog.getUnreadCount());
        return result;
    }

    @NonNull
    public static ArrayList<Integer> getOccupantsArray(CachedDialog dialog) {
        // Splits the stored string and parses each part, so "12,34" gives [12, 34].
        String[] split = TextUtils.split(dialog.getOccupants(), ",");
        ArrayList<Integer> occupants = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            occupants.add(ConvertUtils.parseInt(split[i]));
        }
        return occupants;
    }

    @Override
    protected String getNotifyAction() {
        return "USERS_UPDATED";
    }

    public List<CachedDialog> getDialogs() {
        QueryBuilder<CachedDialog> dialogQueryBuilder = dialogsDao.queryBuilder();
        dialogQueryBuilder.orderDesc(CachedDialogDao.Properties.UpdatedAt);
        Query<CachedDialog> query = dialogQueryBuilder.build();
        // The rows are copied into a new list so the clan dialog can be inserted at the head.
        List<CachedDialog> list = new ArrayList<>(query.list());
        // The clan dialog is converted on each call and always sits first, ahead of the newest
        // cached dialog.
        QBDialog clanDialog = ClanChatManager.get().getClanDialog();
        if (clanDialog != null) {
            CachedDialog cachedDialog = createCachedDialog(clanDialog);
            list.add(0, cachedDialog);
        }
        return list;
    }

    public List<CachedDialog> getDialogs(String part) {
        QueryBuilder<CachedDialog> dialogQueryBuilder = dialogsDao.queryBuilder();
        dialogQueryBuilder.orderDesc(CachedDialogDao.Properties.UpdatedAt);
        // With empty text every cached dialog is returned. Otherwise names containing the text
        // match, so "ab" becomes "%ab%". No clan dialog is added here.
        if (!StringUtils.isEmpty(part)) {
            WhereCondition like = CachedDialogDao.Properties.Name.like("%" + part + "%");
            dialogQueryBuilder.where(like);
        }
        Query<CachedDialog> query = dialogQueryBuilder.build();
        return query.listLazy();
    }

    public QBDialog getPrivateDialogByOpponentId(int opponentId) {
        QueryBuilder<CachedDialog> dialogQueryBuilder = dialogsDao.queryBuilder();
        dialogQueryBuilder.where(CachedDialogDao.Properties.Type.eq(QBDialogType.PRIVATE.getCode()));
        int userId = WGUserSession.get().getSignInUserId();
        // The patterns have no wildcards, so they match only an occupants string that is exactly
        // the two ids in either order. With opponent 5 and user 9, that is "5,9" or "9,5".
        dialogQueryBuilder.whereOr(CachedDialogDao.Properties.Occupants.like(opponentId + "," + userId),
                CachedDialogDao.Properties.Occupants.like(userId + "," + opponentId));
        Query<CachedDialog> query = dialogQueryBuilder.build();
        List<CachedDialog> dialogs = query.list();
        if (dialogs != null && !dialogs.isEmpty()) {
            return createQBDialog(dialogs.get(0));
        }
        return null;
    }

    public CachedDialog getDialogById(String dialogId) {
        QueryBuilder<CachedDialog> dialogQueryBuilder = dialogsDao.queryBuilder();
        dialogQueryBuilder.where(CachedDialogDao.Properties.DialogId.eq(dialogId));
        Query<CachedDialog> query = dialogQueryBuilder.build();
        List<CachedDialog> dialogs = query.list();
        if (dialogs != null && !dialogs.isEmpty()) {
            return dialogs.get(0);
        }
        return null;
    }

    public QBDialog getLastDialog() {
        // Returns the most recently updated cached row, or null when the cache is empty. The clan
        // dialog is not considered.
        List<CachedDialog> dialogs = dialogsDao.queryBuilder().orderDesc(CachedDialogDao.Properties.UpdatedAt).limit(1).list();
        return dialogs.isEmpty() ? null : createQBDialog(dialogs.get(0));
    }

    public void markAsRead(QBDialog dialog) {
        // Only the cached unread count is reset. An unknown dialog is ignored.
        CachedDialog dialogById = getDialogById(dialog.getDialogId());
        if (dialogById != null) {
            dialogById.setUnreadCount(0);
            dialogsDao.update(dialogById);
        }
    }
}
