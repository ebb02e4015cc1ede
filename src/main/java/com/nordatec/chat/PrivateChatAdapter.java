/*
 * Gives AbstractChatAdapter the row layouts for a private chat: sent and incoming messages, each
 * with a separate layout for a following "next" row. System messages are shown as their stored
 * body.
 */
package com.nordatec.chat;

import com.nordatec.R;
import com.nordatec.greendao.model.QbMsg;

import java.util.List;

public class PrivateChatAdapter extends AbstractChatAdapter {
	public PrivateChatAdapter(
			List<QbMsg> chatMessages,
			ILoadingAttachments iLoadingAttachments) {
		super(chatMessages,iLoadingAttachments);
	}

	@Override
	protected int getSentNextView() {
		return R.layout.view_chat_sent_item_next;
	}

	@Override
	protected int getSentView() {
		return R.layout.view_chat_sent_item;
	}

	@Override
	protected int getIncomingNextView() {
		return R.layout.view_chat_incoming_item_next;
	}

	@Override
	protected int getIncomingView() {
		return R.layout.view_chat_incoming_item;
	}

	@Override
	protected void processSystemMessage(QbMsg qbChatMessage, AbstractChatAdapter.ViewHolder holder) {
		// For notification messages, this body already holds the readable text that
		// QbMsgManager.createQbMsg stored.
		holder.mMessage.setText(qbChatMessage.getBody());
	}

}
