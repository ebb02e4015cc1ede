/*
 * Builds request URLs as strings for a game web API and for one external stream service. Each API
 * URL is made of the base host, the current session region's code, an API section path and an
 * endpoint. After these come application_id, taken from the region's key, and then any extra query
 * parameters joined with "&". Region, account id and token are read from WGUserSession on every
 * call, so a session must exist first. System properties can override both base hosts.
 */
package com.nordatec.api;

import android.support.annotation.NonNull;

import com.nordatec.model.Regions;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.WGUserSession;

import java.net.URLEncoder;

public class Api {

  /**
   * The default ends with a dot, so the region code appended in getUrl completes the host name.
   */
  private static final String BASE_URL = System.getProperty("wot.api.url", "https://api.worldoftanks.");
  private static final String REDIRECT_URL = "/blank/";
  private static final String APP_ID = "YOUR_APP_ID";
  private static final String WOT = "/wot/";
  private static final String WGN = "/wgn/";
  private static final String AUTH_LOGIN = "auth/login/";
  private static final String AUTH_OUT = "auth/logout/";
  private static final String ACCOUNT_INFO = "account/info/";
  private static final String SEARCH = "account/list/";
  private static final String CLAN_INFO = "clans/info/";
  /**
   * Pattern whose single %s is filled with the user name in getStreamUrl; it asks for JSON and
   * caps results at 250.
   */
  private static final String STREAM_DETAILS = System.getProperty("meople.url", "https://meople.info/") + "stream/%s/?type=json&limit=250";
  private static final String AUTH_PARAMS = "redirect_uri=%s&display=popup";

  public static String getAuthUrl() {
    // The redirect URL is URL-encoded before it goes into redirect_uri, so its own slashes and
    // colon stay inside that one parameter.
    return getUrl(WOT, AUTH_LOGIN, String.format(AUTH_PARAMS, buildRedirectUrl()));
  }

  @NonNull
  private static String buildRedirectUrl() {
    return URLEncoder.encode(getRedirectUrl());
  }

  public static String getLogoutUrl() {
    return getUrl(WOT, AUTH_OUT, "");
  }

  public static String getRedirectUrl() {
    return BASE_URL + WGUserSession.get().getRegion().code() + REDIRECT_URL;
  }

  public static String getPersonalProfileUrl() {
    // Adds the access token through getTokenUrl and asks for the extra private contacts field of
    // the signed-in account.
    return getTokenUrl(WOT, ACCOUNT_INFO, "extra=private.grouped_contacts&account_id=" + WGUserSession.get().getAccountId());
  }

  public static String getProfileUrl(String accountId) {
    return getUrl(WOT, ACCOUNT_INFO, "account_id=" + accountId);
  }

  public static String getSearchUrl(String param) {
    // The search text is encoded because it is free user input placed straight into the query.
    return getUrl(WOT, SEARCH, "search=" + URLEncoder.encode(param));
  }

  public static String getClanUrl(String clanId) {
    return getUrl(WGN, CLAN_INFO, "clan_id=" + clanId);
  }

  public static String getStreamUrl(String user) {
    return String.format(STREAM_DETAILS, user);
  }

  private static String getUrl(String urlVersion, String source, String params) {
    // A non-empty parameter string gets a leading "&" so it follows application_id; for example, a
    // clan id of 5 yields BASE_URL + code + "/wgn/clans/info/?application_id=" + key +
    // "&clan_id=5".
    String extraParams = !StringUtils.isEmpty(params) ? "&" + params : params;
    Regions currentRegion = WGUserSession.get().getRegion();
    return BASE_URL + currentRegion.code() + urlVersion + source + "?application_id=" + currentRegion.getKey() + extraParams;
  }

  private static String getTokenUrl(String urlVersion, String source, String params) {
    String extraParams = !StringUtils.isEmpty(params) ? "&" + params : params;
    // The session token is put in front of the caller's parameters, and the combined string goes
    // through getUrl's own "&" prefixing.
    return getUrl(urlVersion, source, "&access_token=" + WGUserSession.get().getToken() + extraParams);
  }
}
