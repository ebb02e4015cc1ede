package com.nordatec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.api.Api;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.common.XActivity;
import com.nordatec.gcm.GooglePlayServicesHelper;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.Profile;
import com.nordatec.model.Regions;
import com.nordatec.model.factory.ProfileFactory;
import com.nordatec.quickblox.ChatService;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGUserSession;

import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sign-in screen: the player picks a region, then signs in on the game's login page or goes on as
 * a guest. The login page redirects to the region's redirect URL with the credentials.
 */
public class PreLoginActivity extends XActivity {
    private final List<Regions> mRegions = Arrays.asList(Regions.values());
    private Regions mRegion;
    private WebView mWebView;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_pre_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRegion = WGUserSession.get().getRegion();
        ListView regions = (ListView) findViewById(R.id.regions);
        regions.setAdapter(new AbstractListAdapter<Regions>(this, R.layout.view_region, mRegions) {
            @Override
            protected void initView(View convertView, Regions item, int position) {
                setImage(convertView, R.id.thumbnail, item.flag());
                setTextView(convertView, R.id.title, getString(item.title()));
            }
        });
        regions.setItemChecked(mRegions.indexOf(mRegion), true);
        regions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mRegion = mRegions.get(position);
            }
        });
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGUserSession.get().setRegion(mRegion);
                openMain();
            }
        });
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(Api.getRedirectUrl())) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
    }

    private void signIn() {
        WGUserSession.get().setRegion(mRegion);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(Api.getAuthUrl());
    }

    @Override
    public void onBackPressed() {
        if (mWebView.getVisibility() == View.VISIBLE) {
            mWebView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void onRedirect(Uri uri) {
        mWebView.setVisibility(View.GONE);
        if (!"ok".equals(uri.getQueryParameter("status"))) {
            showErrorDialog();
            return;
        }
        WGUserSession.get().saveCreds(uri.getQueryParameter("access_token"), uri.getQueryParameter("nickname"),
                ConvertUtils.parseLong(uri.getQueryParameter("account_id")), ConvertUtils.parseLong(uri.getQueryParameter("expires_at")));
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Profile profile = null;
                try {
                    Request request = new Request.Builder().url(Api.getPersonalProfileUrl()).build();
                    String json = new OkHttpClient().newCall(request).execute().body().string();
                    profile = ProfileFactory.parse(GsonHelper.parse(json, BaseModel.class), WGUserSession.get().getAccountId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (profile != null) {
                    WGUserSession.get().setProfile(profile);
                    WGUserSession.get().setCreatedAt(profile.getCreatedAt());
                    RequestManager.get().updateProfileInfo(profile);
                }
                final boolean loaded = profile != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            loginToQuickblox();
                        } else {
                            WGUserSession.get().clearCreds();
                            hideProgress();
                            showErrorDialog();
                        }
                    }
                });
            }
        }).start();
    }

    private void loginToQuickblox() {
        AnalyticsImpl.get().logUserSignIn(mRegion);
        ChatService.registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // As the splash does after its sign-in: pushes when enabled, then the clan chat.
                new GooglePlayServicesHelper().registerForGcmIfEnabled(PreLoginActivity.this);
                ClanChatManager.get().init();
                hideProgress();
                openMain();
            }

            @Override
            public void onError(QBResponseException e) {
                hideProgress();
                showErrorDialog();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
