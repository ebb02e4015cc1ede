/*
 * Base screen for a chat conversation: it resolves or creates the dialog, wires the message list,
 * input field, sticker panel and attachment menu, and relays sent and received messages to a
 * RecyclerView adapter. Subclasses supply the chat object, chat manager, adapter, header, status
 * and typing text through abstract hooks, while this class calls them in a fixed order from
 * onCreate through initBase and continueInit. Incoming chat traffic is split into normal messages,
 * which go to the adapter, and upload-state notices, which update a synchronized set of attachment
 * ids still being uploaded. Files go out in two phases: a content record is created and announced
 * with an attachment message, then the bytes are uploaded and a removal notice follows. Typing
 * state is both sent as notifications and tracked per remote user for the typing label.
 */
package com.nordatec.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.QBAbstractChat;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.nordatec.ISuccess;
import com.nordatec.ImageActivity;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.common.XActivity;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.helper.ContextHolder;
import com.nordatec.quickblox.ChatService;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.IOUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.WGUserSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public abstract class BaseChatActivity extends XActivity implements AbstractChatAdapter.IOnAttachmentClickListener {

  /**
   * Request code for the record-audio permission; onRequestPermissionsResult launches the recorder
   * when it is granted.
   */
  private static final int RC_PERM_AUDIO = 43;
  /**
   * Request code for the camera permission; a grant leads straight to onMakePhotoClick.
   */
  private static final int RC_PERM_CAMERA = 44;
  /**
   * Request code for the storage-write permission used before saving non-photo attachments;
   * onRequestPermissionsResult takes no action for it, so the download begins on a later tap.
   */
  private static final int RC_PERM_WRITE = 45;
  public static final String EXTRA_DIALOG_ID = "dialogId";
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult; both image
   * codes are handled by sendImage.
   */
  public static final int RC_RECORD_AUDIO = 10;
  public static final int RC_IMAGE_CAPTURE = 11;
  public static final int RC_IMAGE_SELECT = 12;

  /**
   * Prefix of the chat body that announces an upload has begun; the file id is appended, so id 812
   * gives "UPDATE_ADD_812", and receivers strip the prefix to add 812 to mUplodingInProgress.
   */
  private static final String UPDATE_ADD = "UPDATE_ADD_";
  /**
   * Prefix of the notice sent once an upload finishes; receivers strip it and remove the id from
   * mUplodingInProgress.
   */
  private static final String UPDATE_REMOVE = "UPDATE_REMOVE_";
  public static final String EXTRA_JID = "roomJID";

  protected QBDialog mDialog;
  protected TextView mStatusView;
  protected View mToolbar;
  /**
   * Text shown in the systemMessage view by processSystemMessage; subclasses may replace it before
   * calling showSystemMessage.
   */
  protected String mReasonText = "You need to accept contact";
  protected int mPersonalQbId;
  private RecyclerView mChatList;
  private QBMessageListener mMessageListener;
  private TextView mTypingView;
  private QBIsTypingListener mTypingListener;
  /**
   * Ids of remote users currently typing; own id is never added, and processTypingMessage turns a
   * copy of this set into the label text.
   */
  private Set<Integer> mTypeStatus = new HashSet<>();
  private AbstractChatAdapter mChatAdapter;
  private CustomEditText mMessageToSendView;
  private String mMessageToSend;
  private StickersManager mStickerManager;
  private View mStickersView;
  /**
   * Used only by sendRandomImage to pick a sticker index.
   */
  private Random mRand = new Random();
  /**
   * File prepared by createImageFile for a camera capture; sendImage sends it when the camera
   * returns no content URI, and it is cleared when preparing the file fails.
   */
  private File mCurrentPhotoPath;
  /**
   * Attachment ids whose bytes are still uploading, filled both by local uploads and by other
   * participants' notices; it is synchronized because SDK callbacks and the UI thread both change
   * and read it.
   */
  private Set<Integer> mUplodingInProgress = Collections.synchronizedSet(new HashSet<Integer>());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The toolbar view is inflated before the session check so the header view exists by the time
    // subclasses fill it in initHeader.
    super.onCreate(savedInstanceState);
    mToolbar = LayoutInflater.from(this).inflate(R.layout.view_chat_toolbar, null);

    // Whether the screen was opened from a notification; navigating back then starts MainActivity
    // first so the user lands in the app instead of leaving it.
    final boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTFICATION", false);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("");
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    toolbar.setTitle("");

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Typing is stopped before leaving so the other side does not keep showing this user as
        // typing.
        notifyStopTyping();
        if (fromNotification) {
          Intent intent = new Intent(BaseChatActivity.this, MainActivity.class);
          ActivityCompat.startActivity(BaseChatActivity.this, intent, null);
        }
        finish();
      }
    });
    toolbar.addView(mToolbar);
    invalidateOptionsMenu();

    // Runs initialization once a session is available; on failure an error dialog is shown and the
    // dialog and chat manager state is logged.
    QBEntityCallback<QBUser> listener = new QBEntityCallback<QBUser>() {
      @Override
      public void onSuccess(QBUser qbUser, Bundle bundle) {
        initBase();
      }

      @Override
      public void onError(QBResponseException e) {
        showErrorDialog();
        CrashlyticsUtils.logException(new QBChatException("Error in chat: " + mDialog + " / " + getChatManager()));
      }
    };

    // When checkSession returns false, initialization runs at once; otherwise it waits for the
    // listener above.
    if (!checkSession(listener)) {
      initBase();
    }
  }


  /**
   * Resolves the dialog and then calls continueInit. The dialog comes from the "dialog" extra; if
   * it is absent and the screen came from a notification, dialogs are fetched and the one matching
   * EXTRA_DIALOG_ID is rebuilt from the local cache, otherwise the subclass creates one through
   * createQBDialog. prepareData and createChatManager run first so getChatManager can be checked
   * in continueInit.
   */
  protected void initBase() {
    prepareData();
    createChatManager();
    Intent intent = getIntent();
    mPersonalQbId = WGUserSession.get().getSignInUserId();
    mDialog = (QBDialog) intent.getSerializableExtra("dialog");
    mMessageToSend = intent.getStringExtra("message_toSend");
    if (mDialog == null) {
      boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTFICATION", false);
      if (fromNotification) {
        // The fetched list is not read directly; the dialog is looked up in the DialogsManager
        // cache by id, and its occupants are stored as the "FRIENDS" extra before prepareData runs
        // again.
        ChatService.getInstance().getDialogs(new QBEntityCallback<ArrayList<QBDialog>>() {
          @Override
          public void onSuccess(ArrayList<QBDialog> dialogs, Bundle bundle) {
            String dialogId = getIntent().getStringExtra(BaseChatActivity.EXTRA_DIALOG_ID);
            CachedDialog cachedDialog = DialogsManager.get().getDialogById(dialogId);
            if (cachedDialog != null) {
              mDialog = DialogsManager.createQBDialog(cachedDialog);
              getIntent().putIntegerArrayListExtra("FRIENDS", mDialog.getOccupants());
            }
            prepareData();
            continueInit();
          }

          @Override
          public void onError(QBResponseException e) {
            // On a fetch error mDialog stays null, so continueInit ends in the error dialog.
            continueInit();
          }
        });
      } else {
        createQBDialog(new ISuccess<QBDialog>() {
          @Override
          public void onSuccess(QBDialog result) {
            mDialog = result;
            // The created dialog is handed back through the callback, and the rest of setup
            // touches views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                continueInit();
              }
            });
          }
        });
      }
    } else {
      continueInit();
    }
  }

  /**
   * Finishes setup once a dialog is known. With no dialog or chat manager it shows a fatal error
   * dialog; otherwise it marks the dialog as open, sets up the bottom-stacked list, loads history,
   * creates the chat with its listeners, and wires the sticker, attach and send buttons and the
   * input field. The sticker manager is set before initStickersButton because that method reads
   * its sticker list.
   */
  private void continueInit() {
    if (mDialog == null || getChatManager() == null) {
      showErrorDialog(true);
      CrashlyticsUtils.logException(new QBChatException("Error in chat: " + mDialog + " / " + getChatManager()));
    } else {
      // Marks this dialog as the one on screen in ChatService; onPause clears it and onResume
      // restores it.
      ChatService.getInstance().setOpenDialogId(mDialog.getDialogId());
      mStickerManager = StickersManager.get();
      mChatList = (RecyclerView) findViewById(R.id.list_chat);
      LinearLayoutManager mChatListLayoutManager = new LinearLayoutManager(this);
      mChatListLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      // Stacking from the end keeps the newest messages at the bottom of the visible area.
      mChatListLayoutManager.setStackFromEnd(true);
      mChatList.setLayoutManager(mChatListLayoutManager);
      showActions();
      initChatList();
      initChat();
      initStickersButton();
      initShowStickersButton();
      initSendButton();
      mTypingView = (TextView) findViewById(R.id.typing);
      mTypingView.setVisibility(TextView.INVISIBLE);
      mMessageToSendView = (CustomEditText) findViewById(R.id.input_text_chat);
      mMessageToSendView.setKeyboardCloseListener(new CustomEditText.OnKeyboardCloseListener() {
        @Override
        public void onKeyboardClose() {
          // Closing the keyboard ends the typing state and restores the sticker and attach
          // buttons, which showDefaultButtons skips if text is still present.
          notifyStopTyping();
          showDefaultButtons();
          mMessageToSendView.clearFocus();
        }
      });
      mMessageToSendView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Returning false lets the editor action continue its default handling after the buttons
          // are reset.
          showDefaultButtons();
          return false;
        }
      });

      mMessageToSendView.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // An empty field shows the sticker and attach buttons and sends stop-typing; any text
          // swaps in the send button and sends a typing notification on each change.
          if (s == null || s.length() <= 0) {
            showDefaultButtons();
            notifyStopTyping();
          } else {
            showSendButton();
            notifyStartTyping();
          }
        }
      });
      // Status view is looked up before initHeader and updateStatus, which subclasses implement.
      mStatusView = (TextView) mToolbar.findViewById(R.id.userStatus);
      initHeader();
      updateStatus();
    }
  }

  /**
   * Clears the new-messages marker by setting id and count to -1; called after this user sends a
   * message.
   */
  protected void resetNewMessagesBadge() {
    if (mChatAdapter != null) {
      mChatAdapter.setNewMessagesId(-1L);
      mChatAdapter.setNewMessagesCount(-1);
      mChatAdapter.notifyDataSetChanged();
    }

  }

  private void showActions() {
    View sendContainer = findViewById(R.id.actionsContainer);
    sendContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Builds the message and typing listeners, creates the chat through the subclass, and keeps both
   * listeners in fields; initList attaches them to the chat and onDestroy removes them.
   */
  private void initChat() {
    QBMessageListener messageListener = new QBMessageListener() {
      @Override
      public void processMessage(QBChat qbChat, final QBChatMessage qbChatMessage) {
        String body = qbChatMessage.getBody();
        Log.d("MESSAGING", "process message " + qbChat.getDialogId() + " / " + body);
        // A message counts as a normal chat message when its chat has a real dialog id (not null
        // and not the text "null") or when its body is empty; anything else is read as an
        // upload-state notice.
        if ((qbChat.getDialogId() != null && !qbChat.getDialogId().equals("null"))
                || StringUtils.isEmpty(body)) {
          // Messages from this user are skipped here because own sends are already added through
          // mQBEntityCallback.
          if (!qbChatMessage.getSenderId().equals(WGUserSession.get().getSignInUserId())) {
            showMessage(qbChatMessage);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Subclass hook for system messages, run on the UI thread after the message is
                // queued for display.
                processSysMessage(qbChatMessage);
              }
            });
          }
        } else {
          // Upload state notifications from other participants
          if (body.contains(UPDATE_ADD)) {
            // For "UPDATE_ADD_812" the prefix is removed, leaving "812", which
            // ConvertUtils.parseInt turns into the id added to the set.
            String code = body.replace(UPDATE_ADD, "");
            int id = ConvertUtils.parseInt(code);
            mUplodingInProgress.add(id);
          }
          if (body.contains(UPDATE_REMOVE)) {
            String code = body.replace(UPDATE_REMOVE, "");
            int id = ConvertUtils.parseInt(code);
            mUplodingInProgress.remove(id);
          }
          // The adapter is refreshed so attachment rows can re-query isLoading for their ids.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (mChatAdapter != null) {
                mChatAdapter.notifyDataSetChanged();
              }
            }
          });
        }
      }

      @Override
      public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {
        // Chat errors are only logged; no message is shown or retried.
        Log.d("MESSAGING", "process error " + e.getCondition().toString() + " for " + qbChat.getDialogId() + " / " + qbChatMessage.getBody());
      }
    };

    QBIsTypingListener typingListener = new QBIsTypingListener() {
      @Override
      public void processUserIsTyping(Object chat, Integer typingUserId) {
        Log.d("MESSAGING", "processUserIsTyping  " + typingUserId + " / " + chat.toString());
        // Own typing events are not added to the set, but the label is recomputed either way.
        if (typingUserId != null) {
          if (!typingUserId.equals(mPersonalQbId)) {
            mTypeStatus.add(typingUserId);
          }
          processTypingMessage();
        }
      }

      @Override
      public void processUserStopTyping(Object chat, Integer typingUserId) {
        Log.d("MESSAGING", "processUserStopTyping  " + typingUserId + " / " + chat.toString());
        if (typingUserId != null) {
          // Removal is unconditional, so a stop event for an id that was never added leaves the
          // set unchanged.
          mTypeStatus.remove(typingUserId);
          processTypingMessage();
        }
      }
    };

    createChat();
    mTypingListener = typingListener;
    mMessageListener = messageListener;
  }

  /**
   * Empty by default; subclasses override it to react to incoming messages from other users.
   */
  protected void processSysMessage(QBChatMessage qbChatMessage) {
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Listeners are detached from the chat so it stops calling into this finished activity.
    QBAbstractChat chat = getChat();
    if (chat != null) {
      chat.removeMessageListener(mMessageListener);
      chat.removeIsTypingListener(mTypingListener);
    }
    // Local broadcast so dialog list screens can refresh after the chat closes.
    Intent intent = new Intent("update_dialogs");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    ChatManager.get().getMessages(mDialog);
  }

  private void processTypingMessage() {
    // A snapshot of the typing set is used so the text is built from one consistent state while
    // listener callbacks may keep changing the set.
    Set<Integer> typingUsers = new HashSet<>(mTypeStatus);
    final String text;
    final int visibility;
    if (typingUsers.isEmpty()) {
      text = "";
      visibility = View.INVISIBLE;
    } else {
      text = getTypingMessage(typingUsers);
      visibility = View.VISIBLE;
    }
    if (mTypingView != null) {
      // Typing callbacks come from the chat layer, so the view update is posted to the view's
      // thread.
      mTypingView.post(new Runnable() {
        @Override
        public void run() {
          mTypingView.setText(text);
          mTypingView.setVisibility(visibility);
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    // With the sticker panel open, back only closes the panel and the activity stays.
    if (mStickersView != null && mStickersView.getVisibility() == View.VISIBLE) {
      hideStickers();
    } else {
      boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTFICATION", false);
      if (fromNotification) {
        Intent intent = new Intent(this, MainActivity.class);
        ActivityCompat.startActivity(this, intent, null);
      }
      super.onBackPressed();
      notifyStopTyping();
      showDefaultButtons();
    }
  }

  /**
   * Shows the sticker and attach buttons and hides send, but returns early while the input still
   * holds text so the send button stays available.
   */
  protected void showDefaultButtons() {
    if (mMessageToSendView != null) {
      Editable text = mMessageToSendView.getText();
      if (text != null && text.length() > 0) {
        return;
      }
    }
    final View sticker = findViewById(R.id.btn_sticker);
    sticker.setVisibility(View.VISIBLE);
    final View attach = findViewById(R.id.btn_attach);
    attach.setVisibility(View.VISIBLE);
    final View send = findViewById(R.id.btn_chat_send);
    send.setVisibility(View.INVISIBLE);
  }

  /**
   * Sticker and attach buttons are set to GONE, not INVISIBLE, so the send button takes their
   * place in the layout.
   */
  protected void showSendButton() {
    final View sticker = findViewById(R.id.btn_sticker);
    sticker.setVisibility(View.GONE);
    final View attach = findViewById(R.id.btn_attach);
    attach.setVisibility(View.GONE);
    final View send = findViewById(R.id.btn_chat_send);
    send.setVisibility(View.VISIBLE);
  }

  public AbstractChatAdapter getChatAdapter() {
    return mChatAdapter;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Receiver is registered here and unregistered in onPause, so status updates only arrive while
    // the screen is in the foreground.
    LocalBroadcastManager.getInstance(this).registerReceiver(updateStatesReceiver, new IntentFilter("UPDATE_USER_STATES"));
    if (mDialog != null) {
      ChatService.getInstance().setOpenDialogId(mDialog.getDialogId());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStatesReceiver);
    // Clearing the open dialog id tells ChatService no chat is on screen while paused.
    ChatService.getInstance().setOpenDialogId(null);
  }

  BroadcastReceiver updateStatesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateStatus();
    }
  };

  @Override
  protected int getActivityLayout() {
    return R.layout.activity_chat;
  }

  /**
   * Sends a typing notification on the current chat if there is one; connection and XMPP errors
   * are printed and dropped so typing never interrupts input.
   */
  private void notifyStartTyping() {
    try {
      QBAbstractChat chat = getChat();
      if (chat != null) {
        chat.sendIsTypingNotification();
      }
    } catch (XMPPException e) {
      e.printStackTrace();
    } catch (SmackException.NotConnectedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Counterpart of notifyStartTyping; called on back, send, keyboard close and when the field
   * becomes empty.
   */
  private void notifyStopTyping() {
    try {
      QBAbstractChat chat = getChat();
      if (chat != null) {
        chat.sendStopTypingNotification();
      }
    } catch (XMPPException e) {
      e.printStackTrace();
    } catch (SmackException.NotConnectedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Subclass check over loaded messages, called before each initList from both cache and server
   * results.
   */
  protected abstract boolean checkForSysMessage(List<QbMsg> chatMessages);

  /**
   * Loads history through ChatManager; cached messages arrive first and server results later, and
   * both go to initList, so the second call updates the adapter and can set the new-messages
   * badge.
   */
  protected void initChatList() {
    Log.d("READ_MESSAGES", "start init chat");
    ChatManager.get().getMessages(mDialog, this, new ChatManager.IProgress() {
      @Override
      public void onReadFromCache(List<QbMsg> chatMessages) {
        checkForSysMessage(chatMessages);
        initList(chatMessages);
      }

      @Override
      public void onLoadFinished(List<QbMsg> chatMessages) {
        checkForSysMessage(chatMessages);
        initList(chatMessages);
      }

      @Override
      public void onError(QBResponseException e) {
        CrashlyticsUtils.logException(e);
        List<String> errors = e.getErrors();
        // A 403 with this exact permission message means the user is no longer in the group, which
        // gets a dialog that closes the screen; other errors show only the first error text, and
        // an empty error list shows nothing.
        if (e.getHttpStatusCode() == 403 && e.getMessage() != null && e.getMessage().equals("You don't have appropriate permissions to perform this operation")) {
          showNotInGroupDialog();
        } else if (errors != null && !errors.isEmpty()) {
          showToast("Error for messages: " + errors.get(0));
        }
      }
    });
  }

  /**
   * Both the Close button and cancelling the dialog finish the activity, so the user cannot stay
   * in a chat they were removed from.
   */
  protected void showNotInGroupDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.general_error_title);
    builder.setMessage(R.string.dialog_removed_members_msg);
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  protected void showToast(String reason) {
    Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
  }

  protected abstract void createChatManager();

  protected abstract void prepareData();

  /**
   * Shows the empty-state view for a null or empty list, attaches the typing and message listeners
   * to the chat, and either creates the adapter or replaces its messages. When the list grew, e.g.
   * from 10 to 13 messages, diff is 3, the message at index 10 is the first new one, and its id
   * and the count 3 drive the badge.
   */
  protected void initList(List<QbMsg> chatMessages) {
    View view = findViewById(R.id.systemMessage);
    if (chatMessages == null || chatMessages.isEmpty()) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
    QBAbstractChat chat = getChat();
    chat.addIsTypingListener(mTypingListener);
    chat.addMessageListener(mMessageListener);
    if (mChatAdapter == null) {
      // The attachment click listener is registered only on this creation path, and the adapter
      // asks mLoadingAttachments for upload state.
      mChatAdapter = createChatAdapter(chatMessages, mLoadingAttachments);
      mChatAdapter.setOnAttachmentClickListener(this);
      mChatList.setAdapter(mChatAdapter);
    } else {
      int oldCount = mChatAdapter.getItemCount();
      int newCount = chatMessages.size();
      int diff = newCount - oldCount;
      if (diff > 0 && newCount > oldCount) {
        // Mark the first new message for the badge
        QbMsg qbMsg = chatMessages.get(oldCount);
        mChatAdapter.setNewMessagesId(qbMsg.getId());
        mChatAdapter.setNewMessagesCount(diff);
      }
      mChatAdapter.setMessages(chatMessages);
      mChatAdapter.notifyDataSetChanged();
      // A fixed 300-pixel nudge downward after the update.
      mChatList.scrollBy(0, 300);
    }
  }

  protected abstract QBAbstractChat getChat();

  @NonNull
  protected abstract AbstractChatAdapter createChatAdapter(List<QbMsg> chatMessages, ILoadingAttachments pLoadingAttachments);

  protected abstract QBAbstractChat createChat();

  protected abstract QBChatManager getChatManager();

  protected abstract void createQBDialog(ISuccess<QBDialog> callback);

  protected abstract String getTypingMessage(Set<Integer> typeUsers);

  protected abstract void initHeader();

  protected abstract void updateStatus();

  /**
   * Sends the text passed in the "message_toSend" extra once, then clears it so a later call sends
   * nothing.
   */
  protected void sendMessageFromIntent() {
    if (!StringUtils.isEmpty(mMessageToSend)) {
      sendMessage(mMessageToSend);
      mMessageToSend = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty result array comes from a cancelled request, so nothing is launched.
    if (grantResults.length == 0) {
      return;
    }
    if (requestCode == RC_PERM_AUDIO && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
      startActivityForResult(intent, RC_RECORD_AUDIO);
    }
    if (requestCode == RC_PERM_CAMERA && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      onMakePhotoClick();
    }
  }

  /**
   * Fills the attach popup from chat_menu: camera capture asks for the camera permission when
   * missing, gallery opens a chooser for any image type, and voice starts the recorder flow. Each
   * item is reported as handled.
   */
  private void initAttachPopup(PopupMenu popup) {
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.chat_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.capture_from_camera:
            if (ActivityCompat.checkSelfPermission(BaseChatActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_PERM_CAMERA);
            } else {
              onMakePhotoClick();
            }
            break;
          case R.id.choose_from_gallery:
            Intent pictureIntent = new Intent();
            pictureIntent.setType("image/*");
            pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pictureIntent, "Select Picture"), RC_IMAGE_SELECT);
            break;
          case R.id.send_voice_message:
            startRecordAudio();
            break;
        }
        return true;
      }
    });
  }

  /**
   * Wires the sticker panel: tapping the panel background closes it, the attach button opens the
   * attach popup, and the grid shows one cell per sticker id with the id stored as the view tag.
   */
  private void initStickersButton() {
    final View attachButton = findViewById(R.id.btn_attach);
    mStickersView = findViewById(R.id.stickerContainer);
    mStickersView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideStickers();
      }
    });
    if (attachButton != null) {
      attachButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          PopupMenu popup = new PopupMenu(BaseChatActivity.this, attachButton);
          initAttachPopup(popup);
          popup.show();
        }
      });
    }
    GridView stickers = (GridView) mStickersView.findViewById(R.id.stickerGrid);
    stickers.setAdapter(new AbstractListAdapter<Integer>(this, R.layout.view_sticker_grid, mStickerManager.getStickers()) {

      @Override
      protected void initView(View convertView, Integer item, int position) {
        setImage(convertView, R.id.sticker, StickersManager.getStickerUrl(item));
        convertView.setTag(item);
      }
    });

    // A tap on cell 0 goes to sendRandomImage, which also closes the panel; any other cell sends
    // the URL of the sticker id in its tag.
    stickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The first cell sends a random sticker
        if (i == 0) {
          sendRandomImage();
        } else {
          Object tag = view.getTag();
          if (tag instanceof Integer) {
            sendMessage(StickersManager.getStickerUrl((Integer) tag));
          }
          hideStickers();
        }
      }
    });
  }

  /**
   * Slides the sticker panel in; hideStickers plays the reverse animation and sets it to GONE,
   * which onBackPressed checks.
   */
  private void showStickers() {
    if (mStickersView != null) {
      Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
      mStickersView.startAnimation(anim);
      mStickersView.setVisibility(View.VISIBLE);
    }
  }

  private void hideStickers() {
    if (mStickersView != null) {
      Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
      mStickersView.startAnimation(anim);
      mStickersView.setVisibility(View.GONE);
    }
  }

  /**
   * On send, typing is stopped, the trimmed text is sent and the field cleared; clearing triggers
   * the text watcher, which restores the default buttons.
   */
  private void initSendButton() {
    final View send = findViewById(R.id.btn_chat_send);
    if (send != null) {
      send.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          notifyStopTyping();
          String text = getTrimmedText(mMessageToSendView);
          sendMessage(text);
          mMessageToSendView.setText("", TextView.BufferType.EDITABLE);
        }
      });
    }
  }

  /**
   * Returns the text with surrounding spaces removed, or null when the view or text is missing or
   * only whitespace; "  hi  " gives "hi" and "   " gives null, which sendMessage then ignores.
   */
  protected String getTrimmedText(EditText messageToSendView) {
    return messageToSendView == null || messageToSendView.getText() == null || TextUtils.isEmpty(messageToSendView.getText().toString().trim())
            ? null : messageToSendView.getText().toString().trim();
  }

  /**
   * Null or empty text is not sent; results come back through mQBEntityCallback.
   */
  private void sendMessage(String text) {
    if (!TextUtils.isEmpty(text)) {
      ChatService.getInstance().sendMessage(this, getChat(), text, mQBEntityCallback);
    }
  }

  public void showMessage(final QBChatMessage message) {
    // Messages arrive on the chat listener thread, so the adapter is only touched on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // If no adapter exists yet, one is created with just this message.
        if (mChatAdapter == null) {
          ArrayList<QbMsg> chatMessages = new ArrayList<>();
          chatMessages.add(QbMsgManager.createQbMsg(message));
          mChatAdapter = createChatAdapter(chatMessages, mLoadingAttachments);
          mChatList.setAdapter(mChatAdapter);
        } else {
          mChatAdapter.addMessage(QbMsgManager.createQbMsg(message));
        }
        hideSystemMessage();
        mChatAdapter.notifyDataSetChanged();
        scrollDown();
      }
    });
  }

  /**
   * Both helpers set the systemMessage view's text to mReasonText before changing its visibility.
   */
  protected void hideSystemMessage() {
    processSystemMessage(View.GONE);
  }

  protected void showSystemMessage() {
    processSystemMessage(View.VISIBLE);
  }

  protected void processSystemMessage(int visibility) {
    TextView view = (TextView) findViewById(R.id.systemMessage);
    view.setText(mReasonText);
    view.setVisibility(visibility);
  }

  /**
   * Scrolls to the last item (item count minus one) after a 400 ms delay, started after the
   * adapter has been notified.
   */
  private void scrollDown() {
    if (mChatList != null) {
      mChatList.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mChatList != null) {
            mChatList.smoothScrollToPosition(mChatAdapter.getItemCount() - 1);
          }
        }
      }, 400);
    }
  }

  /**
   * Result of sending a text or attachment: on success the message is added, the badge cleared and
   * the list scrolled; with no adapter yet, initList builds the list from this one message and
   * also attaches the chat listeners. On error only the first server error text is shown.
   */
  private QBEntityCallback<QBChatMessage> mQBEntityCallback = new QBEntityCallback<QBChatMessage>() {
    @Override
    public void onSuccess(QBChatMessage chatMessage, Bundle bundle) {
      if (mChatAdapter != null) {
        mChatAdapter.addMessage(QbMsgManager.createQbMsg(chatMessage));
        resetNewMessagesBadge();
        mChatAdapter.notifyDataSetChanged();
        scrollDown();
      } else {
        ArrayList<QbMsg> chatMessages = new ArrayList<>();
        chatMessages.add(QbMsgManager.createQbMsg(chatMessage));
        initList(chatMessages);
      }
      hideSystemMessage();
    }

    @Override
    public void onError(QBResponseException e) {
      List<String> errors = e.getErrors();
      if (errors != null && !errors.isEmpty()) {
        showToast(errors.get(0));
      }
    }
  };

  private void initShowStickersButton() {
    final View stickerButton = findViewById(R.id.btn_sticker);
    if (stickerButton != null) {
      stickerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showStickers();
        }
      });
    }
  }

  /**
   * Checks that some app handles the record-sound intent before asking for the microphone
   * permission; with permission already granted the recorder starts at once.
   */
  private void startRecordAudio() {
    Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    if (intent.resolveActivity(getPackageManager()) == null) {
      showToast("No audio record app available");
    } else {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RC_PERM_AUDIO);
      } else {
        startActivityForResult(intent, RC_RECORD_AUDIO);
      }
    }
  }

  /**
   * From Lollipop up, the camera is told to write into a prepared file so sendImage can send it
   * when no content URI comes back; below that no output file is given.
   */
  public void onMakePhotoClick() {
    Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        Uri uri = Uri.fromFile(createImageFile());
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      } catch (IOException e) {
        e.printStackTrace();
        // No file for this capture, so an earlier capture's photo is not sent in its place.
        mCurrentPhotoPath = null;
      }
    }
    startActivityForResult(photoIntent, RC_IMAGE_CAPTURE);
  }

  /**
   * Creates a uniquely named .jpg in the app's external files folder and remembers it in
   * mCurrentPhotoPath; File.createTempFile adds its own digits after the "_camera_<millis>"
   * prefix.
   */
  public File createImageFile() throws IOException {
    String imageFileName = "_camera_" + System.currentTimeMillis();
    File storageDir = getExternalFilesDir(null);
    File image = File.createTempFile(imageFileName, ".jpg", storageDir);
    mCurrentPhotoPath = image;
    return image;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("onActivityResult", "onActivityResult: " + data);
    // Cancelled or failed results are ignored; gallery and camera results share sendImage.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case RC_RECORD_AUDIO:
          sendAudioToQB(data);
          break;
        case RC_IMAGE_SELECT:
        case RC_IMAGE_CAPTURE:
          sendImage(data);
          break;
      }
    }
  }

  /**
   * Picks the image to send: with no result data, or data without a URI, the prepared camera file
   * is used if one exists; with a URI, its content is copied into the cache directory as
   * "<nickname>_<millis>.jpg" and that copy is sent.
   */
  private void sendImage(Intent data) {
    if (data == null) {
      // Camera result without data: use the prepared photo file
      if (mCurrentPhotoPath != null) {
        sendFile(mCurrentPhotoPath.getAbsolutePath(), "photo", "image/jpeg");
      }
    } else {
      Uri selectedImage = data.getData();
      if (selectedImage == null) {
        if (mCurrentPhotoPath != null) {
          sendFile(mCurrentPhotoPath.getAbsolutePath(), "photo", "image/jpeg");
        }
      } else {
        // Get the Image from data
        InputStream imageStream;
        try {
          imageStream = getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
          showToast(getString(R.string.fail_upload_file));
          return;
        }
        File cacheDir = getCacheDir();
        File out = new File(cacheDir.getAbsolutePath(), WGUserSession.get().getNickname() + "_" + System.currentTimeMillis() + ".jpg");
        boolean copied = IOUtils.copyStream(imageStream, out);
        if (copied) {
          String path = out.getAbsolutePath();
          sendFile(path, "photo", "image/jpeg");
        } else {
          showToast(getString(R.string.fail_upload_file));
        }
      }
    }
  }

  /**
   * Finds the file path of the recorded audio by querying the external audio media table for the
   * row whose _ID equals the URI's last segment; for a URI ending in "/57" the id "57" is used.
   * Only the first row's DATA column is read, and the cursor is closed in finally.
   */
  private void sendAudioToQB(Intent data) {
    if (data != null) {
      Log.d("onActivityResult", "onActivityResult: " + data);
      Uri selectedAudio = data.getData();
      if (selectedAudio == null) {
        showToast(getString(R.string.general_error_msg));
      } else {
        Cursor c = null;
        String path = null;
        try {
          c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                  new String[]{MediaStore.MediaColumns.DATA},
                  MediaStore.MediaColumns._ID + "= ?", new String[]{selectedAudio.getLastPathSegment()}, null);

          if (c != null && c.moveToFirst()) {
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            path = c.getString(columnIndex);
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }
        // With no path found the failure is only logged; the user sees no message.
        if (path == null) {
          CrashlyticsUtils.log(Log.ERROR, "sendAudio", "Can't get path to this URI: " + selectedAudio);
        } else {
          // A path containing a space is copied into the cache as "<nickname>_<millis>.amr" and
          // that copy is sent; if the source file does not exist the original path is kept.
          if (path.contains(" ")) {
            // Copy to a path without spaces
            File cacheDir = getCacheDir();
            File out = new File(path);

            File newOut = new File(cacheDir.getAbsolutePath(), WGUserSession.get().getNickname() + "_" + System.currentTimeMillis() + ".amr");
            if (out.exists()) {
              IOUtils.copyStream(out, newOut);
              path = newOut.getPath();
            }
          }
          sendFile(path, "audio", "audio/amr");
        }
      }
    }
  }

  /**
   * Starts an upload in two steps: createFile registers a public file record and returns its id
   * and URL, then the upload notice and an attachment message pointing at that URL are sent before
   * the bytes are uploaded. If the chat is missing when the record is created, nothing is
   * announced or uploaded.
   */
  private void sendFile(final String path, final String type, String mime) {
    Log.d("sendFile", "onStart: " + path);
    final File file = new File(path);
    QBFile qbFile = new QBFile();
    qbFile.setPublic(true);
    qbFile.setName(file.getName());
    qbFile.setContentType(mime);
    QBContent.createFile(qbFile, new QBEntityCallback<QBFile>() {
      @Override
      public void onSuccess(final QBFile qbFile, Bundle bundle) {
        Log.d("sendFile", "onSuccess: " + qbFile);
        final Integer id = qbFile.getId();
        QBAbstractChat chat = getChat();
        if (chat != null) {
          try {
            // Other participants receive "UPDATE_ADD_<id>" and mark the attachment as loading; a
            // connection failure here is logged but the upload still goes on.
            chat.sendMessage(UPDATE_ADD + id);
          } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            CrashlyticsUtils.logException(e);
          }
          // The id is also marked locally so this user's own attachment row shows as loading.
          mUplodingInProgress.add(id);

          QBAttachment attachment = new QBAttachment(type);
          attachment.setId(id.toString());
          String publicUrl = qbFile.getPublicUrl();
          attachment.setUrl(publicUrl);
          ChatService.getInstance().sendAttachment(BaseChatActivity.this, chat, attachment, mQBEntityCallback);
          uploadFile(file, qbFile);
        }
      }

      @Override
      public void onError(QBResponseException e) {
        Log.d("sendFile", "onError: ", e);
        showToast(getString(R.string.fail_upload_file));
      }
    });
  }

  /**
   * Uploads the file bytes into the record created by sendFile. On success the id leaves the
   * loading set, "UPDATE_REMOVE_<id>" is sent so other participants clear it too, and the adapter
   * is refreshed; on error the id stays in the set and the failure is shown and logged.
   */
  private void uploadFile(final File file, final QBFile qbFile) {
    QBContent.updateFileTask(file, qbFile.getId(), "", new QBEntityCallback<QBFile>() {
      @Override
      public void onSuccess(QBFile qbFile, Bundle bundle) {
        showToast(getString(R.string.file_uploaded));
        Log.d("sendFile", "onUpdateFileDone: " + qbFile);
        try {
          Integer id = qbFile.getId();
          mUplodingInProgress.remove(id);
          getChat().sendMessage(UPDATE_REMOVE + id);
        } catch (SmackException.NotConnectedException e) {
          e.printStackTrace();
        }
        mChatAdapter.notifyDataSetChanged();
      }

      @Override
      public void onError(QBResponseException e) {
        showToast(getString(R.string.fail_upload_file));
        Log.d("onActivityResult", "onUpdateFileError: ", e);
        CrashlyticsUtils.logException(e);
      }
    }, new QBProgressCallback() {
      @Override
      public void onProgressUpdate(int progress) {
        // Progress values are only logged; no progress is shown on screen.
        Log.d("sendFile", "onProgressUpdate: " + progress);
      }
    });
  }

  /**
   * Picks a sticker other than the first: nextInt(size - 1) gives 0 to size - 2 and adding 1
   * shifts it to 1 to size - 1, so with 5 stickers indexes 1 to 4 can be chosen. Index 0 is
   * skipped to match grid cell 0, which triggers this method.
   */
  protected void sendRandomImage() {
    List<Integer> stickers = mStickerManager.getStickers();
    int randomIndex = mRand.nextInt(stickers.size() - 1);
    Integer imageId = stickers.get(randomIndex + 1);
    sendMessage(StickersManager.getStickerUrl(imageId));
    hideStickers();
  }

  /**
   * Builds a message with the given body, the current time in milliseconds as the "date_sent"
   * property, and "save_to_history" set to "1".
   */
  protected QBChatMessage getQBChatMessage(String text, QBFile qbFile) {
    long dateSent = System.currentTimeMillis();
    QBChatMessage chatMessage = new QBChatMessage();
    chatMessage.setBody(text);
    chatMessage.setProperty("date_sent", "" + dateSent);
    chatMessage.setProperty("save_to_history", "1");
    return chatMessage;
  }

  /**
   * Extension used to name a downloaded attachment: ".jpg" for photo, ".amr" for audio, ".avi" for
   * video, and none for any other type.
   */
  @NonNull
  private String getFileExtByType(String type) {
    String extension;
    switch (type) {
      case "photo":
        extension = ".jpg";
        break;
      case "audio":
        extension = ".amr";
        break;
      case "video":
        extension = ".avi";
        break;
      default:
        extension = "";
        break;
    }
    return extension;
  }

  /**
   * Opens a local file with a wildcard MIME type chosen from the attachment type, defaulting to
   * "text/plain"; nothing happens when no installed app can view it.
   */
  private void openAttachment(File out, String attachType) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String typeFile;
    switch (attachType) {
      case "photo":
        typeFile = "image/*";
        break;
      case "audio":
        typeFile = "audio/*";
        break;
      case "video":
        typeFile = "video/*";
        break;
      default:
        typeFile = "text/plain";
        break;
    }
    intent.setDataAndType(Uri.fromFile(out), typeFile);
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  /**
   * Photos open in ImageActivity from their URL; other types are saved in the public Downloads
   * folder as "<senderName>_<attachmentId><ext>", reused if already there, and otherwise
   * downloaded by numeric id on a background thread and then opened.
   */
  @Override
  public void onAttachmentClick(final String attachmentId, final String senderName, final String attachType,
                                String attachmentUrl) {
    if ("photo".equals(attachType)) {
      Intent intent = new Intent(this, ImageActivity.class);
      intent.putExtra("ImageActivity.ARG_URL", attachmentUrl);
      intent.putExtra("ImageActivity.ARG_NAME", senderName);
      startActivity(intent);
    } else {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERM_WRITE);
      } else {
        final File appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(appFolder.getAbsolutePath() + File.separator + senderName + "_" + attachmentId
                + getFileExtByType(attachType));
        // The built path is rejected unless it resolves inside the Downloads folder, since
        // senderName and attachmentId are placed straight into the file name.
        if (!isInFolder(appFolder, file)) {
          Toast.makeText(this, R.string.general_error_msg, Toast.LENGTH_SHORT).show();
          return;
        }
        if (file.exists()) {
          openAttachment(file, attachType);
        } else {
          showProgress();
          QBContent.downloadFileById(Integer.valueOf(attachmentId), new QBEntityCallback<InputStream>() {
            @Override
            public void onSuccess(final InputStream inputStream, Bundle params) {
              // The stream is copied on a new thread; on failure an error toast is posted to the
              // UI thread.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  boolean copied = IOUtils.copyStream(inputStream, file);
                  if (copied) {
                    openAttachment(file, attachType);
                  } else {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        Toast.makeText(getApplicationContext(), R.string.general_error_msg, Toast.LENGTH_SHORT).show();
                      }
                    });
                  }
                }
              }).start();
              // Progress is hidden once the copy thread has started, without waiting for the copy
              // to end.
              hideProgress();
            }

            @Override
            public void onError(QBResponseException errors) {
              Toast.makeText(ContextHolder.getContext().getApplicationContext(), R.string.general_error_msg, Toast.LENGTH_SHORT).show();
              hideProgress();
              CrashlyticsUtils.logException(errors);
            }
          }, null);
        }
      }
    }
  }

  /**
   * Compares canonical paths and requires the target to start with the folder path plus a
   * separator, so "/x/Download/a" is inside "/x/Download" while "/x/DownloadOther/a" and names
   * that resolve through ".." to a parent folder are not. Any IOException counts as outside.
   */
  private static boolean isInFolder(File folder, File file) {
    try {
      String base = folder.getCanonicalPath();
      String target = file.getCanonicalPath();
      return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Adapter hook that reports an attachment as loading while its id is in mUplodingInProgress.
   */
  private ILoadingAttachments mLoadingAttachments = new ILoadingAttachments() {
    @Override
    public boolean isLoading(Integer attachmentId) {
      return mUplodingInProgress.contains(attachmentId);
    }
  };

  /**
   * Not referenced in this class; its protected scope makes it available to subclasses.
   */
  protected enum ChatStates {
    READY, REQUIRE_ACCEPT_ACTION, PENDING_ACCEPT_ACTION, DECLINED_BY_YOU, DECLINED_BY_CONTACT
  }

}
