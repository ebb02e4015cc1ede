package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google Play services' InstanceID: hands out a stable made-up device token.
 */
public class InstanceID {

    private final String packageName;

    private InstanceID(Context context) {
        packageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Built locally from package and sender; scope and extras are ignored, and there is no network
     * call.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return "device-token-" + packageName + "-" + authorizedEntity;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
    }
}
