/*
 * Abstract RecyclerView adapter that renders a list of chat messages in five view types.
 * Subclasses supply the incoming and sent layouts, each in a first and a follow-up form, and
 * handle system messages. Binding a normal message picks attachment, sticker or text rendering,
 * places the time label beside it using its measured width, and toggles a new-messages badge on
 * the message whose id equals newMessagesId. Taps on an attachment resolve the sender's nickname
 * and pass the token-signed URL to the registered listener. The message list is held by reference
 * and shared with the caller.
 */
package com.nordatec.chat;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nordatec.R;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.ContextHolder;
import com.nordatec.helper.TimeFormatter;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.List;

public abstract class AbstractChatAdapter
    extends RecyclerView.Adapter<AbstractChatAdapter.ViewHolder> {

  private static final int INCOMING_FIRST = 1;
  private static final int SEND_FIRST = 2;
  private static final int INCOMING_NEXT = 3;
  private static final int SEND_NEXT = 4;
  private static final int SYSTEM_MESSAGE = 5;
  /**
   * Compared against the difference of two dateSent values, which are treated as seconds, so
   * consecutive messages from one sender less than 300 apart are grouped.
   */
  private static final int SINGLE_MESSAGE_TIME = 5 * 60; //seconds
  /**
   * Images are cached in memory and on disk, decoded as RGB_565 to use two bytes per pixel, and
   * faded in over 400 ms.
   */
  protected DisplayImageOptions options = new DisplayImageOptions.Builder()
      .resetViewBeforeLoading(false)
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .displayer(new FadeInBitmapDisplayer(400))
      .build();
  /**
   * Extra pixels added to the measured time-label width when reserving room beside the message
   * text.
   */
  private final int mPadding;
  private List<QbMsg> mValues;
  private ILoadingAttachments mLoadingAttachments;
  private IOnAttachmentClickListener mOnAttachmentClickListener;
  /**
   * Captured once in the constructor, so getItemViewType keeps using this id even if the session
   * changes later.
   */
  private int signInUserId;
  private int newMessagesCount;
  private MovementMethod movementMethod = LinkMovementMethod.getInstance();

  /**
   * The view's tag holds the message that onBindViewHolder set for attachments, so a tap on any
   * other row finds no QbMsg and is ignored.
   */
  private View.OnClickListener mOnAttachmentClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Object tag = v.getTag();

      if (tag instanceof QbMsg) {
        QbMsg chatMessage = (QbMsg) tag;

        if (mOnAttachmentClickListener != null) {
          String attachmentId = chatMessage.getAttachmentId();
          // Taps are ignored while the attachment's numeric id is reported as still loading.
          if (mLoadingAttachments == null || !mLoadingAttachments.isLoading(ConvertUtils.parseInt(attachmentId))) {
            // Nickname lookup goes from the chat sender id to the game account id: the signed-in
            // user's own nickname is used, then a cached profile, and otherwise the raw sender id
            // as text.
            Long wgUserID = QBUserManager.get().getWGUserID(chatMessage.getSenderId());
            String nickname;
            if (wgUserID == null) {
              nickname = chatMessage.getSenderId().toString();
            } else if (WGUserSession.get().getAccountId() == wgUserID) {
              nickname = WGUserSession.get().getNickname();
            } else {
              WGProfile wgProfile = WGProfileManager.get().getProfile(wgUserID);
              if (wgProfile == null || TextUtils.isEmpty(wgProfile.getNickname())) {
                nickname = chatMessage.getSenderId().toString();
              } else {
                nickname = wgProfile.getNickname();
              }
            }

            // The chat service token is appended to the attachment URL so the listener can fetch
            // it directly.
            mOnAttachmentClickListener.onAttachmentClick(attachmentId, nickname,
                chatMessage.getAttachmentType(),
                chatMessage.getAttachmentUrl() + "?token=" + ChatService.getInstance().getToken());
          }
        }
      }
    }
  };

  /**
   * The session and the application context must be available here, because both are read at
   * construction.
   */
  public AbstractChatAdapter(List<QbMsg> items, ILoadingAttachments loadingAttachments) {
    mValues = items;
    mLoadingAttachments = loadingAttachments;
    signInUserId = WGUserSession.get().getSignInUserId();
    mPadding = ContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.drawable_padding_double);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;

    // Any view type other than the four sender types falls through to the system-message layout.
    if (viewType == INCOMING_FIRST) {
      view = LayoutInflater.from(parent.getContext()).inflate(getIncomingView(), parent, false);
    } else if (viewType == SEND_FIRST) {
      view = LayoutInflater.from(parent.getContext()).inflate(getSentView(), parent, false);
    } else if (viewType == INCOMING_NEXT) {
      view = LayoutInflater.from(parent.getContext()).inflate(getIncomingNextView(), parent, false);
    } else if (viewType == SEND_NEXT) {
      view = LayoutInflater.from(parent.getContext()).inflate(getSentNextView(), parent, false);
    } else {
      view = LayoutInflater.from(parent.getContext()).inflate(getSysMessage(), parent, false);
    }

    return new ViewHolder(view);
  }

  /**
   * Default system-message layout; subclasses may override it.
   */
  protected int getSysMessage() {
    return R.layout.view_chat_sysmsg;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final QbMsg chatMessage = mValues.get(position);

    // Because holders are recycled, the badge is explicitly hidden on every other row and shown
    // only on the message whose id matches a positive newMessagesId.
    if (newMessagesId != null && newMessagesId > 0) {
      if (newMessagesId.equals(chatMessage.getId())) {
        showBadge(holder);
      } else {
        hideBadge(holder);
      }
    } else {
      hideBadge(holder);
    }

    // A non-empty type marks a system message: the subclass renders it, and neither the time
    // layout nor onBind runs for it.
    if (!StringUtils.isEmpty(chatMessage.getType())) {

      processSystemMessage(chatMessage, holder);

    } else {

      Log.d("show_attach", "bind view = " + holder.mMessage.getVisibility());

      String body = chatMessage.getBody();

      // Recycled holders keep their previous state, so the click listener, tag, drawables, padding
      // and visibility are reset in every branch below.
      holder.mView.setOnClickListener(null);
      View.OnClickListener listener = null;

      if (!TextUtils.isEmpty(chatMessage.getAttachmentId())) {
        // The tag lets the click handler find the message and lets late image callbacks check that
        // this holder still shows it.
        holder.mView.setTag(chatMessage);

        String attachmentType = chatMessage.getAttachmentType();

        if ("audio".equals(attachmentType)) {
          // While the audio attachment is loading, a loading label replaces the tap prompt.
          if (mLoadingAttachments != null && mLoadingAttachments.isLoading(ConvertUtils.parseInt(chatMessage.getAttachmentId()))) {
            holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sent_audio, 0, 0);
            holder.mMessage.setText(R.string.loading);
          } else {
            holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_attach, 0, 0);
            holder.mMessage.setText(R.string.tap_for_open_audio);
          }
          holder.mMessage.setCompoundDrawablePadding(16);
          holder.mMessage.setVisibility(View.VISIBLE);
          ViewUtils.setImage(holder.mImage, 0);
        } else if ("photo".equals(attachmentType)) {
          // Photo attachments load through the image loader with the token appended; its callbacks
          // swap between a loading placeholder and the image.
          String url = chatMessage.getAttachmentUrl() + "?token=" + ChatService.getInstance().getToken();
          ViewUtils.setImage(holder.mImage, url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
              showLoadingImageMessage(holder, chatMessage);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
              showLoadingImageMessage(holder, chatMessage);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
              hideLoadingImageMessage(holder, chatMessage);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
              hideLoadingImageMessage(holder, chatMessage);
            }
          });
        } else {
          holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          holder.mMessage.setCompoundDrawablePadding(0);
          holder.mMessage.setText(R.string.tap_for_open_file);
          holder.mMessage.setVisibility(View.VISIBLE);
          ViewUtils.setImage(holder.mImage, 0);
        }
        listener = mOnAttachmentClick;
      } else if (body != null && (body.startsWith("http://sc.mogicons.com/") || body.startsWith(StickersManager.STICKER_PREFIX))) {
        holder.mView.setTag(null);
        holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.mMessage.setCompoundDrawablePadding(0);
        holder.mMessage.setText("");
        holder.mMessage.setVisibility(View.GONE);
        ViewUtils.setImage(holder.mImage, body);
      } else {
        holder.mView.setTag(null);
        holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.mMessage.setCompoundDrawablePadding(0);
        // Plain text gets clickable auto-detected links and remains selectable and long-clickable.
        holder.mMessage.setMovementMethod(movementMethod);
        holder.mMessage.setLinksClickable(true);
        holder.mMessage.setAutoLinkMask(Linkify.ALL);
        holder.mMessage.setText(chatMessage.getBody());
        holder.mMessage.setVisibility(View.VISIBLE);
        holder.mMessage.setTextIsSelectable(true);
        holder.mMessage.setEnabled(true);
        holder.mMessage.setFocusable(true);
        holder.mMessage.setLongClickable(true);
        ViewUtils.setImage(holder.mImage, 0);
      }

      TextView timeText = holder.mTime;
      int viewType = getItemViewType(position);
      if (timeText != null) {
        // The long multiplier turns the stored seconds into milliseconds without int overflow.
        String time = TimeFormatter.getMessageSendTime(chatMessage.getDateSent() * 1000L);
        timeText.setText(time);

        // The message reserves room for the time label, and the label is pulled back into that
        // space by an equal negative margin. For example, a width of 40.4 px with 24 px of padding
        // gives 64: incoming rows then get a message right margin of 64 and a time left margin of
        // -64, while sent rows mirror this on the other side.
        float width = timeText.getPaint().measureText(time);
        ViewGroup.MarginLayoutParams messageLayParams = (ViewGroup.MarginLayoutParams) holder.mMessage.getLayoutParams();
        ViewGroup.MarginLayoutParams timeLayParams = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
        int finalWidth = Math.round(width) + mPadding;

        if (viewType == INCOMING_FIRST || viewType == INCOMING_NEXT) {
          messageLayParams.rightMargin = finalWidth;
          timeLayParams.leftMargin = -finalWidth;
        } else {
          messageLayParams.leftMargin = finalWidth;
          timeLayParams.rightMargin = -finalWidth;
        }
        holder.mMessage.setLayoutParams(messageLayParams);
        timeText.setLayoutParams(timeLayParams);
      } else {
        // Layouts without a time view get a zero right margin, clearing any space reserved when
        // this holder was bound before.
        ViewGroup.MarginLayoutParams messageLayParams = (ViewGroup.MarginLayoutParams) holder.mMessage.getLayoutParams();
        messageLayParams.rightMargin = 0;
        holder.mMessage.setLayoutParams(messageLayParams);
      }

      holder.mView.setOnClickListener(listener);

      // Subclass hook, called only for non-system messages after the shared binding is done.
      onBind(holder, position, chatMessage);
    }
  }

  /**
   * The hide and show helpers act only while the holder's tag is still this exact message object,
   * so a callback arriving after the holder is rebound does not touch another message.
   */
  protected void hideLoadingImageMessage(ViewHolder holder, QbMsg chatMessage) {
    Object tag = holder.mView.getTag();

    if (tag != null && tag == chatMessage) {
      holder.mMessage.setVisibility(View.GONE);
      holder.mImage.setVisibility(View.VISIBLE);
    }
  }

  protected void showLoadingImageMessage(ViewHolder holder, QbMsg chatMessage) {
    Object tag = holder.mView.getTag();

    if (tag != null && tag == chatMessage) {
      holder.mMessage.setVisibility(View.VISIBLE);
      holder.mMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sent_img, 0, 0);
      holder.mMessage.setCompoundDrawablePadding(16);
      holder.mMessage.setText(R.string.loading);
      holder.mImage.setVisibility(View.GONE);
    }
  }

  /**
   * The badge container may be missing from a layout, so both badge helpers check for null first.
   */
  private void hideBadge(ViewHolder holder) {
    if (holder.mMsgContainerView != null) {
      holder.mMsgContainerView.setVisibility(View.GONE);
    }
  }

  private void showBadge(ViewHolder holder) {
    if (holder.mMsgContainerView != null) {
      holder.mMsgContainerView.setVisibility(View.VISIBLE);
      holder.mMsgCountView.setText(ContextHolder.getContext().getString(R.string.new_msg, newMessagesCount));
    }
  }

  protected abstract int getIncomingView();

  protected abstract int getIncomingNextView();

  protected abstract int getSentView();

  protected abstract int getSentNextView();

  protected void onBind(ViewHolder holder, int position, QbMsg chatMessage) {}

  protected abstract void processSystemMessage(QbMsg chatMessage, ViewHolder holder);

  /**
   * A non-empty type always means a system row. A message with a null sender or the signed-in
   * sender counts as sent, and any other as incoming. It becomes a follow-up only when the
   * previous row is a non-system message from the same non-null sender sent less than 300 seconds
   * earlier: a gap of 120 gives NEXT, while 300 gives FIRST. A null sender is therefore always
   * SEND_FIRST.
   */
  @Override
  public int getItemViewType(int position) {
    QbMsg msg = mValues.get(position);
    String msgType = msg.getType();

    if (!StringUtils.isEmpty(msgType)) {
      return SYSTEM_MESSAGE;
    }

    Integer senderId = msg.getSenderId();

    if (senderId == null || senderId.equals(signInUserId)) {
      if (position > 0) {
        QbMsg msgPrev = mValues.get(position - 1);
        Integer senderIdPrev = msgPrev.getSenderId();
        if (senderId != null && senderId.equals(senderIdPrev) && StringUtils.isEmpty(msgPrev.getType())) {
          if (msg.getDateSent() - msgPrev.getDateSent() < SINGLE_MESSAGE_TIME) {
            return SEND_NEXT;
          }
        }
      }
      return SEND_FIRST;
    } else {
      if (position > 0) {
        QbMsg msgPrev = mValues.get(position - 1);
        Integer senderIdPrev = msgPrev.getSenderId();
        if (senderId != null && senderId.equals(senderIdPrev) && StringUtils.isEmpty(msgPrev.getType())) {
          if (msg.getDateSent() - msgPrev.getDateSent() < SINGLE_MESSAGE_TIME) {
            return INCOMING_NEXT;
          }
        }
      }
      return INCOMING_FIRST;
    }
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

  /**
   * Appends to the shared list without notifying, so the caller must trigger the refresh.
   */
  public void addMessage(QbMsg chatMessage) {
    mValues.add(chatMessage);
  }

  /**
   * Replaces the list reference and redraws every row.
   */
  public void setMessages(List<QbMsg> messages) {
    mValues = messages;
    notifyDataSetChanged();
  }

  public void setNewMessagesCount(int messagesCount) {
    // Stored only; the badge text changes the next time the badge row is bound.
    newMessagesCount = messagesCount;
  }

  /**
   * Null or a value of zero or less means no row shows the new-messages badge.
   */
  private Long newMessagesId;

  public void setNewMessagesId(Long id) {
    newMessagesId = id;
  }

  public Long getNewMessagesId() {
    return newMessagesId;
  }

  /**
   * Caches the child views. Ids missing from a given layout produce null fields: mTime and
   * mMsgContainerView are null-checked, while the other views are used without checks.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final TextView mMessage;
    public final TextView mTime;
    public final ImageView mImage;
    public final TextView mName;
    public final ImageView mAvatar;
    public final View mMsgContainerView;
    public final TextView mMsgCountView;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      mMessage = (TextView) view.findViewById(R.id.chat_item_message);
      mTime = (TextView) view.findViewById(R.id.chat_item_time);
      mImage = (ImageView) view.findViewById(R.id.chat_sticker_message);
      mName = (TextView) view.findViewById(R.id.userName);
      mAvatar = (ImageView) view.findViewById(R.id.userAvatar);
      mMsgContainerView = view.findViewById(R.id.newmsgbadge_container);
      mMsgCountView = (TextView) view.findViewById(R.id.chat_new_message);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + mMessage.getText() + "'";
    }
  }

  public interface IOnAttachmentClickListener {
    /**
     * Receives the attachment id, the resolved sender nickname, the attachment type and the
     * token-signed URL.
     */
    void onAttachmentClick(String attachmentId, String senderName, String mimeType, String url);
  }

  public void setOnAttachmentClickListener(IOnAttachmentClickListener listener) {
    mOnAttachmentClickListener = listener;
  }

}
