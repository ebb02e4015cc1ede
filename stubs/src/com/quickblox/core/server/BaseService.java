package com.quickblox.core.server;

import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.BaseServiceException;

import java.util.Date;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * REST session token of this device and its expiry.
 */
public class BaseService {
    private static final BaseService instance = new BaseService();

    public static BaseService getBaseService() throws BaseServiceException {
        return instance;
    }

    public static void createFromExistentToken(String token, Date expirationDate) throws BaseServiceException {
        QBBackend.get().restoreSession(token, expirationDate);
    }

    public String getToken() throws BaseServiceException {
        return QBBackend.get().getToken();
    }

    public Date getTokenExpirationDate() throws BaseServiceException {
        return QBBackend.get().getTokenExpirationDate();
    }
}
