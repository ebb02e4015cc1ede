/*
 * Singleton that holds each chat user's online status text and typing flag, keyed by chat user id.
 * setStatus stores the status and sends a local UPDATE_USER_STATES broadcast. setTyping only
 * stores the flag.
 */
package com.nordatec.quickblox;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quickblox.chat.model.QBPresence;
import com.nordatec.helper.ContextHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserStatusManager {
    private static UserStatusManager instance;

    public static final String UPDATE_USER_STATES = "UPDATE_USER_STATES";

    // Presence arrives on the chat thread while the screens read on the UI thread.
    public Map<Integer, String> mOnlineStatuses = Collections.synchronizedMap(new HashMap<Integer, String>());
    public Map<Integer, Boolean> mTypingStatuses = Collections.synchronizedMap(new HashMap<Integer, Boolean>());

    /**
     * Created lazily on first use.
     */
    public static synchronized UserStatusManager getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    public static void init() {
        instance = new UserStatusManager();
    }

    public String getStatus(Integer id) {
        return mOnlineStatuses.get(id);
    }

    public boolean isOnline(Integer id) {
        String status = getStatus(id);
        // True only when the stored text equals the "online" type name; an unknown id gives false.
        return status != null && QBPresence.Type.online.name().equals(status);
    }

    public boolean isTyping(Integer id) {
        Boolean isTyping = mTypingStatuses.get(id);
        // An id with no stored flag counts as not typing.
        return isTyping != null && isTyping;
    }

    public void setStatus(Integer id, String status) {
        mOnlineStatuses.put(id, status);
        Intent intent = new Intent(UPDATE_USER_STATES);
        // The intent carries no extras, so receivers must read the statuses again through this
        // manager.
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent);
    }

    public void setTyping(Integer id, boolean isTyping) {
        mTypingStatuses.put(id, isTyping);
    }
}
