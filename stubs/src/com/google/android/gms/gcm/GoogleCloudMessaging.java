package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging: the token scope constant.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
