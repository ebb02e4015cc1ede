/*
 * Converts QuickBlox chat messages into QbMsg rows, stores them with greenDAO insert-or-replace,
 * and reads one dialog's rows back ordered by send date. Conversion keeps only the first
 * attachment. For a notification message it replaces the body with readable text and keeps the
 * notification type as the row type, which the chat screens check to work out friend-request
 * states. The instance is created when the class loads and is shared through get().
 */
package com.nordatec.chat;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.greendao.model.QbMsgDao;
import com.nordatec.utils.StringUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class QbMsgManager extends AbstractDaoManager {
	private static QbMsgManager instanse = new QbMsgManager();
	private QbMsgDao qbMsgDao;

	public QbMsgManager() {
		qbMsgDao = GreenDaoHelper.get().getDaoSession().getQbMsgDao();
	}

	public static synchronized QbMsgManager get() {
		if (instanse == null) {
			instanse = new QbMsgManager();
		}
		return instanse;
	}

	public void addMsg(QBChatMessage msg) {
		// A null message is ignored; a single message is written in its own transaction.
		if (msg != null) {
			QbMsg model = createQbMsg(msg);
			qbMsgDao.insertOrReplaceInTx(model);
		}
	}

	/**
	 * Null entries are skipped and the rest are written in one transaction; the returned rows keep
	 * input order and the list is empty when every entry was null.
	 */
	public List<QbMsg> addMessages(Collection<QBChatMessage> msg) {
		List<QbMsg> models = new ArrayList<>();
		for (QBChatMessage qbChatMessage : msg) {
			if (qbChatMessage != null) {
				QbMsg model = createQbMsg(qbChatMessage);
				models.add(model);
			}
		}
		qbMsgDao.insertOrReplaceInTx(models);
		return models;
	}


	public static QbMsg createQbMsg(QBChatMessage msg) {
		QbMsg qbMsg = new QbMsg();
		qbMsg.setBody(msg.getBody());
		qbMsg.setDateSent(msg.getDateSent());
		qbMsg.setDialogId(msg.getDialogId());
		qbMsg.setMsgId(msg.getId());
		qbMsg.setRecipientId(msg.getRecipientId());
		qbMsg.setSenderId(msg.getSenderId());
		Collection<QBAttachment> attachments = msg.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			// only the first attachment is stored
			Iterator<QBAttachment> iterator = attachments.iterator();
			if (iterator.hasNext()) {
				QBAttachment attachment = iterator.next();
				qbMsg.setAttachmentId(attachment.getId());
				qbMsg.setAttachmentType(attachment.getType());
				qbMsg.setAttachmentUrl(attachment.getUrl());
			}
		}
		// The type is stored even when it is null, so ordinary messages keep a null type, which
		// checkStatus ignores.
		String notification_type = (String) msg.getProperty("notification_type");
		if (!StringUtils.isEmpty(notification_type)) {
			String userFriendlySysMessage = ChatNotificationUtils.getUserFriendlySysMessage(msg);
			qbMsg.setBody(userFriendlySysMessage);
		}
		qbMsg.setType(notification_type);
		return qbMsg;
	}

	public void clearCache() {
		// Detaching first drops cached entities, so they are not handed out again after the rows
		// are deleted.
		qbMsgDao.detachAll();
		qbMsgDao.deleteAll();
	}

	@Override
	protected String getNotifyAction() {
		return "MESSAGES_UPDATED";
	}

	/**
	 * Returns null for a null or empty dialog id, so callers must check for it.
	 */
	public List<QbMsg> getMessages(String dialogId) {
		if (!StringUtils.isEmpty(dialogId)) {
			QueryBuilder<QbMsg> qb = qbMsgDao.queryBuilder();
			qb.where(QbMsgDao.Properties.DialogId.eq(dialogId));
			qb.orderAsc(QbMsgDao.Properties.DateSent);
			// A copy, since greenDAO gives an unmodifiable list when there is no message and the chat
			// adds the messages it sends to this list.
			return new ArrayList<>(qb.build().list());
		}
		return null;

	}
}
