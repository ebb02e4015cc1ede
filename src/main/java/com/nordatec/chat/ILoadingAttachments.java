/*
 * Callback reporting whether attachments are loading for a QuickBlox user.
 */
package com.nordatec.chat;

public interface ILoadingAttachments {
    boolean isLoading(Integer qbUserID);
}
