package com.nordatec;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quickblox.core.QBSettings;
import com.nordatec.helper.ContextHolder;
import com.nordatec.quickblox.ChatService;

/**
 * Gives ContextHolder the application context before any screen touches preferences, the database
 * or the singletons, then sets up image loading and QuickBlox.
 */
public class ChatApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new ContextHolder(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        QBSettings.getInstance().init(this, "YOUR_QB_APP_ID", "YOUR_QB_AUTH_KEY", "YOUR_QB_AUTH_SECRET");
        QBSettings.getInstance().setAccountKey("YOUR_QB_ACCOUNT_KEY");
        ChatService.initIfNeed(this);
    }
}
