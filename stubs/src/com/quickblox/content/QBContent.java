package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend), which
 * keeps the file contents in memory.
 */
public class QBContent {
    public static void createFile(QBFile file, QBEntityCallback<QBFile> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createFile(file));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    /**
     * Uploads the content in one step, so progress is reported once, as 100.
     */
    public static void updateFileTask(File file, int fileId, String tags, QBEntityCallback<QBFile> callback, QBProgressCallback progress) {
        try {
            QBFile result = QBBackend.get().uploadFile(fileId, Files.readAllBytes(file.toPath()));
            progress.onProgressUpdate(100);
            QBBackend.reply(callback, result);
        } catch (IOException e) {
            QBBackend.fail(callback, new QBResponseException(e.toString()));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void downloadFileById(int fileId, QBEntityCallback<InputStream> callback, QBProgressCallback progress) {
        try {
            QBBackend.reply(callback, QBBackend.get().downloadFile(fileId));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }
}
