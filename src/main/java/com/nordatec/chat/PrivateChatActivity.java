/*
 * Runs a one-to-one QuickBlox chat with one contact, who is known by a WG id from the intent and a
 * QuickBlox id that comes from the intent or is looked up from that WG id. The overrides give the
 * base chat activity its private chat manager, its chat and its dialog; the dialog is found, or
 * created through a friend request, on a worker thread. Each history load works out a
 * friend-request state from the notification messages. When the contact asked and nobody has
 * answered, an accept or decline dialog appears. The answer changes the roster subscription first,
 * then sends a notification and reloads the list. The menu and the activity result let the user
 * move to another private chat or start a group chat.
 */
package com.nordatec.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.quickblox.chat.QBAbstractChat;
import com.quickblox.chat.QBChatManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.query.QueryCreateDialog;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.exception.QBResponseException;
import com.nordatec.ISuccess;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.RosterHelper;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class PrivateChatActivity extends BaseChatActivity {
	private QBPrivateChatManager mPrivateChatManager;
	private QBPrivateChat mPrivateChat;
	private WGProfile mProfile;
	private long mWgId;
	private Integer mQbId;
	/**
	 * Keeps the accept dialog from opening again on each later history load;
	 * showSystemMessageFailed clears it so that the request can be asked again after a failed
	 * answer.
	 */
	boolean wasAcceptDialogShown;

	@Override
	protected void createChatManager() {
		mPrivateChatManager = QBChatService.getInstance().getPrivateChatManager();
	}

	@Override
	protected void prepareData() {
		Intent intent = getIntent();
		// A missing extra gives 0, and the profile may not be stored locally; initHeader fetches
		// it in that case.
		mWgId = intent.getLongExtra("detail:id", 0);
		mProfile = WGProfileManager.get().getProfile(mWgId);
		mQbId = intent.getIntExtra("detail:qbid", 0);
		// A QuickBlox id of 0 means the extra was absent, so it is looked up from the WG id;
		// onActivityResult passes only the WG id, so chats it opens take this path.
		if (mQbId == 0){
			mQbId = QBUserManager.get().getQBUserID(mWgId);
		}
	}

	@Override
	protected QBChatManager getChatManager() {
		return mPrivateChatManager;
	}

	@Override
	protected QBAbstractChat createChat() {
		ChatService.getInstance();
		// The opponent is derived from mDialog, so the dialog must already be set when the chat is
		// created.
		Integer opponentId = ChatService.getOpponentIDForPrivateDialog(mDialog);
		// Reuses the manager's existing chat for this opponent and creates one with no listener
		// only if there is none.
		mPrivateChat = mPrivateChatManager.getChat(opponentId);
		if (mPrivateChat == null) {
			mPrivateChat = mPrivateChatManager.createChat(opponentId, null);
		}
		return mPrivateChat;
	}

	@Override
	protected void initHeader() {
		// Without a local profile, it is requested for this single id and the header is filled on
		// the UI thread when the callback runs; the success flag is ignored, so a failed fetch
		// reaches fillHeader's null check.
		if (mProfile == null) {
			Set<Long> set = new HashSet<>(1);
			set.add(mWgId);
			RequestManager.get().updateProfilesAsync(set, new ISuccess<Boolean>() {
				@Override
				public void onSuccess(Boolean success) {
					mProfile = WGProfileManager.get().getProfile(mWgId);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fillHeader();
						}
					});
				}
			});
		} else {
			fillHeader();
		}
	}

	private void fillHeader() {
		// Reached after a failed profile fetch; the failure is logged and the header stays as it
		// is.
		if (mProfile == null) {
			CrashlyticsUtils.logException(new IllegalArgumentException("No profile!"));
			return;
		}
		ImageView avatar = (ImageView) mToolbar.findViewById(R.id.userAvatar);
		long clanId = mProfile.getClanId();
		Clan clan = ClansManager.get().getClan(clanId);
		// The avatar shows the clan emblem; with no clan stored for that id, the avatar keeps its
		// current image.
		if (clan != null) {
			ViewUtils.setImage(avatar, clan.getEmblemUrl());
		}
		TextView userName = (TextView) mToolbar.findViewById(R.id.userName);
		userName.setText(mProfile.getNickname());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemSelected = true;
		int itemId = item.getItemId();
		// Opens friend selection with the current contact preselected; request code 1 is matched
		// again in onActivityResult.
		if (itemId == R.id.new_chat) {
			Intent intent = new Intent(PrivateChatActivity.this, SelectFriendsActivity.class);
			ArrayList<Integer> select = new ArrayList<Integer>();
			QBUserManager userManager = QBUserManager.get();
			Integer qbUserID = userManager.getQBUserID(mWgId);
			select.add(qbUserID);
			intent.putIntegerArrayListExtra("FRIENDS", select);
			startActivityForResult(intent, 1, new Bundle());
		} else {
			isItemSelected = super.onOptionsItemSelected(item);
		}
		return isItemSelected;
	}

	@Override
	protected void initList(List<QbMsg> chatHistory) {
		super.initList(chatHistory);
		// Any message carried in the intent is sent only after the history list has been built.
		sendMessageFromIntent();
	}

	@Override
	protected void updateStatus() {
		UserStatusManager userStatusManager = UserStatusManager.getInstance();
		String status = userStatusManager.getStatus(mQbId);
		// An empty status falls back to the name of the offline presence type; the icon is chosen
		// by isOnline on its own and stays away unless the contact is online.
		if (StringUtils.isEmpty(status)) {
			status = QBPresence.Type.offline.name();
		}
		if (mStatusView != null) {
			mStatusView.setText(status);
			int resourceId = R.drawable.ic_away;
			if (userStatusManager.isOnline(mQbId)) {
				resourceId = R.drawable.ic_online;
			}
			mStatusView.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
		}
	}

	@Override
	protected void createQBDialog(final ISuccess<QBDialog> listener) {
		// Runs on a new thread because the dialog lookup and addUserToContacts make blocking
		// calls; the listener is called on that thread, with null if creating the dialog failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				QBDialog dialog = DialogsManager.get().getPrivateDialogByOpponentId(mQbId);
				if (dialog == null) {
					// Only when no private dialog with this contact exists is a friend request
					// sent, and that request creates the dialog.
					dialog = addUserToContacts();
				}
				listener.onSuccess(dialog);
			}
		}).start();
	}

	@Override
	protected QBAbstractChat getChat() {
		return mPrivateChat;
	}

	@Override
	protected AbstractChatAdapter createChatAdapter(
			List<QbMsg> chatList,
			ILoadingAttachments iLoadingAttachments) {
		return new PrivateChatAdapter(chatList,iLoadingAttachments);
	}

	/**
	 * Scans the whole history and keeps the last message of each of the three notification types.
	 * A request with no accept and no reject gives PENDING_ACCEPT_ACTION if the signed-in user
	 * sent it, else REQUIRE_ACCEPT_ACTION. A request and a reject with no accept give
	 * DECLINED_BY_YOU or DECLINED_BY_CONTACT by the same sender test. Anything else, including any
	 * accept, gives READY. Example: a request sent by user 7 while user 5 is signed in, and
	 * nothing more, gives REQUIRE_ACCEPT_ACTION.
	 */
	private ChatStates checkStatus(List<QbMsg> chatHistory) {
		QbMsg requestMessage = null;
		QbMsg acceptMessage = null;
		QbMsg declineMessage = null;
		for (QbMsg message : chatHistory) {
			String type = message.getType();
			if (type != null && type.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REQUEST)) {
				requestMessage = message;
			}
			if (type != null && type.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_ACCEPT)) {
				acceptMessage = message;
			}
			if (type != null && type.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REJECT)) {
				declineMessage = message;
			}
		}
		int userId = WGUserSession.get().getSignInUserId();

		ChatStates state = ChatStates.READY;
		if (requestMessage != null && acceptMessage == null && declineMessage == null) {
			Integer requestid = requestMessage.getSenderId();
			if (requestid.equals(userId)) {
				state =  ChatStates.PENDING_ACCEPT_ACTION;
			} else {
				state =  ChatStates.REQUIRE_ACCEPT_ACTION;
			}
		}
		if (requestMessage != null && acceptMessage == null && declineMessage != null) {
			Integer requestid = requestMessage.getSenderId();
			if (requestid.equals(userId)) {
				state =  ChatStates.DECLINED_BY_YOU;
			} else {
				state =  ChatStates.DECLINED_BY_CONTACT;
			}
		}
		return state;
	}

	private void showAcceptDialog() {
		// Cancelable, so dismissing it without a button leaves the request unanswered; the flag is
		// set by checkForSysMessage after this returns.
		if (!wasAcceptDialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrivateChatActivity.this).setCancelable(true);
			builder.setTitle(R.string.chat_accept_title);
			builder.setMessage(R.string.chat_accept_msg);
			builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					declineUser();
				}
			});
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptUser();
				}
			});

			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void declineUser() {
		QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForRejectFriendsRequest(PrivateChatActivity.this);
		sendSystemMessage(PrivateChatActivity.this, chatMessage, true);
		// The declined text is shown at once, before the background send has finished.
		mReasonText = getString(R.string.chat_you_decline);
		showSystemMessage();
	}

	private void acceptUser() {
		QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForAcceptFriendsRequest(PrivateChatActivity.this);
		sendSystemMessage(PrivateChatActivity.this, chatMessage, false);
	}

	private void sendSystemMessage(
			final Activity activity,
			final QBChatMessage message,
			final boolean decline) {
		final QBRoster roster = RosterHelper.getInstance().getRoster();
		// Without a contact id there is no one to answer, so an error is shown and nothing is
		// sent.
		if (mQbId == null) { showErrorDialog(true); return;}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The roster change comes first. If it throws, the notification is not sent;
					// the failure is shown and the request asked again.
					if (!decline) {
						if (roster.contains(mQbId)) {
							roster.subscribe(mQbId);
						} else {
							roster.createEntry(mQbId, null);
						}
					} else {
						if (roster.contains(mQbId)) {
							roster.unsubscribe(mQbId);
						}
					}
					// The notification is stamped with the current dialog id and the send time,
					// the same properties addNecessaryPropertyForQBChatMessage sets, then sent on
					// the private chat bound by createChat.
					long time = System.currentTimeMillis();
					message.setProperty("dialog_id", mDialog.getDialogId());
					message.setProperty("date_sent", time + "");
					message.setMarkable(true);
					mPrivateChat.sendMessage(message);
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reloading the list on the UI thread re-runs the state check, so
								// the new notification and the state it causes appear.
								initChatList();
							}
						});
					}
				} catch (SmackException.NotConnectedException e) {
					// Each of the four caught failures ends the same way, by offering the request
					// again.
					e.printStackTrace();
					showSystemMessageFailed();
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
					showSystemMessageFailed();
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
					showSystemMessageFailed();
				} catch (XMPPException e) {
					e.printStackTrace();
					showSystemMessageFailed();
				}
			}
		}).start();
	}

	/**
	 * Nothing was sent, so the request still stands: the error is shown and the reloaded list asks
	 * again.
	 */
	private void showSystemMessageFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wasAcceptDialogShown = false;
				initChatList();
				showErrorDialog();
			}
		});
	}

	/**
	 * Called from the createQBDialog worker. The friend request is sent synchronously, and that
	 * also creates the server dialog; a failure is logged and gives null. The roster subscription
	 * then runs on its own thread and is not awaited, so the returned dialog does not depend on
	 * it.
	 */
	private QBDialog addUserToContacts() {
		QBChatService chatService = QBChatService.getInstance();
		final QBRoster roster = RosterHelper.getInstance().getRoster();
		QBDialog dialog = null;
		try {
			QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForFriendsRequest(PrivateChatActivity.this);
			dialog = sendNotificationToFriend(chatService, chatMessage, mQbId);
		} catch (QBResponseException e) {
			CrashlyticsUtils.logException(e);
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (roster.contains(mQbId)) {
						roster.subscribe(mQbId);
					} else {
						roster.createEntry(mQbId, null);
					}
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}).start();
		return dialog;
	}

	private QBDialog sendNotificationToFriend(QBChatService chatService, QBChatMessage chatMessage,
											  int contactId) throws QBResponseException {
		QBPrivateChatManager privateChatManager = chatService.getPrivateChatManager();
		QBPrivateChat privateChat = privateChatManager.getChat(contactId);
		// Makes sure the manager holds a chat for the contact; the created chat is not kept,
		// because sendPrivateMessage gets its own.
		if (privateChat == null) {
			privateChatManager.createChat(contactId, null);
		}
		// The dialog is created on the server before the message is sent, so that its id can go
		// into the message properties.
		QBDialog dialog = createDialog(contactId);
		dialog.setLastMessage(chatMessage.getBody());
		addNecessaryPropertyForQBChatMessage(chatMessage, dialog.getDialogId());
		sendPrivateMessage(chatService, chatMessage, contactId);
		return dialog;
	}

	/**
	 * Builds an unnamed PRIVATE dialog whose only listed occupant is the contact, creates it
	 * synchronously and announces it to the participant through ChatService; a server failure
	 * comes out as QBResponseException.
	 */
	public QBDialog createDialog(int participantId) throws QBResponseException {
		ArrayList<Integer> occupants = new ArrayList<>();
		occupants.add(participantId);

		QBDialog dialog = new QBDialog();
		dialog.setName("");
		dialog.setType(QBDialogType.PRIVATE);
		dialog.setOccupantsIds(occupants);

		QueryCreateDialog queryCreateDialog = new QueryCreateDialog(dialog);
		QBDialog qbDialog = queryCreateDialog.perform(null);

		ChatService.sendPrivateDialogCreated(qbDialog,participantId);

		return qbDialog;
	}

	@Override
	protected QBChatMessage getQBChatMessage(String text, QBFile attachedFile) {
		// Only the text is used here; a send time in milliseconds and a flag asking the server to
		// keep the message in history are added.
		long time = System.currentTimeMillis();

		QBChatMessage message = new QBChatMessage();
		message.setBody(text);
		// Add custom parameters
		message.setProperty("date_sent", time + "");
		message.setProperty("save_to_history", "1");
		return message;
	}

	public void sendPrivateMessage(QBChatService chatService, QBChatMessage chatMessage, int opponentId,
								   String dialogId) throws QBResponseException {
		// Stamps the dialog id and the send time, then sends through the three-argument overload.
		addNecessaryPropertyForQBChatMessage(chatMessage, dialogId);
		sendPrivateMessage(chatService, chatMessage, opponentId);
	}

	protected void addNecessaryPropertyForQBChatMessage(QBChatMessage chatMessage, String dialogId) {
		// The time goes out as a decimal string of milliseconds since the epoch.
		long time = System.currentTimeMillis();

		chatMessage.setProperty("dialog_id", dialogId);
		chatMessage.setProperty("date_sent", time + "");
	}

	public void sendPrivateMessage(QBChatService chatService, QBChatMessage chatMessage, int opponentId) throws QBResponseException {
		// A lost connection is turned into a QBResponseException with the message "Fail", so
		// callers handle one checked exception type.
		QBPrivateChat privateChat = chatService.getPrivateChatManager().createChat(opponentId, null);
		String error = null;
		chatMessage.setMarkable(true);
		try {
			privateChat.sendMessage(chatMessage);
		} catch (SmackException.NotConnectedException e) {
			error = "Fail";
		}
		if (error != null) {
			throw new QBResponseException(error);
		}
	}

	@Override
	protected boolean checkForSysMessage(List<QbMsg> chatHistory) {
		// Returns whether a system message is shown. mReasonText is reset first, so only the
		// empty-history text can set it here. REQUIRE_ACCEPT_ACTION opens the accept dialog and
		// returns true at once, without touching the system message view. The pending and declined
		// states have no case here, so they hide it and return false.
		boolean show = true;
		mReasonText = null;
		if (!chatHistory.isEmpty()) {
			ChatStates chatStates = checkStatus(chatHistory);
			switch (chatStates) {
				case REQUIRE_ACCEPT_ACTION:
					showAcceptDialog();
					wasAcceptDialogShown = true;
					return show;
			}
		} else {
			mReasonText = getString(R.string.chat_empty);
		}
		if (StringUtils.isEmpty(mReasonText)) {
			hideSystemMessage();
			show = false;
		} else {
			showSystemMessage();
		}
		return show;
	}

	@Override
	protected String getTypingMessage(Set<Integer> typingUserIDs) {
		// Without a profile the contact is shown by raw id, as the group chat does.
		return (mProfile != null ? mProfile.getNickname() : TextUtils.join(", ", typingUserIDs)) + " " + getString(R.string.is_typing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 1 from the menu: one selected friend who is not the current contact
		// opens a private chat with them and closes this one; the same contact does nothing;
		// several friends open a group chat with the whole list.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			ArrayList<Integer> select = data.getIntegerArrayListExtra("FRIENDS");

			if (select != null && !select.isEmpty()) {
				if (select.size() == 1) {
					Integer qbId = select.get(0);
					if (qbId == null || !qbId.equals(mQbId)) {
						QBUserManager userManager = QBUserManager.get();
						Long wgUserID = userManager.getWGUserID(qbId);
						Intent intent = new Intent(PrivateChatActivity.this, PrivateChatActivity.class);
						intent.putExtra("detail:id", wgUserID);
						startActivity(intent);
						finish();
					}
				} else {
					Intent intent = new Intent(this, GroupChatActivity.class);
					intent.putIntegerArrayListExtra("FRIENDS", select);
					startActivity(intent);
					finish();
				}
			}
		}
	}
}
