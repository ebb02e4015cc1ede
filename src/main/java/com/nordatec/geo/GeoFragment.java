/*
 * Gets one location fix for the device, stores it as the signed-in user's QuickBlox location,
 * centers the map there, and shows other users' last locations nearby as markers and as an
 * overlaid list. Camera moves are debounced through a main-looper Handler before nearby users are
 * queried again. Tapping a marker toggles a sliding detail panel with nickname, clan emblem,
 * online status and a quick-message box. lastClickedMarker is the state shared by marker icons,
 * the panel, the send button and the clan broadcast. onActivityCreated must run first, since it
 * creates the icons, handler, adapter and panel that later callbacks use.
 */
package com.nordatec.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.QBLocations;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.location.request.SortField;
import com.quickblox.location.request.SortOrder;
import com.quickblox.users.model.QBUser;
import com.nordatec.IBackListener;
import com.nordatec.ISuccess;
import com.nordatec.MainActivity;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoFragment extends SupportMapFragment implements IBackListener {

	/**
	 * Backs the list overlay; its items are replaced by each nearby query, with the signed-in
	 * user's own entry removed.
	 */
	private AbstractListAdapter<QBLocation> locationsAdapter;
	/**
	 * Black marks ordinary markers and orange the one whose panel is open. Both stay null until
	 * onActivityCreated, which is why hideDetailView checks iconBlack.
	 */
	private BitmapDescriptor iconBlack,iconOrange;
	/**
	 * Created once and reused by every getLocation call; it is dismissed when the map is ready
	 * after the first fix.
	 */
	private ProgressDialog mDialog;
	/**
	 * Full-size container around the popup; a tap on it outside the popup closes the panel.
	 */
	private View mDetailView;
	/**
	 * One reusable runnable for the debounced query; each camera change overwrites its target
	 * before reposting it.
	 */
	private LocationRunnable mUpdateMap;
	/**
	 * Marker whose panel is open: its title holds the user's login and its snippet the QuickBlox
	 * user id. getUsersNear clears the map and rebinds this field to the redrawn marker, so it
	 * keeps pointing at a live marker.
	 */
	private Marker lastClickedMarker;
	private Handler mHandler;
	/**
	 * Kept so onDestroy can stop updates if no fix arrived before the fragment went away.
	 */
	private LocationListener mLocationListener;

	/**
	 * A null argument becomes an empty Bundle, so the fragment always has arguments set.
	 */
	public static GeoFragment newInstance(Bundle args) {
		GeoFragment geoFragment = new GeoFragment();
		if(args == null) {
			args = new Bundle();
		} 
		geoFragment.setArguments(args);
		return geoFragment;	 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		final Activity ctx = getActivity();

		// Returning here leaves the icons, handler, adapter and panel unset.
		if(view == null || ctx == null) {
			return; 
		}

		iconBlack = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_black);
		iconOrange = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_orange);

		// Bound to the main looper, so the debounced query starts on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());

		// Inflate new view
		ctx.getLayoutInflater().inflate(R.layout.view_map_list, (ViewGroup)view);
		// Both layouts are inflated into the map fragment's own root view, so the list and panel
		// overlay the map.
		final ListView list = (ListView)view.findViewById(R.id.mapList);

		// A row's login is parsed to a long to find the cached profile. Name and emblem are set
		// only when the profile, and then its clan, are cached. A CLANS_UPDATED broadcast later
		// calls notifyDataSetChanged to redraw the rows.
		locationsAdapter = new AbstractListAdapter<QBLocation>(ctx, R.layout.view_friend) {

			@Override
			protected void initView(View convertView, QBLocation item, int position) {
				String login = item.getUser().getLogin();
				TextView userName = (TextView) convertView.findViewById(R.id.userName);
				WGProfile profile = WGProfileManager.get().getProfile(ConvertUtils.parseLong(login));
				if(profile != null) {
					userName.setText(profile.getNickname());
					Clan clan = ClansManager.get().getClan(profile.getClanId());
					if(clan != null) {
						ViewUtils.setImage(convertView, R.id.thumbnail, clan.getEmblemUrl());
					}
				}
			}

		};  

		list.setAdapter(locationsAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				QBLocation item = (QBLocation)parent.getAdapter().getItem(position);
				openProfile(item, view);
			} 
		});

		// Inflated after the list, so as the later child it draws above both the map and the list.
		ctx.getLayoutInflater().inflate(R.layout.view_map_detail, (ViewGroup)view);

		mDetailView = view.findViewById(R.id.container);
		mDetailView.setVisibility(View.GONE);  

		// Consume taps inside the popup so they don't close it
		mDetailView.findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
			}
		});

		// Needs mDetailView, so it must follow the lookup above.
		initSendMessageListener();

		mDetailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				hideDetailView();
			}
		});

		// Starts the fix, upload and query flow, or shows the GPS alert when GPS is off.
		processInitialLocation(ctx);

		// Unregistered in onDestroy; the receiver reacts only to CLANS_UPDATED.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(mDBUpdateReciever, GreenDaoHelper.getNotificationsIntentFilter());
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsImpl.get().logUseMap();
	}

	/**
	 * Called from onActivityCreated and again from onActivityResult, so each pass re-centers the
	 * map and re-installs both map listeners. The save, the map setup and the first nearby query
	 * all start from the same fix and run independently.
	 */
	private void processInitialLocation(final Activity ctx) {
		getLocation(ctx, new ISuccess<Location>() {
			@Override
			public void onSuccess(Location result) {
				saveLocationToQuickblox(result);
				final LatLng position = new LatLng(result.getLatitude(), result.getLongitude());
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Center the map on the current position and set up map listeners
						getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(final GoogleMap googleMap) {

								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}

								// Zoom level 12 is also used when a marker is tapped.
								googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
								googleMap.setMyLocationEnabled(true);
								Log.d("LOCATION", "my position: " + position.toString());
								UiSettings uiSettings = googleMap.getUiSettings();
								uiSettings.setScrollGesturesEnabled(true);
								// Every camera change, whether from the user or from moveCamera,
								// schedules a debounced query around the new center.
								googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

									@Override
									public void onCameraChange(CameraPosition cameraPosition) {
										updateMap(cameraPosition.target); 
									} 
								}); 
								googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() { 
									@Override
									public boolean onMarkerClick(Marker marker) {

										// Title and snippet were set in getUsersNear to the login
										// and the QuickBlox id.
										String wgId = marker.getTitle();
										String qbId = marker.getSnippet();

										View container = getView().findViewById(R.id.container);
										int visibility = container.getVisibility();
										// With the panel open, tapping any marker closes it and
										// leaves both markers black. Example: panel open for A,
										// tap B: hideDetailView blackens A and nulls
										// lastClickedMarker, then B is set black. The panel is
										// still refilled below with B's data while hidden.
										if (visibility == View.VISIBLE) { 
											hideDetailView();
											marker.setIcon(iconBlack);
										} else {
											// This camera move fires the change listener, so a
											// query follows 800 ms later and redraws the markers
											// with this one kept orange.
											googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12));
											showDetailView();
											marker.setIcon(iconOrange); 
											lastClickedMarker = marker; 
										}
										updateDetailView(wgId, qbId, container);
										// Returning true consumes the tap, so the map's default
										// info window and re-centering do not run.
										return true;
									}
								}); 
							} 
						});
					} 
				});
				getUsersNear(ctx, position);
			}
		});
	}

	/**
	 * Each call cancels the pending run and reposts it, so only the last change in a burst
	 * triggers a query. Example: changes at 0, 300 and 500 ms give one query at 1300 ms, using the
	 * 500 ms target.
	 */
	private void updateMap(LatLng target) {
		if(mUpdateMap == null) {
			mUpdateMap = new LocationRunnable();
		}
		mHandler.removeCallbacks(mUpdateMap);
		mUpdateMap.target = target;
		mHandler.postDelayed(mUpdateMap, 800);
	}

	class LocationRunnable implements Runnable {

		LatLng target;

		@Override
		public void run() {
			// After the fragment detaches there is no activity, and the query is skipped.
			FragmentActivity activity = getActivity();
			if(activity != null) {
				getUsersNear(activity, target);
			} 
		}
	} 

	/**
	 * A list_to_map menu is offered while the list is visible, and map_to_list otherwise.
	 */
	public int getMenuId() {
		ListView list = (ListView)getView().findViewById(R.id.mapList);
		return (list.getVisibility() == View.VISIBLE)? R.menu.list_to_map : R.menu.map_to_list;
	}

	private void initSendMessageListener() {
		mDetailView.findViewById(R.id.sendQuickMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				FragmentActivity activity = getActivity();
				if(activity != null) {
					EditText messageBox = (EditText)mDetailView.findViewById(R.id.editText);
					String msg = StringUtils.getTrimmedText(messageBox);
					// An empty trimmed message only shows a toast; the panel stays open with its
					// text.
					if(StringUtils.isEmpty(msg)) {
						Toast.makeText(v.getContext(), R.string.no_message_entered, Toast.LENGTH_SHORT).show(); 
					} else {
						// Title and snippet must be read before hideDetailView, which nulls
						// lastClickedMarker. Input is cleared and the panel closed even when no
						// marker is selected.
						if(lastClickedMarker != null) {
							long wgId = ConvertUtils.parseLong(lastClickedMarker.getTitle());
							Intent intent = new Intent(activity, PrivateChatActivity.class);
							intent.putExtra("detail:id", wgId);
							intent.putExtra("detail:qbid", ConvertUtils.parseInt(lastClickedMarker.getSnippet()));
							intent.putExtra("message_toSend", msg); 
							ActivityCompat.startActivity(activity, intent, null); 
						}
						// Clean input
						messageBox.setText("");
						messageBox.clearFocus();
						hideDetailView(); 
					}
				} 
			} 
		});
	} 

	/**
	 * The status icon defaults to away and turns online only when UserStatusManager reports the
	 * parsed QuickBlox id online. Name and emblem are updated only when cached, otherwise the
	 * previous text stays.
	 */
	private void updateDetailView(final String wgId, final String qbId, View container) {
		TextView userName = (TextView) container.findViewById(R.id.userName);

		int icStatus = R.drawable.ic_away;
		int parsedQbId = ConvertUtils.parseInt(qbId);
		boolean status = UserStatusManager.getInstance().isOnline(parsedQbId);
		if(status) {
			icStatus = R.drawable.ic_online; 
		}

		// Set online status
		userName.setCompoundDrawablesWithIntrinsicBounds(icStatus, 0, 0, 0);

		WGProfile profile = WGProfileManager.get().getProfile(wgId);
		if(profile != null) {
			userName.setText(profile.getNickname());
			Clan clan = ClansManager.get().getClan(profile.getClanId());
			if(clan != null) {
				ViewUtils.setImage(container, R.id.thumbnail, clan.getEmblemUrl());
			}
		}
	} 

	/**
	 * Requests each user's last location within radius 10 of the center, sorted by distance
	 * ascending. Results are drawn only after hopping to the UI thread and waiting for the map.
	 */
	private void getUsersNear(final Activity ctx, final LatLng center) {
		QBLocationRequestBuilder qbLocationRequestBuilder = new QBLocationRequestBuilder();
		qbLocationRequestBuilder.setLastOnly();
		qbLocationRequestBuilder.setSort(SortField.DISTANCE);
		qbLocationRequestBuilder.setSort(SortOrder.ASCENDING);
		qbLocationRequestBuilder.setRadius(center.latitude, center.longitude, 10);

		QBLocations.getLocations(qbLocationRequestBuilder, new QBEntityCallback<ArrayList<QBLocation>>() {
			@Override
			public void onSuccess(final ArrayList<QBLocation> qbLocations, Bundle params) { 
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getMapAsync(new OnMapReadyCallback() { 
							@Override
							public void onMapReady(GoogleMap googleMap) {
								// Clearing removes every marker, which is why lastClickedMarker is
								// rebound below to the newly added one.
								googleMap.clear();
								int signInUserId = WGUserSession.get().getSignInUserId();
								Set<String> ids = new HashSet<>();
								QBLocation userLocation = null;
								List<QBUser> users = new ArrayList<>();
								for (QBLocation qbLocation : qbLocations) {
									// Every user, including the signed-in one, is passed to
									// QBUserManager; only others get markers and ids.
									users.add(qbLocation.getUser());
									if(signInUserId != qbLocation.getUserId()) {
										String login = qbLocation.getUser().getLogin();
										ids.add(login);
										LatLng position = new LatLng(qbLocation.getLatitude(), qbLocation.getLongitude()); 
										BitmapDescriptor icon = iconBlack;
										// The selected user is matched by login, so the orange
										// icon survives the redraw.
										if(lastClickedMarker != null && login.equals(lastClickedMarker.getTitle())) {
											icon = iconOrange; 
										}
										MarkerOptions markerOptions = new MarkerOptions()
											.title(login)
											.icon(icon) 
											.snippet(qbLocation.getUser().getId().toString())
											.position(position);
										Marker marker = googleMap.addMarker(markerOptions); 
										if(lastClickedMarker != null && login.equals(lastClickedMarker.getTitle())) {
											lastClickedMarker = marker; 
										} 
									} else {
										userLocation = qbLocation; 
									} 									 
								}

								QBUserManager.get().addUsers(users);

								// Remove self from the list
								if(userLocation != null) {
									// Removes the self entry found by the loop (the last one, if
									// several matched), so the list shows only others.
									qbLocations.remove(userLocation);
								}
								
								locationsAdapter.setItems(qbLocations);

								// The HashSet drops duplicate logins before the profile request;
								// no callback is passed, so nothing here waits for it.
								RequestManager.get().updateProfilesAsync(ids, null);
							}
						});
					}
				}); 
			}

			@Override
			public void onError(QBResponseException errors) { 
				// On error the map and list are emptied, so stale users are not shown. Like the
				// success path, this runs on the UI thread.
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getMapAsync(new OnMapReadyCallback() { 
							@Override
							public void onMapReady(GoogleMap googleMap) {
								googleMap.clear();
							} 
						});

						locationsAdapter.setItems(null);
					}
				});
			}
		}); 
	}

	/**
	 * Reads the signed-in user's last stored location and moves it to the new fix. A new record is
	 * created only when there is none (an empty answer or the 404 "not found" reply). Any other
	 * error leaves the server untouched.
	 */
	private void saveLocationToQuickblox(final Location result) {
		QBLocationRequestBuilder qbLocationRequestBuilder = new QBLocationRequestBuilder();
		qbLocationRequestBuilder.setLastOnly();
		qbLocationRequestBuilder.setUserId(WGUserSession.get().getSignInUserId());

		QBLocations.getLocations(qbLocationRequestBuilder, new QBEntityCallback<ArrayList<QBLocation>>() {
			@Override
			public void onSuccess(ArrayList<QBLocation> qbLocations, Bundle params) {
				// Reusing the existing record keeps its id, so updateLocation changes it in place
				// instead of adding another.
				QBLocation qbLocation = qbLocations.isEmpty() ? new QBLocation() : qbLocations.get(0);
				qbLocation.setLatitude(result.getLatitude());
				qbLocation.setLongitude(result.getLongitude());
				QBEntityCallback<QBLocation> saved = new QBEntityCallback<QBLocation>() {
					@Override
					public void onSuccess(QBLocation qbLocation, Bundle params) {
						Log.d("LOCATION_UPDATE", qbLocation.getUserId() + " " + qbLocation.getId());
					}
					@Override
					public void onError(QBResponseException errors) {
						// Only the first error is logged.
						Log.d("LOCATION_UPDATE", "Error: " + errors.getErrors().get(0));
					}
				};
				if (qbLocations.isEmpty()) {
					QBLocations.createLocation(qbLocation, saved);
				} else {
					QBLocations.updateLocation(qbLocation, saved);
				}
			}
			@Override
			public void onError(QBResponseException errors) {
				// A 404 needs this exact message text to count as "not found"; a 404 with any
				// other message is ignored.
				if (404 == errors.getHttpStatusCode() && "Entity you are looking for was not found.".equals(errors.getMessage())) {
					QBLocation qbLocation = new QBLocation();
					qbLocation.setLatitude(result.getLatitude());
					qbLocation.setLongitude(result.getLongitude());
					QBLocations.createLocation(qbLocation, new QBEntityCallback<QBLocation>() {
						@Override
						public void onSuccess(QBLocation qbLocation, Bundle params) {
							Log.d("LOCATION", qbLocation.getUserId() + " " + qbLocation.getId());
						} 
						@Override
						public void onError(QBResponseException errors) {
							Log.d("LOCATION", "Error: " + errors.getErrors().get(0));
						} 
					}); 
				}
			} 
		});
	}

	/**
	 * Checks only the GPS provider, though getLocation may then prefer the network provider.
	 * Example: GPS off with network location on gives the alert and no request.
	 */
	private boolean hasGPSEnabled(Activity activity) {
		LocationManager manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled( LocationManager.GPS_PROVIDER ); 
	}

	public void getLocation(final Activity activity, final ISuccess<Location> success) {

		// No request is made; after the settings screen returns, onActivityResult restarts the
		// flow.
		if(!hasGPSEnabled(activity)) {
			buildAlertMessageNoGps();
			return;
		} 

		// Built with the first activity passed and reused afterwards.
		if(mDialog == null) {
			mDialog = new ProgressDialog(activity);
		}

		if (!mDialog.isShowing()) {
			mDialog.setMessage("Get your geolocation");
			// Cancelling only hides the dialog; the location request stays active.
			mDialog.setCancelable(true);
			mDialog.show();
		}

		final LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// One-shot listener: the first fix is delivered and the listener unregisters itself. It
		// replaces any earlier one in the field.
		mLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onLocationChanged(Location location) {
				if(success != null) {
					success.onSuccess(location);
				}
				locationManager.removeUpdates(this);
			}
		};

		// Priority is network, then GPS, then passive. Example: both enabled picks network.
		String provider = LocationManager.PASSIVE_PROVIDER;
		List<String> providers = locationManager.getProviders(true);

		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		}

		// Without a Looper argument, updates arrive on the calling thread's looper, here the main
		// thread. Zero time and distance mean the first available update fires.
		locationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
	}

	private void buildAlertMessageNoGps() { 
		final FragmentActivity activity = getActivity();
		if(activity != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.no_gps_enabled);
			// Not cancelable: Yes opens location settings through the activity with MainActivity's
			// request code, and No just closes.
			builder.setMessage(R.string.no_gps_msg).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MainActivity.REQUEST_LOCATION_SETTINGS);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Any request and result code restarts the location flow.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentActivity activity = getActivity();
		if(activity != null) {
			processInitialLocation(activity);
		} 
	} 
 
	/**
	 * Cancels a pending debounced query and a pending location request so neither can run against
	 * a destroyed fragment. The receiver unregistered here is the one registered in
	 * onActivityCreated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		} 
		// mUpdateMap exists only after the first camera change, hence the null check.
		if (mHandler != null && mUpdateMap != null) {
			mHandler.removeCallbacks(mUpdateMap);
		} 
		FragmentActivity activity = getActivity();	 
		if(activity != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDBUpdateReciever);
			if (mLocationListener != null) {
				((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
			}
		} 
	} 

	public int getTitle() {
		return R.string.friends_near_title;
	}

	/**
	 * Returns true when handled: it closes the panel first; otherwise, if the list is showing, it
	 * switches back to the map and rebuilds the menu. It returns false when the map alone is
	 * showing or there is no view.
	 */
	@Override
	public boolean onBackPressed() {

		boolean backPressed = true;

		if(mDetailView != null && mDetailView.getVisibility() == View.VISIBLE) { 
			hideDetailView();
		} else {
			View view = getView();
			if(view == null) {
				backPressed = false;
			} else {
				ListView list = (ListView)view.findViewById(R.id.mapList);
				if(list.getVisibility() == View.VISIBLE) {
					switchMapList();
					FragmentActivity activity = getActivity();
					if(activity != null) {
						activity.invalidateOptionsMenu();
					}
				} else {
					backPressed = false;
				}
			}
		}

		return backPressed;
	}  

	private void hideDetailView() {
		
		// The GONE check keeps repeated calls from replaying the animation or resetting markers
		// twice.
		if (mDetailView.getVisibility() != View.GONE) {

			if(lastClickedMarker != null && iconBlack != null) {
				lastClickedMarker.setIcon(iconBlack);
				lastClickedMarker = null; 
			}

			final FragmentActivity activity = getActivity();
			if (mDetailView != null && activity != null) {
				Animation slideOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_up);
				mDetailView.startAnimation(slideOut);
				// The view is set GONE right after the slide-out starts.
				mDetailView.setVisibility(View.GONE);
			}
		}
	}

	private void showDetailView() {
		final FragmentActivity activity = getActivity();
		if (mDetailView != null && activity != null) {
			Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);
			// Made visible before the slide-in starts, so the animation runs on a shown view.
			mDetailView.setVisibility(View.VISIBLE);
			mDetailView.startAnimation(slideIn);
		}
	}

	public void switchMapList() {
		// Closes the panel before toggling the list, so it never overlays the list.
		hideDetailView();
		ListView list = (ListView)getView().findViewById(R.id.mapList);
		int visibility = list.getVisibility();
		visibility = (visibility == View.VISIBLE) ? View.GONE : View.VISIBLE;
		list.setVisibility(visibility);
	}

	private void openProfile(QBLocation qbLocation, View view) {
		FragmentActivity activity = getActivity();
		Intent intent = new Intent(activity, ProfileActivity.class); 
		// The login parsed as a long is the profile id. Thumbnail and name get shared-element
		// transition names for the scene transition.
		intent.putExtra("detail:id", ConvertUtils.parseLong(qbLocation.getUser().getLogin()));
		ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
		new Pair<View, String>(view.findViewById(R.id.thumbnail), "detail:header:image"), 
		new Pair<View, String>(view.findViewById(R.id.userName), "detail:header:title")
		); 
		ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
	}

	/**
	 * Created with the fragment, so one instance is both registered and unregistered. Only
	 * CLANS_UPDATED redraws the rows and refreshes the panel for the selected marker, so newly
	 * loaded emblems appear.
	 */
	final BroadcastReceiver mDBUpdateReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("CLANS_UPDATED")) {
				if(locationsAdapter != null) {
					locationsAdapter.notifyDataSetChanged();
					View view = getView();
					if(lastClickedMarker != null && view != null) {
						updateDetailView(lastClickedMarker.getTitle(), lastClickedMarker.getSnippet(), mDetailView);
					}
				} 
			} 
		} 
	}; 
}
