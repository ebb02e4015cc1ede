package com.nordatec.quickblox;

import android.text.TextUtils;

import com.quickblox.core.exception.BaseServiceException;
import com.quickblox.core.server.BaseService;

import java.util.Date;

public class QbAuthUtils {

    /**
     * True when the QuickBlox REST session has a token that has not expired yet. Never throws.
     */
    public static boolean isSessionActive() {
        try {
            BaseService service = BaseService.getBaseService();
            if (service == null || TextUtils.isEmpty(service.getToken())) {
                return false;
            }
            Date expiration = service.getTokenExpirationDate();
            return expiration != null && expiration.getTime() > System.currentTimeMillis();
        } catch (BaseServiceException e) {
            return false;
        }
    }
}
