/*
 * Runs the game in one activity: a WebViewFragment shows the game's web page,
 * LeitstellenMapFragment shows a native map, and a second WebViewFragment can open on top as a
 * lightbox. The page reports state through named bridge events handled by mBridgeEvents. These
 * drive the login panels, the objects on the map, sounds, the stored user id and push topic
 * subscriptions. The app answers by running JavaScript in the main page through executeJs, for tab
 * switches, chosen map points and map bounds. On a first start the page fragment is added only
 * when the install referrer callback arrives, while the map fragment is added at once.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.welsatra.leitstellenspiel.v2.Model.AllianceEventSize;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;
import de.welsatra.leitstellenspiel.v2.Model.Vehicle;
import de.welsatra.leitstellenspiel.v2.SDKs.FacebookImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Also serves as the map fragment's callback (point chosen, cancel, object tap, camera stop) and
 * as the layout listener of the logged-in panel, so the map's bottom padding follows that panel's
 * height.
 */
public class Main extends AppCompatActivity implements LeitstellenMapFragment.OnMapActions,ViewTreeObserver.OnGlobalLayoutListener{


	/**
	 * Built only on a first start; its listener ends the connection once a response code arrives.
	 */
	InstallReferrerClient mReferrerClient;

	/**
	 * Gates log() only; logEvent and logTime read the two flags below.
	 */
	private boolean debug = true;
	private boolean debugEvent = false;
	private boolean debugEventTime = false;



	/**
	 * Set by the "alliance_menu" event; when true, the new-object dialog adds the two alliance
	 * entries at indices 2 and 3.
	 */
	private boolean	mShowAllianceMenu = false;
	/**
	 * Set by the first "building_add" event and not reset here; the new-user timer shows the
	 * tooltip only while it is still false.
	 */
	private boolean mUserHasBuildings = false;
	/**
	 * Kept from a "map_move" event after the map jumped there at zoom 4; the next "loggedin"
	 * animates to it at zoom 10 and clears it, so it is used once.
	 */
	private LatLng mMapStartPosition;


	private LinearLayout mLoggedInPanel;
	private LinearLayout mLoggedOutPanel;
	private LinearLayout mLoggedInGroup;
	private LinearLayout mMapControlPanel;

	private TextView mTooltip;
	private FrameLayout mToolTipPanel;

	/**
	 * Overlay whose progress and refresh children are always shown opposite to each other:
	 * progress while loading, refresh after an error.
	 */
	private View mLoadingScreen;
	private View mLoadingScreenProgress;
	private View mLoadingScreenRefresh;

	/**
	 * Main page; stays null until initWebViewFragment runs, which on a first start waits for the
	 * referrer callback. executeJs relies on it being set.
	 */
	private WebViewFragment mWebView;

	/**
	 * Non-null exactly while an overlay is open; openLightbox ignores requests while it is set,
	 * and refresh and back act on it first.
	 */
	private WebViewFragment mLightbox;
	private LeitstellenMapFragment mLeitstellenMap;

	/**
	 * Created on each "loggedin"; onStop removes its pending callbacks so the tip cannot appear
	 * after the activity stops.
	 */
	private Handler mNewUserHandler;

	/**
	 * Holds at most one player; playSound releases the previous one before creating the next, and
	 * onStop releases it too.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Static, so getFacebook() hands other classes the instance made by the latest onCreate.
	 */
	private static FacebookImpl mFacebook;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Utils.DisplayDensity = getResources().getDisplayMetrics().density;

		Toolbar mainToolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(mainToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up_btn);

		// The views are bound before the restore check because both paths need them and the
		// restore path returns early.
		initImageLoader();
		initUI();
		mFacebook = new FacebookImpl();

		// Runs on both paths, before the early return, so the saved feature state is back whether
		// or not the fragments are rebuilt.
		EnabledFeatures.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null) {
			// The fragment manager has brought back the page, the map and any lightbox: they get their listeners again.
			mWebView = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.main_webview_fragment_container);
			if(mWebView != null) {
				mWebView.setBridgeEventListener(mBridgeEvents);
				mWebView.setLoadingAnimation(false);
				mWebView.setWebViewListener(mWebViewListener);
			}
			mLightbox = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.main_lightbox_container);
			if(mLightbox != null)
				mLightbox.setBridgeEventListener(mLightboxBridge);
			mLeitstellenMap = (LeitstellenMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment_container);
			if(mLeitstellenMap != null)
				mLeitstellenMap.setOnMapAction(this);
			// Returning here skips creating the fragments again, which would otherwise be added on
			// top of the restored ones.
			return;
		}

		// On a first start the main page is created from the referrer callback, so the start page
		// URL is built only after the result arrives and, on OK, after it is saved.
		if(Utils.isFirstStart(this)){
			Log.d("FirstStart", "True");
			mReferrerClient = InstallReferrerClient.newBuilder(this).build();
			mReferrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					// Only OK reads and stores the referrer; the other listed codes and any
					// unlisted code go straight on to closing the connection and loading the page.
					switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							ReferrerDetails response = null;
							try {
								response = mReferrerClient.getInstallReferrer();
								Utils.saveInstallReferrer(Main.this, response.getInstallReferrer());
								Log.d("InstallReferrer", response.getInstallReferrer());
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
							break;
						case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
							break;
					}
					// The referrer is read once, so the service is not needed any more.
					mReferrerClient.endConnection();
					initWebViewFragment();
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {

				}
			});
			// Called right after starting the connection rather than from the callback, so the
			// next launch takes the else branch even if no callback arrives.
			Utils.firstStart(this);
		}else {
			Log.d("FirstStart", "false");
			initWebViewFragment();
		}

		// The map fragment is added at once on both fresh-start paths, without waiting for the
		// referrer.
		initMapFragment();

		// Set only on a fresh start; an uncaught exception on any thread then goes to
		// ErrorHandler, which restarts this activity class.
		Thread.setDefaultUncaughtExceptionHandler (new ErrorHandler(this,getClass())) ;
	}

	private void initImageLoader() {
		Utils.initImageLoader(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		EnabledFeatures.onSaveInstanceState(outState);
	}

	public static FacebookImpl getFacebook() {
		return mFacebook;
	}

	@Override
	protected void onResume() {
		// Every resume begins with the map and both login panels hidden; the next "loggedin" or
		// "loggedout" event shows the right panel again.
		hideAll();
		super.onResume();

		// Runs on every resume, so the activity closes whenever Play services become unavailable.
		checkForPlayService();
	}

	/**
	 * Does nothing while the main page has not been created yet; clears the map so objects from
	 * the old page do not stay after the reload.
	 */
	private void reloadMain(){
		if(mWebView != null){
			hideAll();
			if(mLeitstellenMap != null)
				mLeitstellenMap.clearMap();
			mWebView.reloadPage();
		}
	}

	@Override
	protected void onStop() {
		if(mNewUserHandler != null)
			mNewUserHandler.removeCallbacksAndMessages(null);

		releaseMediaPlayer();

		super.onStop();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the lightbox if one is open and the main page otherwise; the home arrow
		// acts like back. Both cases still pass the item to super.
		switch(item.getItemId()){
			case R.id.main_menu_refresh:
				if(mLightbox != null)
					mLightbox.reloadPage();
				else
					reloadMain();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu,menu);

		// Refresh is hidden during point selection; switchMapToMode and switchMapToNormal call
		// invalidateOptionsMenu so this check runs again.
		if(IsMapInSelectMode()){
			menu.findItem(R.id.main_menu_refresh).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}



	private void initUI(){

		mLoadingScreen = findViewById(R.id.main_loading_screen);
		mLoadingScreenProgress = mLoadingScreen.findViewById(R.id.main_loading_screen_progressbar);
		mLoadingScreenRefresh = mLoadingScreen.findViewById(R.id.main_loading_screen_refresh);
		// This button becomes visible only after a load error, through showLoadingScreenError.
		mLoadingScreenRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadMain();
			}
		});

		TextView versionText = mLoadingScreen.findViewById(R.id.main_version_text);
		versionText.setText(getVersion());

		mLoggedOutPanel = findViewById(R.id.main_logged_out_panel);
		RadioGroup loggedOutBtnGroup = mLoggedOutPanel.findViewById(R.id.logged_out_btn_group);
		loggedOutBtnGroup.setOnCheckedChangeListener(onLoggedOutButtonSelect);

		View loginButton = findViewById(R.id.logged_out_btn_login);
		loginButton.setOnClickListener(onLoggedOutButtonClick);
		View signButton = findViewById(R.id.logged_out_btn_signup);
		signButton.setOnClickListener(onLoggedOutButtonClick);

		Utils.styleButtonGroup(loggedOutBtnGroup);

		mLoggedInPanel = findViewById(R.id.main_logged_in_panel);
		// onGlobalLayout runs on each layout pass of this panel, keeping the map's bottom padding
		// equal to the panel height, or 0 while it is hidden.
		mLoggedInPanel.getViewTreeObserver().addOnGlobalLayoutListener(this);

		mLoggedInGroup = mLoggedInPanel.findViewById(R.id.logged_in_btn_group);
		// Each child of the group gets the same listener; the clicked view's id chooses the tab.
		for(int i = 0; i < mLoggedInGroup.getChildCount(); i++){
			View btn = mLoggedInGroup.getChildAt(i);
			btn.setOnClickListener(onLoggedInButtonClick);
		}
		Utils.styleButtonGroup(mLoggedInGroup);

		View mapBtn = mLoggedInPanel.findViewById(R.id.logged_in_btn_map);
		// The map tab starts selected, matching what "loggedin" selects.
		mapBtn.setSelected(true);

		mMapControlPanel = findViewById(R.id.map_btn_group_panel);
		mMapControlPanel.findViewById(R.id.map_btn_normal).setOnClickListener(onMapControlButtonClick);
		mMapControlPanel.findViewById(R.id.map_btn_satellite).setOnClickListener(onMapControlButtonClick);

		// The normal and satellite buttons share a parent, which is styled as one group; the add
		// button uses the same click listener but is handled apart.
		ViewGroup mapTypeGroup = (ViewGroup)mMapControlPanel.findViewById(R.id.map_btn_satellite).getParent();
		Utils.styleButtonGroup(mapTypeGroup);

		mMapControlPanel.findViewById(R.id.map_btn_add).setOnClickListener(onMapControlButtonClick);

		mTooltip = findViewById(R.id.toolTip);
		mTooltip.setVisibility(View.GONE);
		mToolTipPanel = findViewById(R.id.toolTipPanel);
	}

	private void initWebViewFragment(){
		// The fragment's own loading animation is off because mWebViewListener drives the
		// activity's loading screen instead.
		mWebView = WebViewFragment.newInstance(URLBuilder.GetStartPage(this));
		mWebView.setBridgeEventListener(mBridgeEvents);
		mWebView.setLoadingAnimation(false);
		mWebView.setWebViewListener(mWebViewListener);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.main_webview_fragment_container,mWebView)
				.commit();
	}

	private void initMapFragment(){
		mLeitstellenMap = LeitstellenMapFragment.newInstance();
		mLeitstellenMap.setOnMapAction(this);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.main_map_fragment_container, mLeitstellenMap)
				.commit();
	}



	/**
	 * A null code is dropped, so callers can pass a lookup result straight in. A non-null code
	 * requires mWebView to be set.
	 */
	private void executeJs(String code){
		if(code == null)
			return;

		mWebView.executeJs(code);
	}

	/**
	 * Checking either tab hides the map and loads the login or signup page into the main web view.
	 */
	private RadioGroup.OnCheckedChangeListener onLoggedOutButtonSelect = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String url = "";
			switch(checkedId){
				case R.id.logged_out_btn_login:
					showMap(false);

					url = URLBuilder.GetLogin(Main.this);
					break;
				case R.id.logged_out_btn_signup:
					showMap(false);

					url = URLBuilder.GetSignUp(Main.this);
					break;
			}

			if(mWebView != null)
				mWebView.loadPage(url);
		}
	};

	/**
	 * The first click on a button only records it, since the checked-change listener already loads
	 * its page; a second click on the same button runs the submit script, so tapping Login twice
	 * submits the form. lastClick is never cleared, so after switching tabs the next click on the
	 * new one submits.
	 */
	private View.OnClickListener onLoggedOutButtonClick = new View.OnClickListener(){
		private View lastClick = null;

		@Override
		public void onClick(View v) {
			if(lastClick != null && lastClick.getId() == v.getId()){
				executeJs(getString(R.string.js_submit_click));
			}else
				lastClick = v;
		}
	};

	private View.OnClickListener onLoggedInButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectLoggedInButton(v.getId());
		}
	};

	/**
	 * Marks only the child with this id as selected, so an unknown id deselects every button. Four
	 * tabs run their script in the page and hide the map; the map tab only shows the map.
	 */
	private void selectLoggedInButton(int id){
		for(int i = 0; i < mLoggedInGroup.getChildCount(); i++){
			View btn = mLoggedInGroup.getChildAt(i);
			if(btn != null){
				if(btn.getId() == id)
					btn.setSelected(true);
				else
					btn.setSelected(false);
			}
		}

		String jsAction = "";
		switch(id){
			case R.id.logged_in_btn_buildings:
				log("Selected Buildings");
				jsAction = getString(R.string.js_mobile_show_buildings);
				executeJs(jsAction);
				showMap(false);
				break;
			case R.id.logged_in_btn_mission:
				log("Selected Missions");
				jsAction = getString(R.string.js_mobile_show_missions);
				executeJs(jsAction);
				showMap(false);
				break;
			case R.id.logged_in_btn_map:
				log("Selected Map");
				showMap(true);
				break;
			case R.id.logged_in_btn_radio:
				log("Selected Radio");
				jsAction = getString(R.string.js_mobile_show_radio);
				executeJs(jsAction);
				showMap(false);
				break;
			case R.id.logged_in_btn_chat:
				log("Selected Chat");
				jsAction = getString(R.string.js_mobile_show_chat);
				executeJs(jsAction);
				showMap(false);
				break;
			default:
				log("Unknown action");
		}
	}

	private View.OnClickListener onMapControlButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.map_btn_normal:
					mLeitstellenMap.switchMapDisplayType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case R.id.map_btn_satellite:
					mLeitstellenMap.switchMapDisplayType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				// The add button opens the object dialog and is then unchecked, so it does not
				// stay checked like the map type buttons.
				case R.id.map_btn_add:
					openNewObjectDialog();
					if(v instanceof RadioButton)
						((RadioButton)v).setChecked(false);
					break;
				default:
					log("Unknown action");
					break;
			}
		}
	};

	private BridgeEventListener mBridgeEvents = new BridgeEventListener() {
		@Override
		public void onEvent(BridgeEvent event) {
			// The start time lets logTime report how long this handler took; EventStartTimer gives
			// the total since the event began.
			long time = System.currentTimeMillis();

			logEvent(event);

			switch (event.Name){
				// Hides the loading screen, reads the session cookie and starts the new-user
				// timer. During point selection the panels are left alone so the selection keeps
				// going.
				case "loggedin":
					hideLoadingScreen();
					takeSessionId();

					startNewUserTimer();

					initFCM();

					if(!IsMapInSelectMode()){
						selectLoggedInButton(R.id.logged_in_btn_map);
						showLoggedInPanel(true);
						showLoggedOutPanel(false);

						if(mMapStartPosition != null)
						{
							mLeitstellenMap.animMap(mMapStartPosition, 10);
							mMapStartPosition = null;
						}
					}
					break;
				case "loggedout":
					hideLoadingScreen();

					showMap(false);
					showLoggedInPanel(false);
					showLoggedOutPanel(true);

					mLeitstellenMap.clearMap();
					break;
				case "alliance_menu":
					mShowAllianceMenu = JsonUtils.GetBooleanByKey("show", event.Params);
					break;
				case "building_add":
					// A building event also sets mUserHasBuildings, which stops the new-user tip.
					mLeitstellenMap.getMapManager()
							.addObject(GameObject.CreateBuildingFromJson(event.Params));
					mUserHasBuildings = true;
					break;
				case "mission":
					mLeitstellenMap.getMapManager()
							.addObject(GameObject.CreateMissionFromJson(event.Params));
					break;
				case "mission_delete":
					mLeitstellenMap.getMapManager()
							.removeObject(GameObject.GameObjectType.Mission,
									JsonUtils.GetIdFromJson(event.Params));
					break;
				// Moves arrive through addObject, the same call that adds new objects.
				case "vehicle_move":
					mLeitstellenMap.getMapManager()
							.addObject(Vehicle.CreateVehicleFromJson(event.Params));
					break;
				case "vehicle_remove":
					mLeitstellenMap.getMapManager()
							.removeObject(GameObject.GameObjectType.Vehicle,
									JsonUtils.GetIdFromJson(event.Params));
					break;
				case "map_move":
					// Ignored while a point is being selected, so the camera is not pulled away
					// from the selection.
					if(mLeitstellenMap.getMapPointMode() == null){
						mMapStartPosition = JsonUtils.GetLatLng(event.Params);
						mLeitstellenMap.moveMap(mMapStartPosition, 4);
					}
					break;
				case "building_remove_all":
					mLeitstellenMap.getMapManager()
							.removeAllBuilding();
					break;
				case "lightbox_open":
					// Paths starting with "/" get the domain in front, e.g. "/missions/5" becomes
					// the domain followed by "/missions/5"; full URLs pass unchanged. Nothing
					// opens if a lightbox is already open.
					String url = JsonUtils.GetStringByKey("url", event.Params);

					if(url != null && url.startsWith("/"))
					{
						url = URLBuilder.GetDomain(Main.this) + url;
					}

					openLightbox(url);
					break;
				case "play":
					String soundName = JsonUtils.GetStringByKey("sound", event.Params);

					// getIdentifier gives 0 when no raw resource has that name; that case returns
					// from onEvent and skips logTime.
					int id = getResources().getIdentifier(soundName,"raw",getPackageName());
					if(id == 0) {
						Log.d("play","Der Sound: " + soundName + " existiert nicht");
						return;
					}
					else
						playSound(id);
					break;
				case "user_id":
					long userId = JsonUtils.GetLongByKey("user_id",event.Params);
					// Only non-negative ids are stored, so 0 is kept and -1 is logged as invalid.
					if(userId >= 0){
						SharedPreferences sp = getSharedPreferences(getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putLong("user_id", userId);
						edit.apply();
					}else
						log("user_id is invalid: " + userId);
					break;
				// "reload" and "faye_down" both load the start page again, which brings the
				// loading screen back through onStartLoading.
				case "reload":
					if(mWebView != null)
						mWebView.loadPage(URLBuilder.GetStartPage(Main.this));
					break;
				case "alliance_event_size_clear":
					mLeitstellenMap.clearAllianceEventSizes();
					break;
				case "faye_down":
					if(mWebView != null)
						mWebView.loadPage(URLBuilder.GetStartPage(Main.this));
					break;
				case "alliance_event_size_add":
					mLeitstellenMap.addAllianceEventSize(event.Params);
					break;
				case "coins_window":
					startActivity(new Intent(Main.this, CoinsBuyActivity.class));
					break;
				case "mobile_push_channel":
					log("mobile_push_channel: "+ event.Params);
					// Errors while syncing topics are caught here so a malformed parameter cannot
					// escape the bridge handler.
					try {
						subscribeToNotifications(event.Params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					log("UnhandeltBridgeEvent " + event.Name);
			}

			logTime(event.Name,time, event.EventStartTimer);
		}
	};

	/**
	 * Events from the overlay: "close" removes it, "tell_main" runs the given code in the main
	 * page, and any other event is only logged, never passed to mBridgeEvents.
	 */
	private BridgeEventListener mLightboxBridge = new BridgeEventListener() {
		@Override
		public void onEvent(BridgeEvent event) {
			log("LightboxBridge: " + event.Name);
			switch (event.Name){
				case "close":
					closeLightbox();
					break;
				case "tell_main":
					executeJs(JsonUtils.GetStringByKey("jscode", event.Params));
					break;
				default:
					logEvent(event);
					break;
			}
		}
	};

	private WebViewFragment.WebViewListener mWebViewListener = new WebViewFragment.WebViewListener() {
		@Override
		public void onStartLoading(String url) {
			showLoadingScreen();
		}

		@Override
		public void onFinishLoading(String url) {
			// For pages whose URL contains url_main the loading screen stays; the "loggedin" or
			// "loggedout" bridge event hides it instead.
			if(getBaseContext() != null){
				String urlMain = getString(R.string.url_main);
				if(url != null && !url.contains(urlMain))
					hideLoadingScreen();
			}

		}

		@Override
		public void onError() {
			showLoadingScreenError();
		}
	};

	@Override
	public void onSelectPosition(LatLng position, LeitstellenMapFragment.MapPointSelectMode selectType, AllianceEventSize eventSize) {
		switchMapToNormal();

		selectLoggedInButton(R.id.logged_in_btn_buildings);
		cancelBuildingCreation();

		switch (selectType){
			case Building:
				executeJs("var prepared_position={latitude:" + position.latitude + ", longitude: " + position.longitude +"};");
				executeJs("$('#build_new_building').click();");
				break;
			case POI:
				executeJs("var prepared_position={latitude:" + position.latitude + ", longitude: " + position.longitude +"};");
				executeJs("$('#build_new_poi').click();");
				break;
			case AllianceMission:
				executeJs("var prepared_position={latitude:" + position.latitude + ", longitude: " + position.longitude +"};");
				executeJs("$('#btn-alliance-new-mission').click();");
				break;
			case AllianceEvent:
				// An alliance event also needs the chosen size; without one only a toast is shown
				// and nothing reaches the page.
				if(eventSize != null){
					executeJs("var prepared_size = " + eventSize.getJson() +";var prepared_position={latitude:" + position.latitude + ", longitude: " + position.longitude +"};");
					executeJs("$('#btn-alliance-new-event').click();");
				}
				else
					Toast.makeText(this, R.string.location_search_size_error, Toast.LENGTH_LONG).show();
				break;
		}

	}

	@Override
	public void onCancel() {
		switchMapToNormal();
	}

	@Override
	public void onGameObjectClick(GameObject object) {
		openLightbox(object);
	}

	@Override
	public void onMapMoveEnde(LatLng northeast, LatLng southwest) {
		executeJs("building_load_alliance_app(" + southwest.latitude +", " + northeast.latitude + ", "+ southwest.longitude + ", " + northeast.longitude + ");");
	}

	@Override
	public void onGlobalLayout() {
		// Padding is the panel height only while it is VISIBLE; GONE gives 0.
		if(mLeitstellenMap != null && mLoggedInPanel != null)
			mLeitstellenMap.setMapBottomPadding(mLoggedInPanel.getVisibility() == View.VISIBLE ? mLoggedInPanel.getHeight() : 0);
	}





	private void initFCM(){
	};

	/**
	 * The shop and the settings ask the server with the game's session cookie.
	 */
	private void takeSessionId(){
		// Does nothing without cookies. Each part is trimmed and split at its first "=", so "a=1;
		// _session_id=abc=x" yields "abc=x"; if several parts match, the last one wins, and with
		// no match the old id stays.
		String cookies = CookieManager.getInstance().getCookie(getString(R.string.url_main));
		if(cookies == null)
			return;
		for(String cookie : cookies.split(";")){
			String[] pair = cookie.trim().split("=", 2);
			if(pair.length == 2 && pair[0].equals("_session_id"))
				EnabledFeatures.sessionId = pair[1];
		}
	}

	/**
	 * The "list" entry holds topic strings. Each listed topic is subscribed, then stored topics
	 * missing from the list are unsubscribed, then the list is saved. E.g. stored {a, b} and list
	 * [b, c] subscribe b and c, unsubscribe a, and save {b, c}. The token is only logged as
	 * present or absent.
	 */
	private void subscribeToNotifications(Object params) throws JSONException {
		if(params == null || !(params instanceof JSONObject))
			return;
		JSONObject json = (JSONObject)params;

		JSONArray list = (JSONArray) json.get("list");

		String token = FirebaseInstanceId.getInstance().getToken();
		Log.d("TokenFirebase", token != null ? "token available" : "no token");

		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		Set<String> newSubscription = new HashSet<>();
		Set<String> oldSubscription = getSubscription();
		for(int i = 0; i < list.size(); i++)
		{
			String topic = (String)list.get(i);
				firebaseMessaging.subscribeToTopic(topic);
				log("subscription Complete: " + topic);
			newSubscription.add(topic);
		}

		if(oldSubscription != null)
			for(String topic : oldSubscription){
				if(!newSubscription.contains(topic)){
					firebaseMessaging.unsubscribeFromTopic(topic);
					log("unsubscription Complete: " + topic);
				}
			}
		safeSubscription(newSubscription);
	}

	public void safeSubscription(Set<String> topics)
	{
		// commit writes synchronously, so the set is stored before the method returns.
		SharedPreferences preferences = getSharedPreferences("subscriptions", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("subscriptions_set", topics);
		editor.commit();
	}

	public Set<String> getSubscription()
	{
		// Null until something has been saved, so the first sync unsubscribes nothing.
		SharedPreferences subscriptionsPrefs = getSharedPreferences("subscriptions", Context.MODE_PRIVATE);
		return subscriptionsPrefs.getStringSet("subscriptions_set", null);
	}




	private void showLoadingScreen(){
		if(mLoadingScreen != null)
			mLoadingScreen.setVisibility(View.VISIBLE);

		if(mLoadingScreenRefresh != null)
			mLoadingScreenRefresh.setVisibility(View.GONE);

		if(mLoadingScreenProgress != null)
			mLoadingScreenProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * The error state swaps progress for the refresh button, whose click calls reloadMain.
	 */
	private void showLoadingScreenError(){
		if(mLoadingScreen != null)
			mLoadingScreen.setVisibility(View.VISIBLE);

		if(mLoadingScreenRefresh != null)
			mLoadingScreenRefresh.setVisibility(View.VISIBLE);

		if(mLoadingScreenProgress != null)
			mLoadingScreenProgress.setVisibility(View.GONE);

	}

	private void hideLoadingScreen(){
		if(mLoadingScreen != null)
			mLoadingScreen.setVisibility(View.GONE);
	}

	private void openNewObjectDialog() {
		// The new-user tooltip closes first so it does not stay over the map during selection.
		closeNewUserTipDialog();

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		ArrayAdapter<String>arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		arrayAdapter.add(getString(R.string.dialog_building));
		arrayAdapter.add(getString(R.string.dialog_poi));

		if(mShowAllianceMenu)
		{
			arrayAdapter.add(getString(R.string.dialog_alliance_mission));
			arrayAdapter.add(getString(R.string.dialog_alliance_event));
		}


		builderSingle.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices follow the adapter order above; 2 and 3 can only be picked when the
				// alliance entries were added.
				switch (which) {
					case 0:
						switchMapToMode(LeitstellenMapFragment.MapPointSelectMode.Building);
						break;
					case 1:
						switchMapToMode(LeitstellenMapFragment.MapPointSelectMode.POI);

						break;
					case 2:
						switchMapToMode(LeitstellenMapFragment.MapPointSelectMode.AllianceMission);
						break;
					case 3:
						switchMapToMode(LeitstellenMapFragment.MapPointSelectMode.AllianceEvent);
						break;
				}
				dialog.dismiss();
			}
		});
		builderSingle.show();
	}

	private void openLightbox(GameObject gameObject){
		if(gameObject == null)
			return;

		// The object's URL is appended straight to the domain.
		String url = URLBuilder.GetDomain(this) + gameObject.getUrl();

		openLightbox(url);
	}

	private void openLightbox(String url){
		// Only one overlay at a time; later requests are dropped until closeLightbox clears the
		// field.
		if(mLightbox != null)
			return;

		mLightbox = WebViewFragment.newInstance(url);
		mLightbox.setBridgeEventListener(mLightboxBridge);
		mLightbox.setLoadingAnimation(false);
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.lightbox_enter,
						R.anim.lightbox_exit)
				.add(R.id.main_lightbox_container,mLightbox)
				.commit();

		// The up arrow appears so home, handled as back, closes the overlay.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	private void closeLightbox(){
		// Expects mLightbox to be set; onBackPressed checks this, and the "close" event comes from
		// an open overlay. Clearing the field lets the next open go through.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.lightbox_enter,
						R.anim.lightbox_exit)
				.remove(mLightbox)
				.commit();

		mLightbox = null;
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps out one layer at a time: the overlay first, then point selection, then any
		// tab other than the map back to the map; only after that does the activity handle it.
		if(mLightbox != null && mLightbox.isAdded()){
			closeLightbox();
			return;
		}

		if(mLeitstellenMap != null && mLeitstellenMap.getMapPointMode() != null){
			switchMapToNormal();
			return;
		}

		if(mLoggedInPanel != null &&
				mLoggedInPanel.getVisibility() == View.VISIBLE &&
				!findViewById(R.id.logged_in_btn_map).isSelected()){
			selectLoggedInButton(R.id.logged_in_btn_map);
			return;
		}

		super.onBackPressed();
	}

	private void cancelBuildingCreation(){
		// Clicks the link with that label in the buildings form; when no such form is open, the
		// selector matches nothing and nothing happens.
		executeJs("$('#buildings .panel-body .form-actions a:contains(\"Zurück\")').click();");
	}

	private boolean IsMapInSelectMode(){
		return mLeitstellenMap != null && mLeitstellenMap.getMapPointMode() != null;
	}

	private void checkForPlayService(){
		GoogleApiAvailability availableService = GoogleApiAvailability.getInstance();
		// Any result other than SUCCESS shows the dialog, and dismissing it finishes the activity.
		if(availableService.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
			new AlertDialog.Builder(this)
					.setTitle(R.string.no_play_service_title)
					.setIcon(R.drawable.ic_alert_red)
					.setMessage(R.string.no_play_service)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Main.this.finish();
						}
					})
					.create()
					.show();
		}
	}

	private void startNewUserTimer(){
		mNewUserHandler = new Handler();
		// Five seconds after login the tooltip appears unless a building event has arrived in the
		// meantime.
		mNewUserHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!mUserHasBuildings)
					showNewUserTip();
			}
		},5000);
	}

	private void showMap(boolean show){
		log("showMap("+show+")");
		View mapPanel = findViewById(R.id.main_map_panel);
		// The map panel and web panel swap between VISIBLE and INVISIBLE, so both keep their
		// layout size; the controls and tooltip panel use GONE.
		int mapVisibility = (show) ? View.VISIBLE : View.INVISIBLE;
		if(mapPanel != null)
			mapPanel.setVisibility(mapVisibility);

		if(mMapControlPanel != null){
			int mapControlVisibility = (show) ? View.VISIBLE : View.GONE;
			mMapControlPanel.setVisibility(mapControlVisibility);
		}

		if(mToolTipPanel != null){
			int tooltipVisibility = (show) ? View.VISIBLE : View.GONE;
			mToolTipPanel.setVisibility(tooltipVisibility);
		}

		View webView = findViewById(R.id.main_webview_panel);
		if(webView != null)
			webView.setVisibility((!show)?View.VISIBLE:View.INVISIBLE);
	}

	private void showLoggedInPanel(boolean show){
		if(mLoggedInPanel !=null) {
			int visibility = (show) ? View.VISIBLE : View.GONE;
			mLoggedInPanel.setVisibility(visibility);
		}
	}

	private void showLoggedOutPanel(boolean show){
		if(mLoggedOutPanel !=null) {
			int visibility = (show) ? View.VISIBLE : View.GONE;
			mLoggedOutPanel.setVisibility(visibility);
		}
	}

	/**
	 * Used on resume and before reloads, so no stale panel shows until the page reports its login
	 * state again.
	 */
	private void hideAll() {
		showMap(false);
		showLoggedInPanel(false);
		showLoggedOutPanel(false);
	}

	private void switchMapToMode(LeitstellenMapFragment.MapPointSelectMode selectionMode){
		// Hiding the panel sets the map padding to 0 through onGlobalLayout; the title names the
		// mode and the menu is rebuilt to hide refresh.
		showLoggedInPanel(false);
		mLeitstellenMap.switchToPointSelectMode(selectionMode);

		ActionBar actionBar =  getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			switch (selectionMode){
				case Building:
					actionBar.setTitle(R.string.dialog_building);
					break;
				case POI:
					actionBar.setTitle(R.string.dialog_poi);
					break;
				case AllianceMission:
					actionBar.setTitle(R.string.dialog_alliance_mission);
					break;
				case AllianceEvent:
					actionBar.setTitle(R.string.dialog_alliance_event);
					break;
			}
		}

		invalidateOptionsMenu();
	}

	private void switchMapToNormal(){
		// Shows the logged-in panel whatever it was before selection began.
		mLeitstellenMap.switchToNormal();
		showLoggedInPanel(true);

		ActionBar actionBar =  getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(R.string.app_name);
		}

		invalidateOptionsMenu();
	}

	private void showNewUserTip()
	{
		// The delayed runnable may run after the activity has closed; the tooltip is only shown
		// while it is still alive.
		if(!isFinishing() && !isDestroyed()) {
			mTooltip.setVisibility(View.VISIBLE);
		}
	}

	private void closeNewUserTipDialog()
	{
		mTooltip.setVisibility(View.GONE);
	}


	private void releaseMediaPlayer(){
		if(mMediaPlayer != null) {
			// stop comes before release, and the field is cleared so the next release call does
			// nothing.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void playSound(int id){
		releaseMediaPlayer();
		try {
			// MediaPlayer.create returns null when it fails; start then throws, and the catch only
			// logs it.
			mMediaPlayer = MediaPlayer.create(this, id);
			mMediaPlayer.start();
		}catch (Exception e){
			log("SoundError: " + e.getMessage());
			e.printStackTrace();
		}
	}



	public String getVersion(){
		// Returns an empty string when the package lookup fails.
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private void log(String text){
		String tag = getClass().getSimpleName();
		if(debug)
			Log.d(tag,text);
	}

	private void logEvent(BridgeEvent event){
		String tag = getClass().getSimpleName();
		if(debugEvent)
			Log.d(tag,event.Name);
	}

	private void logTime(String message, long time, long totalTime){
		if(debugEventTime)
			Log.d("EventTimer", message + ": " + (System.currentTimeMillis()-time) + " Gesamt: " + (System.currentTimeMillis()-totalTime));
	}



	/**
	 * Writes the stack trace to the log, starts the given activity class with the trace as extras,
	 * then kills this process so the crash ends there.
	 */
	public class ErrorHandler implements Thread.UncaughtExceptionHandler{
		private final Context myContext;
		private final Class<?> myActivityClass;

		public ErrorHandler(Context context, Class<?> c) {
			myContext = context;
			myActivityClass = c;
		}

		public void uncaughtException(Thread thread, Throwable exception) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exception.printStackTrace(pw);
			String s = sw.toString();
			Log.e("Fatal Error", s);

			Intent intent = new Intent(myContext, myActivityClass);
			intent.putExtra("uncaughtException", "Exception is: " + sw.toString());
			intent.putExtra("stacktrace", s);
			myContext.startActivity(intent);

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}


}
