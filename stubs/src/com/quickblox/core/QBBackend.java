package com.quickblox.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.model.QBRosterEntry;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.location.request.SortField;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the QuickBlox server: one in-memory backend in this process behind the QuickBlox
 * SDK stand-ins (com.quickblox.*). It keeps users, REST sessions, dialogs and their messages, the
 * roster and presence, custom objects, files, locations, push subscriptions and push events,
 * seeded from the class-path file /quickblox.json, and answers with QuickBlox's status codes and
 * texts where the app checks them. This device is one client of it: its REST session token and
 * its chat connection (QBChatService, which gets messages, typing notices and roster events while
 * it is logged in). New users get ids from 100 up; distances are in kilometres.
 *
 * For tests and runs:
 *   QBBackend.get()             the backend
 *   reset()                     back to the seed; this device loses its session and chat login
 *   setFailure(e)               every REST call, chat login and room join fails with e until
 *                               setFailure(null), e.g. new QBResponseException(0,
 *                               "Connection failed. Please check your internet connection.")
 *   getPushEvents()             the push events created so far (message, user ids, name)
 *   actAs(qbUserId)             another signed-in user, a Player:
 *     createDialog(type, name, occupantIds...)  a dialog the player creates (and is in)
 *     getDialogs()              the player's private and group dialogs and all public ones
 *     getMessages(dialogId)     the saved history of a dialog
 *     send(dialogId, message)   sends a message with the body, properties and attachments the
 *                               caller set; it gets dialog_id, save_to_history "1" and the player
 *                               as sender, is saved and reaches the chats open on that dialog
 *     typing(dialogId, typing)  a typing (true) or stop-typing (false) notice in that dialog
 *     subscribe(userId)         asks that user for a roster subscription
 *     confirm(userId)           accepts one: both become contacts of each other
 *     reject(userId)            rejects one or ends the contact
 *     setOnline(online)         the player's presence
 *     push(message, userIds...) a push event sent by the player
 * The other public members serve the SDK stand-ins.
 */
public class QBBackend {
    private static final String NOT_FOUND = "Entity you are looking for was not found.";
    private static final String FORBIDDEN = "You don't have appropriate permissions to perform this operation";
    private static final long SESSION_MILLIS = 2 * 60 * 60 * 1000L;
    private static final QBBackend instance = new QBBackend();

    /**
     * The chat connection of this device, to which the backend delivers.
     */
    public interface Client extends QBRosterListener, QBSubscriptionListener {
        /**
         * A private message when roomJid is null, else a message to that room.
         */
        void message(int senderId, String roomJid, QBChatMessage message);

        void typing(int senderId, String roomJid, boolean typing);
    }

    private static class Dialog {
        final QBDialog data = new QBDialog();
        final List<QBChatMessage> messages = new ArrayList<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    private static class Seed {
        List<QBUser> users;
        List<QBCustomObject> customObjects;
        List<QBLocation> locations;
    }

    // This device
    private Context context;
    private String token;
    private Date tokenExpiration;
    private Client client;
    private Integer chatUser;
    private QBResponseException failure;

    // The server
    private final Map<String, Date> sessions = new HashMap<>();
    private final Map<String, Integer> sessionUsers = new HashMap<>();
    private final Map<Integer, QBUser> users = new TreeMap<>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> contacts = new HashMap<>();
    private final Set<Integer> online = new HashSet<>();
    private final List<QBCustomObject> objects = new ArrayList<>();
    private final Map<Integer, QBFile> files = new HashMap<>();
    private final Map<Integer, byte[]> contents = new HashMap<>();
    private final List<QBLocation> locations = new ArrayList<>();
    private final Map<Integer, List<QBSubscription>> subscriptions = new HashMap<>();
    private final List<QBEvent> events = new ArrayList<>();
    private int nextUserId;
    private int sequence;

    private QBBackend() {
        reset();
    }

    public static QBBackend get() {
        return instance;
    }

    public synchronized void reset() {
        token = null;
        tokenExpiration = null;
        client = null;
        chatUser = null;
        failure = null;
        sessions.clear();
        sessionUsers.clear();
        users.clear();
        dialogs.clear();
        contacts.clear();
        online.clear();
        objects.clear();
        files.clear();
        contents.clear();
        locations.clear();
        subscriptions.clear();
        events.clear();
        nextUserId = 100;
        sequence = 0;
        Seed seed = readSeed();
        for (QBUser user : seed.users) {
            users.put(user.getId(), user);
        }
        for (QBCustomObject object : seed.customObjects) {
            object.setCustomObjectId(newId());
            objects.add(object);
        }
        for (QBLocation location : seed.locations) {
            location.setId(++sequence);
            locations.add(location);
        }
    }

    public synchronized void setFailure(QBResponseException failure) {
        this.failure = failure;
    }

    public synchronized List<QBEvent> getPushEvents() {
        return new ArrayList<>(events);
    }

    public Player actAs(int qbUserId) {
        return new Player(qbUserId);
    }

    /**
     * Another signed-in user, whose actions reach this device as they would from its own device.
     */
    public class Player {
        private final int id;

        Player(int id) {
            this.id = id;
        }

        public QBDialog createDialog(QBDialogType type, String name, Integer... occupantIds) {
            synchronized (QBBackend.this) {
                return copy(QBBackend.this.createDialog(id, type, name, Arrays.asList(occupantIds)), id);
            }
        }

        public ArrayList<QBDialog> getDialogs() {
            synchronized (QBBackend.this) {
                return copies(visible(id), id);
            }
        }

        public ArrayList<QBChatMessage> getMessages(String dialogId) {
            synchronized (QBBackend.this) {
                return new ArrayList<>(dialogs.get(dialogId).messages);
            }
        }

        public void send(String dialogId, QBChatMessage message) {
            message.setProperty("dialog_id", dialogId);
            message.setProperty("save_to_history", "1");
            synchronized (QBBackend.this) {
                QBDialog dialog = dialogs.get(dialogId).data;
                if (dialog.getType() == QBDialogType.PRIVATE) {
                    sendPrivate(id, opponent(dialog), message);
                } else {
                    sendGroup(id, dialog.getRoomJid(), message);
                }
            }
        }

        public void typing(String dialogId, boolean typing) {
            synchronized (QBBackend.this) {
                QBDialog dialog = dialogs.get(dialogId).data;
                if (dialog.getType() == QBDialogType.PRIVATE) {
                    QBBackend.this.typing(id, opponent(dialog), null, typing);
                } else {
                    QBBackend.this.typing(id, null, dialog.getRoomJid(), typing);
                }
            }
        }

        public void subscribe(int userId) {
            QBBackend.this.subscribe(id, userId);
        }

        public void confirm(int userId) {
            QBBackend.this.confirm(id, userId);
        }

        public void reject(int userId) {
            removeContact(id, userId);
        }

        public void setOnline(boolean online) {
            QBBackend.this.setOnline(id, online);
        }

        public void push(String message, Integer... userIds) {
            QBEvent event = new QBEvent();
            event.setMessage(message);
            StringifyArrayList<Integer> ids = new StringifyArrayList<>();
            ids.add(userIds);
            event.setUserIds(ids);
            synchronized (QBBackend.this) {
                deliver(event);
            }
        }

        private int opponent(QBDialog dialog) {
            for (Integer occupant : dialog.getOccupants()) {
                if (occupant != id) {
                    return occupant;
                }
            }
            return id;
        }
    }

    // Answers of the asynchronous calls, on the main looper

    public static <T> void reply(final QBEntityCallback<T> callback, final T result) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result, new Bundle());
            }
        });
    }

    public static void fail(final QBEntityCallback<?> callback, final QBResponseException e) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    // Session

    public synchronized QBSession createSession() throws QBResponseException {
        check();
        token = UUID.randomUUID().toString().replace("-", "");
        tokenExpiration = new Date(System.currentTimeMillis() + SESSION_MILLIS);
        sessions.put(token, tokenExpiration);
        return new QBSession();
    }

    /**
     * A token the backend does not know (one from before it started or was reset) is taken as an
     * application session.
     */
    public synchronized void restoreSession(String token, Date expiration) {
        this.token = token;
        tokenExpiration = expiration;
        if (!sessions.containsKey(token)) {
            sessions.put(token, expiration);
        }
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized Date getTokenExpirationDate() {
        return tokenExpiration;
    }

    private void check() throws QBResponseException {
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The user signed in on this device's session, or null for an application session.
     */
    private Integer session() throws QBResponseException {
        check();
        Date expiration = sessions.get(token);
        if (expiration == null || expiration.getTime() < System.currentTimeMillis()) {
            throw new QBResponseException(401, "Token is required");
        }
        return sessionUsers.get(token);
    }

    private int me() throws QBResponseException {
        Integer me = session();
        if (me == null) {
            throw new QBResponseException(401, "Unauthorized");
        }
        users.get(me).setLastRequestAt(new Date());
        return me;
    }

    // Users

    public synchronized QBUser signIn(QBUser user) throws QBResponseException {
        session();
        QBUser stored = byLogin(user.getLogin());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException(401, "Unauthorized");
        }
        return signedIn(stored);
    }

    public synchronized QBUser signUp(QBUser user) throws QBResponseException {
        session();
        if (byLogin(user.getLogin()) != null) {
            throw new QBResponseException(422, "login has already been taken");
        }
        QBUser stored = new QBUser(user.getLogin(), user.getPassword());
        stored.setId(nextUserId++);
        stored.setFullName(user.getFullName());
        stored.setTags(user.getTags());
        users.put(stored.getId(), stored);
        return signedIn(stored);
    }

    private QBUser signedIn(QBUser stored) {
        sessionUsers.put(token, stored.getId());
        stored.setLastRequestAt(new Date());
        return copy(stored);
    }

    public synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        int me = me();
        if (!Integer.valueOf(me).equals(user.getId())) {
            throw new QBResponseException(403, FORBIDDEN);
        }
        users.get(me).setCustomData(user.getCustomData());
        return copy(users.get(me));
    }

    /**
     * The users whose id (or login) is the String form of one of the keys.
     */
    public synchronized ArrayList<QBUser> getUsers(Collection<?> keys, boolean byLogin, QBPagedRequestBuilder builder) throws QBResponseException {
        session();
        Set<String> wanted = new HashSet<>();
        for (Object key : keys) {
            wanted.add(String.valueOf(key));
        }
        ArrayList<QBUser> result = new ArrayList<>();
        for (QBUser user : users.values()) {
            if (wanted.contains(byLogin ? user.getLogin() : String.valueOf(user.getId()))) {
                result.add(copy(user));
            }
        }
        int perPage = builder.getPerPage();
        if (perPage <= 0) {
            return result;
        }
        int from = Math.min((builder.getPage() - 1) * perPage, result.size());
        return new ArrayList<>(result.subList(from, Math.min(from + perPage, result.size())));
    }

    public synchronized QBUser getUserByLogin(String login) throws QBResponseException {
        session();
        QBUser stored = byLogin(login);
        if (stored == null) {
            throw new QBResponseException(404, NOT_FOUND);
        }
        return copy(stored);
    }

    private QBUser byLogin(String login) {
        for (QBUser user : users.values()) {
            if (user.getLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private static QBUser copy(QBUser stored) {
        QBUser user = new QBUser();
        user.setId(stored.getId());
        user.setLogin(stored.getLogin());
        user.setFullName(stored.getFullName());
        user.setTags(stored.getTags());
        user.setCustomData(stored.getCustomData());
        user.setLastRequestAt(stored.getLastRequestAt());
        return user;
    }

    // Chat connection

    /**
     * Logs the client in with the user's id (or login) and password.
     */
    public synchronized QBUser chatLogin(QBUser user, Client client) throws QBResponseException {
        check();
        QBUser stored = user.getId() != null ? users.get(user.getId()) : byLogin(user.getLogin());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException(401, "Unauthorized");
        }
        this.client = client;
        chatUser = stored.getId();
        return copy(stored);
    }

    public synchronized void chatLogout(Client client) {
        if (client == this.client && chatUser != null) {
            setOnline(chatUser, false);
            this.client = null;
            chatUser = null;
        }
    }

    /**
     * The user the client is logged in as, or null.
     */
    public synchronized Integer chatUser(Client client) {
        return client == this.client ? chatUser : null;
    }

    private Client clientOf(Integer user) {
        return client != null && user.equals(chatUser) ? client : null;
    }

    // Dialogs and messages

    public synchronized ArrayList<QBDialog> getDialogs(QBRequestGetBuilder builder) throws QBResponseException {
        int me = me();
        return copies(query(visible(me), builder), me);
    }

    /**
     * A private dialog between two users is made once; creating it again returns it.
     */
    public synchronized QBDialog createDialog(QBDialog dialog) throws QBResponseException {
        int me = me();
        return copy(createDialog(me, dialog.getType(), dialog.getName(), dialog.getOccupants()), me);
    }

    /**
     * Adds and removes the occupants the builder names and takes the dialog's name.
     */
    public synchronized QBDialog updateDialog(QBDialog dialog, QBRequestUpdateBuilder builder) throws QBResponseException {
        int me = me();
        Dialog stored = dialog(dialog.getDialogId(), me);
        ArrayList<Integer> occupants = stored.data.getOccupants();
        for (Object id : builder.getPushAll("occupants_ids")) {
            Integer occupant = Integer.valueOf(id.toString());
            if (!occupants.contains(occupant)) {
                occupants.add(occupant);
            }
        }
        for (Object id : builder.getPullAll("occupants_ids")) {
            occupants.remove(Integer.valueOf(id.toString()));
        }
        if (dialog.getName() != null) {
            stored.data.setName(dialog.getName());
        }
        stored.data.setUpdatedAt(new Date());
        return copy(stored, me);
    }

    /**
     * Hides the dialog from the user until a new message is saved to it.
     */
    public synchronized void deleteDialog(String dialogId) throws QBResponseException {
        int me = me();
        dialog(dialogId, me).hiddenFor.add(me);
    }

    public synchronized ArrayList<QBChatMessage> getMessages(String dialogId, QBRequestGetBuilder builder) throws QBResponseException {
        int me = me();
        return query(dialog(dialogId, me).messages, builder);
    }

    public synchronized void markRead(String dialogId) throws QBResponseException {
        int me = me();
        dialog(dialogId, me).unread.put(me, 0);
    }

    public synchronized void join(int user, String roomJid) throws QBResponseException {
        check();
        Dialog dialog = byJid(roomJid);
        if (dialog == null || !canRead(dialog, user)) {
            throw new QBResponseException(-1, "XMPPError: registration-required - auth");
        }
    }

    public synchronized void sendPrivate(int senderId, int recipientId, QBChatMessage message) {
        message.setRecipientId(recipientId);
        // As the server does, a private message saved to history with no dialog id goes to the
        // private dialog of the two users, made now if there is none.
        if (message.getProperty("dialog_id") == null && "1".equals(message.getProperty("save_to_history"))) {
            message.setProperty("dialog_id", createDialog(senderId, QBDialogType.PRIVATE, null, Collections.singletonList(recipientId)).data.getDialogId());
        }
        store(senderId, message);
        Client recipient = clientOf(recipientId);
        if (recipient != null) {
            recipient.message(senderId, null, message);
        }
    }

    /**
     * Every occupant of the room gets the message, the sender too.
     */
    public synchronized void sendGroup(int senderId, String roomJid, QBChatMessage message) {
        store(senderId, message);
        Dialog dialog = byJid(roomJid);
        if (client != null && dialog != null && canRead(dialog, chatUser)) {
            client.message(senderId, roomJid, message);
        }
    }

    /**
     * A private notice when roomJid is null, else one to the other occupants of that room.
     */
    public synchronized void typing(int senderId, Integer recipientId, String roomJid, boolean typing) {
        if (roomJid == null) {
            Client recipient = clientOf(recipientId);
            if (recipient != null) {
                recipient.typing(senderId, null, typing);
            }
            return;
        }
        Dialog dialog = byJid(roomJid);
        if (client != null && dialog != null && chatUser != senderId && canRead(dialog, chatUser)) {
            client.typing(senderId, roomJid, typing);
        }
    }

    private Dialog createDialog(int creator, QBDialogType type, String name, List<Integer> occupants) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(creator);
        for (Integer id : occupants) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        if (type == QBDialogType.PRIVATE) {
            for (Dialog dialog : dialogs.values()) {
                if (dialog.data.getType() == type && new HashSet<>(dialog.data.getOccupants()).equals(new HashSet<>(ids))) {
                    dialog.hiddenFor.remove(creator);
                    return dialog;
                }
            }
        }
        Dialog dialog = new Dialog();
        String id = newId();
        Date now = new Date();
        dialog.data.setDialogId(id);
        dialog.data.setType(type);
        dialog.data.setName(name);
        dialog.data.setOccupantsIds(ids);
        dialog.data.setUserId(creator);
        dialog.data.setCreatedAt(now);
        dialog.data.setUpdatedAt(now);
        if (type != QBDialogType.PRIVATE) {
            dialog.data.setRoomJid(id + "@muc.chat");
        }
        dialogs.put(id, dialog);
        return dialog;
    }

    /**
     * The dialog with that id if the user may read it: 404 when there is none, 403 for a private
     * or group dialog the user is no occupant of.
     */
    private Dialog dialog(String dialogId, int user) throws QBResponseException {
        Dialog dialog = dialogs.get(dialogId);
        if (dialog == null) {
            throw new QBResponseException(404, NOT_FOUND);
        }
        if (!canRead(dialog, user)) {
            throw new QBResponseException(403, FORBIDDEN);
        }
        return dialog;
    }

    private static boolean canRead(Dialog dialog, Integer user) {
        return dialog.data.getType() == QBDialogType.PUBLIC_GROUP || dialog.data.getOccupants().contains(user);
    }

    private Dialog byJid(String roomJid) {
        for (Dialog dialog : dialogs.values()) {
            if (roomJid.equals(dialog.data.getRoomJid())) {
                return dialog;
            }
        }
        return null;
    }

    private List<Dialog> visible(int user) {
        List<Dialog> result = new ArrayList<>();
        for (Dialog dialog : dialogs.values()) {
            if (canRead(dialog, user) && !dialog.hiddenFor.contains(user)) {
                result.add(dialog);
            }
        }
        return result;
    }

    /**
     * Fills in the sender and the date (seconds, from the "date_sent" property in ms when there is
     * one) if missing, and saves the message to the history of its "dialog_id" dialog when its
     * "save_to_history" is "1".
     */
    private void store(int senderId, QBChatMessage message) {
        if (message.getSenderId() == null) {
            message.setSenderId(senderId);
        }
        if (message.getDateSent() == 0) {
            Object millis = message.getProperty("date_sent");
            message.setDateSent((millis == null ? System.currentTimeMillis() : Long.parseLong(millis.toString())) / 1000);
        }
        Dialog dialog = dialogs.get(String.valueOf(message.getProperty("dialog_id")));
        if (dialog == null || !"1".equals(message.getProperty("save_to_history"))) {
            return;
        }
        message.setId(newId());
        message.setDialogId(dialog.data.getDialogId());
        dialog.messages.add(message);
        dialog.data.setLastMessage(message.getBody());
        dialog.data.setLastMessageDateSent(message.getDateSent());
        dialog.data.setLastMessageUserId(message.getSenderId());
        dialog.data.setUpdatedAt(new Date());
        for (Integer occupant : dialog.data.getOccupants()) {
            if (!occupant.equals(message.getSenderId())) {
                Integer count = dialog.unread.get(occupant);
                dialog.unread.put(occupant, count == null ? 1 : count + 1);
            }
        }
        dialog.hiddenFor.clear();
    }

    private static QBDialog copy(Dialog dialog, int user) {
        QBDialog stored = dialog.data;
        QBDialog result = new QBDialog();
        result.setDialogId(stored.getDialogId());
        result.setName(stored.getName());
        result.setCreatedAt(stored.getCreatedAt());
        result.setUpdatedAt(stored.getUpdatedAt());
        result.setOccupantsIds(new ArrayList<>(stored.getOccupants()));
        result.setType(stored.getType());
        result.setUserId(stored.getUserId());
        result.setRoomJid(stored.getRoomJid());
        result.setLastMessage(stored.getLastMessage());
        result.setLastMessageDateSent(stored.getLastMessageDateSent());
        result.setLastMessageUserId(stored.getLastMessageUserId());
        Integer unread = dialog.unread.get(user);
        result.setUnreadMessageCount(unread == null ? 0 : unread);
        return result;
    }

    private static ArrayList<QBDialog> copies(List<Dialog> dialogs, int user) {
        ArrayList<QBDialog> result = new ArrayList<>();
        for (Dialog dialog : dialogs) {
            result.add(copy(dialog, user));
        }
        return result;
    }

    // Roster and presence

    public synchronized QBPresence getPresence(Integer user, int contact) {
        boolean visible = contactsOf(user).contains(contact) && online.contains(contact);
        return new QBPresence(contact, visible ? QBPresence.Type.online : QBPresence.Type.offline);
    }

    public synchronized Collection<QBRosterEntry> getEntries(Integer user) {
        List<QBRosterEntry> entries = new ArrayList<>();
        for (Integer contact : contactsOf(user)) {
            entries.add(new QBRosterEntry(contact));
        }
        return entries;
    }

    public synchronized boolean contains(Integer user, int contact) {
        return contactsOf(user).contains(contact);
    }

    public synchronized void subscribe(int user, int contact) {
        Client asked = clientOf(contact);
        if (asked != null) {
            asked.subscriptionRequested(user);
        }
    }

    public synchronized void createEntry(int user, int contact) {
        addContact(user, contact);
        subscribe(user, contact);
    }

    public synchronized void confirm(int user, int requester) {
        addContact(user, requester);
        addContact(requester, user);
    }

    /**
     * Ends the contact on both sides.
     */
    public synchronized void removeContact(int user, int contact) {
        removeEntry(user, contact);
        removeEntry(contact, user);
    }

    /**
     * Contacts see the change; a user coming online on this device gets the presence of its
     * online contacts.
     */
    public synchronized void setOnline(int user, boolean isOnline) {
        if (isOnline ? !online.add(user) : !online.remove(user)) {
            return;
        }
        if (client != null && contactsOf(chatUser).contains(user)) {
            client.presenceChanged(getPresence(chatUser, user));
        }
        if (isOnline && clientOf(user) != null) {
            for (Integer contact : contactsOf(user)) {
                if (online.contains(contact)) {
                    client.presenceChanged(getPresence(user, contact));
                }
            }
        }
    }

    private Set<Integer> contactsOf(Integer user) {
        Set<Integer> set = contacts.get(user);
        return set == null ? Collections.<Integer>emptySet() : set;
    }

    private void addContact(int user, int contact) {
        Set<Integer> set = contacts.get(user);
        if (set == null) {
            set = new LinkedHashSet<>();
            contacts.put(user, set);
        }
        boolean added = set.add(contact);
        Client owner = clientOf(user);
        if (owner != null) {
            if (added) {
                owner.entriesAdded(Collections.singletonList(contact));
            } else {
                owner.entriesUpdated(Collections.singletonList(contact));
            }
        }
    }

    private void removeEntry(int user, int contact) {
        Client owner = clientOf(user);
        if (contactsOf(user).remove(contact) && owner != null) {
            owner.entriesDeleted(Collections.singletonList(contact));
        }
    }

    // Files

    public synchronized QBFile createFile(QBFile file) throws QBResponseException {
        me();
        file.setId(++sequence);
        file.setPublicUrl("https://example.invalid/blobs/" + newId());
        files.put(file.getId(), file);
        return file;
    }

    public synchronized QBFile uploadFile(int fileId, byte[] content) throws QBResponseException {
        me();
        QBFile file = files.get(fileId);
        if (file == null) {
            throw new QBResponseException(404, NOT_FOUND);
        }
        contents.put(fileId, content);
        return file;
    }

    public synchronized InputStream downloadFile(int fileId) throws QBResponseException {
        session();
        byte[] content = contents.get(fileId);
        if (content == null) {
            throw new QBResponseException(404, NOT_FOUND);
        }
        return new ByteArrayInputStream(content);
    }

    // Custom objects

    public synchronized QBCustomObject createObject(QBCustomObject object) throws QBResponseException {
        me();
        object.setCustomObjectId(newId());
        objects.add(object);
        return object;
    }

    public synchronized ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder) throws QBResponseException {
        session();
        List<QBCustomObject> ofClass = new ArrayList<>();
        for (QBCustomObject object : objects) {
            if (className.equals(object.getClassName())) {
                ofClass.add(object);
            }
        }
        return query(ofClass, builder);
    }

    // Locations

    public synchronized QBLocation createLocation(QBLocation location) throws QBResponseException {
        int me = me();
        location.setId(++sequence);
        location.setUserId(me);
        locations.add(location);
        return copy(location);
    }

    /**
     * Moves one of the user's locations, which becomes its latest.
     */
    public synchronized QBLocation updateLocation(QBLocation location) throws QBResponseException {
        int me = me();
        for (QBLocation stored : locations) {
            if (stored.getId().equals(location.getId())) {
                if (stored.getUserId() != me) {
                    throw new QBResponseException(403, FORBIDDEN);
                }
                stored.setLatitude(location.getLatitude());
                stored.setLongitude(location.getLongitude());
                locations.remove(stored);
                locations.add(stored);
                return copy(stored);
            }
        }
        throw new QBResponseException(404, NOT_FOUND);
    }

    /**
     * Fails with 404 when a query for one user finds nothing.
     */
    public synchronized ArrayList<QBLocation> getLocations(final QBLocationRequestBuilder builder) throws QBResponseException {
        session();
        Collection<QBLocation> candidates = locations;
        if (builder.isLastOnly()) {
            Map<Integer, QBLocation> last = new LinkedHashMap<>();
            for (QBLocation location : locations) {
                last.put(location.getUserId(), location);
            }
            candidates = last.values();
        }
        ArrayList<QBLocation> result = new ArrayList<>();
        for (QBLocation location : candidates) {
            if ((builder.getUserId() == null || builder.getUserId().equals(location.getUserId()))
                    && (builder.getRadius() == null || distance(builder, location) <= builder.getRadius())) {
                result.add(copy(location));
            }
        }
        if (result.isEmpty() && builder.getUserId() != null) {
            throw new QBResponseException(404, NOT_FOUND);
        }
        if (builder.getSortField() == SortField.DISTANCE) {
            Collections.sort(result, new Comparator<QBLocation>() {
                @Override
                public int compare(QBLocation a, QBLocation b) {
                    return Double.compare(distance(builder, a), distance(builder, b));
                }
            });
        }
        return result;
    }

    private QBLocation copy(QBLocation stored) {
        QBLocation location = new QBLocation();
        location.setId(stored.getId());
        location.setUserId(stored.getUserId());
        location.setUser(copy(users.get(stored.getUserId())));
        location.setLatitude(stored.getLatitude());
        location.setLongitude(stored.getLongitude());
        return location;
    }

    /**
     * Great-circle distance in kilometres from the builder's point.
     */
    private static double distance(QBLocationRequestBuilder from, QBLocation to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    // Push

    public synchronized ArrayList<QBSubscription> createSubscription(QBSubscription subscription) throws QBResponseException {
        subscription.setId(++sequence);
        subscriptionsOf(me()).add(subscription);
        return new ArrayList<>(Collections.singletonList(subscription));
    }

    public synchronized ArrayList<QBSubscription> getSubscriptions() throws QBResponseException {
        return new ArrayList<>(subscriptionsOf(me()));
    }

    public synchronized void deleteSubscription(int id) throws QBResponseException {
        Iterator<QBSubscription> iterator = subscriptionsOf(me()).iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == id) {
                iterator.remove();
                return;
            }
        }
        throw new QBResponseException(404, NOT_FOUND);
    }

    public synchronized QBEvent createEvent(QBEvent event) throws QBResponseException {
        session();
        deliver(event);
        return event;
    }

    private List<QBSubscription> subscriptionsOf(int user) {
        List<QBSubscription> list = subscriptions.get(user);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(user, list);
        }
        return list;
    }

    /**
     * Records the event and, for each user subscribed on this device, starts the app's GCM
     * listener service with "from", the raw "message" and each top-level field of a JSON message
     * as a String extra.
     */
    private void deliver(QBEvent event) {
        events.add(event);
        for (Integer user : event.getUserIds()) {
            if (!subscriptionsOf(user).isEmpty() && context != null) {
                startListener(context, event.getMessage());
            }
        }
    }

    private static void startListener(final Context context, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                if (services.isEmpty()) {
                    return;
                }
                ServiceInfo service = services.get(0).serviceInfo;
                intent.setClassName(service.packageName, service.name);
                for (Map.Entry<String, JsonElement> field : jsonObject(message).entrySet()) {
                    JsonElement value = field.getValue();
                    intent.putExtra(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                intent.putExtra("from", "quickblox");
                intent.putExtra("message", message);
                context.startService(intent);
            }
        });
    }

    private static JsonObject jsonObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            return new JsonObject();
        }
    }

    // Queries: the rules use "eq", "[gt]" and "[in]" on the fields updated_at (ms), type (code) and
    // name of dialogs, date_sent (seconds) of messages and the fields of custom objects.

    private static <T> ArrayList<T> query(List<T> items, QBRequestGetBuilder builder) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (matches(item, builder.getRules())) {
                result.add(item);
            }
        }
        final String sortField = builder.getSortField();
        if (sortField != null) {
            Comparator<T> order = new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    return compareValues(field(a, sortField), field(b, sortField));
                }
            };
            if (builder.isSortDesc()) {
                Collections.reverse(result);
                order = Collections.reverseOrder(order);
            }
            Collections.sort(result, order);
        }
        int limit = builder.getLimit();
        return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static boolean matches(Object item, List<Object[]> rules) {
        for (Object[] rule : rules) {
            Object value = field(item, (String) rule[0]);
            boolean match = false;
            if ("[in]".equals(rule[1])) {
                for (String option : String.valueOf(rule[2]).split(",")) {
                    match |= compareValues(value, option) == 0;
                }
            } else if ("[gt]".equals(rule[1])) {
                match = compareValues(value, rule[2]) > 0;
            } else {
                match = compareValues(value, rule[2]) == 0;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static Object field(Object item, String name) {
        if (item instanceof Dialog) {
            QBDialog dialog = ((Dialog) item).data;
            switch (name) {
                case "updated_at":
                    return dialog.getUpdatedAt().getTime();
                case "type":
                    return dialog.getType().getCode();
                default:
                    return dialog.getName();
            }
        }
        if (item instanceof QBChatMessage) {
            return ((QBChatMessage) item).getDateSent();
        }
        return ((QBCustomObject) item).getFields().get(name);
    }

    /**
     * Compares as numbers when both values read as numbers, else as strings, so a long matches
     * the same number stored as a String or an Integer.
     */
    private static int compareValues(Object a, Object b) {
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private String newId() {
        return String.format("%024x", ++sequence);
    }

    private static Seed readSeed() {
        InputStream in = QBBackend.class.getResourceAsStream("/quickblox.json");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create()
                    .fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
