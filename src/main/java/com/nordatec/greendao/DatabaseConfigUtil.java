/*
 * Standalone generator entry point: main builds a greenDAO schema of seven entities at version 6,
 * and DaoGenerator writes entity and DAO sources for package com.nordatec.greendao.model under
 * src/main/java, relative to the directory it is run from. Each add method declares one entity's
 * columns. Property order becomes column order, ordinal and bind position in the generated DAO.
 * Rerunning it rewrites that package, so table changes belong here.
 */
package com.nordatec.greendao;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

public class DatabaseConfigUtil {
    public static void main(String args[]) throws Exception {
        // The 6 here becomes DaoMaster.SCHEMA_VERSION. Raising it when an entity changes is what
        // makes existing installs run DevOpenHelper.onUpgrade, which drops and recreates every
        // table.
        Schema schema = new Schema(6, "com.nordatec.greendao.model");
        addTimeline(schema);
        addClan(schema);
        addWgProfile(schema);
        addQbWgUser(schema);
        addWgQbUser(schema);
        addQbMsg(schema);
        addCachedDialog(schema);
        new DaoGenerator().generateAll(schema, "src/main/java");
    }

    private static void addTimeline(Schema schema) {
        Entity note = schema.addEntity("Timeline");
        // autoincrement adds the SQLite AUTOINCREMENT keyword, so ids of deleted rows are not
        // handed out again.
        note.addIdProperty().autoincrement();
        note.addLongProperty("timestamp");
        note.addStringProperty("type");
        note.addStringProperty("source");
        note.addStringProperty("thumbnail");
        note.addStringProperty("contentUrl");
        note.addStringProperty("title");
        note.addStringProperty("desc");
        note.addStringProperty("formattedDate");
    }

    private static void addClan(Schema schema) {
        Entity pm = schema.addEntity("Clan");
        // Without autoincrement the id is a plain INTEGER PRIMARY KEY: callers may supply their
        // own value, and a null id gets a rowid from SQLite, as WGProfileDao shows.
        pm.addIdProperty();
        pm.addLongProperty("leaderId");
        pm.addStringProperty("color");
        pm.addStringProperty("tag");
        pm.addStringProperty("leaderName");
        pm.addStringProperty("name");
        pm.addStringProperty("motto");
        pm.addStringProperty("emblemUrl");
    }

    private static void addWgProfile(Schema schema) {
        Entity pm = schema.addEntity("WGProfile");
        pm.addIdProperty();
        pm.addLongProperty("clanId");
        pm.addIntProperty("qbId").index();
        pm.addStringProperty("nickname");
    }

    private static void addQbWgUser(Schema schema) {
        Entity pm = schema.addEntity("QbWgUser");
        pm.addIdProperty();
        pm.addLongProperty("wgId").index();
    }

    private static void addWgQbUser(Schema schema) {
        Entity pm = schema.addEntity("WgQbUser");
        pm.addIdProperty();
        pm.addIntProperty("qbId").index();
    }

    private static void addQbMsg(Schema schema) {
        Entity pm = schema.addEntity("QbMsg");
        pm.addIdProperty().autoincrement();
        // unique() together with index() yields a unique index on MSG_ID, so inserting a second
        // row with the same msgId fails on the constraint.
        pm.addStringProperty("msgId").unique().index();
        pm.addLongProperty("dateSent");
        pm.addIntProperty("senderId");
        pm.addIntProperty("recipientId");
        pm.addStringProperty("attachmentId");
        pm.addStringProperty("attachmentType");
        pm.addStringProperty("attachmentUrl");
        pm.addStringProperty("dialogId");
        pm.addStringProperty("body");
        pm.addStringProperty("type");
        pm.addIntProperty("status");
    }

    private static void addCachedDialog(Schema schema) {
        Entity pm = schema.addEntity("CachedDialog");
        pm.addIdProperty().autoincrement();
        pm.addStringProperty("dialogId").unique().index();
        pm.addStringProperty("roomJid");
        pm.addStringProperty("name");
        pm.addIntProperty("type");
        pm.addIntProperty("unreadCount");
        pm.addIntProperty("ownerId");
        pm.addStringProperty("lastMessage");
        pm.addIntProperty("lastMessageUserId");
        pm.addLongProperty("lastMessageDateSent");
        pm.addLongProperty("createdAt");
        pm.addLongProperty("updatedAt");
        pm.addStringProperty("occupants");
    }
}
