/*
 * Tests the map tab: showing nearby players as markers and list rows, saving the device location,
 * asking to turn on GPS, and refreshing the popup when clan data changes. The device location is
 * simulated through the shadow LocationManager. openMap must run before any fix, because it grants
 * the permission and sets which providers are on before the main screen launches.
 */
package com.nordatec.geo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.wg.WGUserSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeoFragmentTest extends AppTest {

    private static ShadowLocationManager device() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A GPS fix is fed to the listeners, and idle() lets the app react to it.
     */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        device().simulateLocation(location);
        idle();
    }

    /**
     * Turning off the network provider means only the gps flag decides whether location is
     * available. Tab index 3 holds GeoFragment in R.id.container.
     */
    private static GeoFragment openMap(boolean gps) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        MainActivity activity = launchSignedIn();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        return (GeoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static GoogleMap mapOf(GeoFragment fragment) throws Exception {
        // The one-element array lets the callback hand the map out. The wait lasts until at least
        // one marker has been placed.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && !map[0].getMarkers().isEmpty();
            }
        });
        return map[0];
    }

    private static List<QBLocation> storedOfMe() {
        QBLocationRequestBuilder builder = new QBLocationRequestBuilder();
        builder.setUserId(WGUserSession.get().getSignInUserId());
        try {
            return QBBackend.get().getLocations(builder);
        } catch (QBResponseException notFound) {
            return new ArrayList<>();
        }
    }

    private static int icon(TextView view) {
        // Index 0 of getCompoundDrawables is the start-side icon of the TextView.
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void nearbyPlayersShowAndAQuickMessageOpensTheChat() throws Exception {
        GeoFragment fragment = openMap(true);
        fix(55.772, 37.602);
        GoogleMap map = mapOf(fragment);
        idle();
        // The fix is saved once for the signed-in user, and two other players appear as markers,
        // 1007 and then 1002. The list shows the same two, and its first row's login is "1007".
        assertEquals(1, storedOfMe().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals("1007", map.getMarkers().get(0).getTitle());
        assertEquals("1002", map.getMarkers().get(1).getTitle());
        View view = fragment.getView();
        ListView list = (ListView) view.findViewById(R.id.mapList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1007", ((QBLocation) list.getAdapter().getItem(0)).getUser().getLogin());

        // QB user 16 is the player behind the first marker, Night_Hawk, so setting 16 online
        // should give the popup the online icon.
        UserStatusManager.getInstance().setStatus(16, "online");
        map.clickMarker(map.getMarkers().get(0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.container).getVisibility());
        TextView name = (TextView) view.findViewById(R.id.userName);
        assertEquals("Night_Hawk", name.getText().toString());
        assertEquals(R.drawable.ic_online, icon(name));
        // startsWith allows anything after the emblem URL of clan 501.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) view.findViewById(R.id.thumbnail))
                .startsWith("https://example.invalid/emblems/501_256.png"));
        // Sending an empty message only shows a toast, and no chat is started.
        view.findViewById(R.id.sendQuickMessage).performClick();
        assertEquals(fragment.getString(R.string.no_message_entered), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.editText)).setText("Hi there");
        view.findViewById(R.id.sendQuickMessage).performClick();
        // The chat intent targets QB user 16. Once it starts, the wait looks through all of user
        // 16's dialogs for "Hi there".
        Intent chat = nextStarted(PrivateChatActivity.class);
        assertEquals(16, chat.getIntExtra("detail:qbid", 0));
        start(PrivateChatActivity.class, chat);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (QBDialog dialog : QBBackend.get().actAs(16).getDialogs()) {
                    for (QBChatMessage message : QBBackend.get().actAs(16).getMessages(dialog.getDialogId())) {
                        if ("Hi there".equals(message.getBody())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        MainActivity activity = (MainActivity) fragment.getActivity();
        // Switching to the list changes the fragment's menu to list_to_map.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_map_list));
        assertEquals(R.menu.list_to_map, fragment.getMenuId());
        idle();
        String login = ((QBLocation) list.getAdapter().getItem(0)).getUser().getLogin();
        // Clicking a row opens the profile whose id is that row's login, read as a number.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Long.parseLong(login), nextStarted(ProfileActivity.class).getLongExtra("detail:id", 0));
    }

    @Test
    public void theLocationIsCreatedFirstThenUpdated() throws Exception {
        GeoFragment fragment = openMap(true);
        fix(55.755, 37.615);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedOfMe().size() == 1;
            }
        });
        // A result with request code 10100 arrives before the second fix, and the location must
        // still be updated after it.
        fragment.onActivityResult(10100, Activity.RESULT_OK, null);
        fix(55.765, 37.625);
        // The second fix updates the stored location and does not add another one, so there is
        // still one entry, at latitude 55.765.
        List<QBLocation> stored = storedOfMe();
        assertEquals(1, stored.size());
        assertEquals(55.765, stored.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void gpsOffPromptsAndTheSettingsResultRetriesUntilTheMapCloses() throws Exception {
        GeoFragment fragment = openMap(false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.getString(R.string.no_gps_msg), shadowOf(prompt).getMessage().toString());
        // Accepting the prompt opens the location settings, and no location listener is registered
        // while GPS is off.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MainActivity activity = (MainActivity) fragment.getActivity();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(0, device().getLocationUpdateListeners().size());

        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back from settings, even with RESULT_CANCELED, registers a listener once GPS is
        // on. Leaving the map for tab 0 removes it again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, device().getLocationUpdateListeners().size());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        idle();
        assertEquals(0, device().getLocationUpdateListeners().size());
    }

    @Test
    public void aClanUpdateRefreshesThePopupAndNoListRow() throws Exception {
        GeoFragment fragment = openMap(true);
        fix(55.772, 37.602);
        GoogleMap map = mapOf(fragment);
        // Switching twice goes to the list and back to the map, which leaves the list rows laid
        // out so one can be read.
        fragment.switchMapList();
        idle();
        fragment.switchMapList();
        TextView row = (TextView) ((ListView) fragment.getView().findViewById(R.id.mapList)).getChildAt(0).findViewById(R.id.userName);
        String rowName = row.getText().toString();
        map.clickMarker(map.getMarkers().get(1));
        // The marker's snippet holds the player's QB user id.
        UserStatusManager.getInstance().setStatus(Integer.parseInt(map.getMarkers().get(1).getSnippet()), "online");
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(new Intent("CLANS_UPDATED"));
        idle();
        // After CLANS_UPDATED the list row keeps its text, and the open popup is redrawn with the
        // new online status.
        assertEquals(rowName, row.getText().toString());
        assertEquals(R.drawable.ic_online, icon((TextView) fragment.getView().findViewById(R.id.container).findViewById(R.id.userName)));
    }
}
