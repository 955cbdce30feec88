/*
 * Runs the launcher's home screen: it builds the workspace, category bar, delete target and drag
 * controller, then receives LauncherModel callbacks that fill the workspace with categories, apps,
 * bookmarks, settings and widgets. Context menus come from a single reused PopupMenu, whose rows
 * and click handling depend on what has focus and what the workspace reports. The rows live in the
 * shared list mMenuList. Adding a widget goes from the platform picker, through an optional
 * configure activity, into onActivityResult and then completeAddAppWidget, which puts two host
 * views on the workspace and saves the widget. Status-bar icons change when broadcast receivers
 * post message codes to mMessageHandler, and a Scanner handler keeps starting WiFi scans between
 * onResume and onPause.
 */
package com.evrebex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered with the model as its Callbacks, and with the category bar and workspace for move
 * events, which track mIsPageMoving.
 */
public class CVTLauncher extends Activity implements LauncherModel.Callbacks,
		View.OnLongClickListener, OnCategoryBarMoveListener,
		OnPagedViewMoveListener {
	private static final String TAG = "CVTLauncher";

	static int SCREEN_COUNT = 10;
	static final int COUNT_ITEM_PER_PAGE = 18;
	/**
	 * Fixed page indexes. These pages refuse widgets in the category menu and never appear as
	 * targets in the choose-category list.
	 */
	private static final int SCREEN_BOOKMARKS = 0;
	private static final int SCREEN_HOME = 2;
	private static final int SCREEN_ALLAPPS = 3;
	private static final int SCREEN_SETTINGS = 4;

	/**
	 * Menu kinds passed to createOrShowPopupMenu, which picks the adapter and click listener for
	 * each.
	 */
	private static final int MENU_APPCATEGORY = 0;
	private static final int MENU_APPLICATION = 1;
	private static final int MENU_ALLAPPS = 2;
	private static final int MENU_APPWIDGET = 3;

	/**
	 * Row positions in the category menu. They must stay in the same order as the strings built in
	 * getCategoryMenuAdapter, because the listener switches on the clicked position.
	 */
	private static final int ADD_CATEGORY = 0;
	private static final int DELETE_CATEGORY = 1;
	private static final int EDIT_CATEGORY_NAME = 2;
	private static final int ADD_WIDGET = 3;

	/**
	 * Request codes that onActivityResult uses to tell the picker result from the configure
	 * result.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 1;
	private static final int REQUEST_CREATE_APPWIDGET = 2;

	/**
	 * Host id for the LauncherAppWidgetHost. Every widget id allocated here belongs to this host.
	 */
	static final int APPWIDGET_HOST_ID = 1024;

	private LauncherModel mModel;

	private String mMenuTitle;
	private SimpleAdapter mMenuAdapter;
	private ListView mMenuListView;

	private DragLayer mDragLayer;

	private DragController mDragController;

	private Workspace mWorkspace;

	private AppCategoryBar mAppCategoryBar;

	private DeleteTarget mDeleteTarget;
    private PopupMenu mPopupMenu;
    AlertDialog mMenuDialog;
	private AddCategoryMenu mAddCategoryMenu;
	private EditCategoryMenu mEditCategoryMenu;
	private ConfirmMenu mConfirmMenu;
	private ChooseCategoryMenu mChooseCategoryMenu;

	private LauncherAppWidgetHost mAppWidgetHost;
	private AppWidgetManager mAppWidgetManager;
	/**
	 * Widget id handed to the picker by createAppWidgetDialog. It is deleted on cancel when the
	 * picker returns no data, and -1 means none is pending.
	 */
	private int mPendingAppWidgetId = -1;

	private LinearLayout mStatusBar;
	private ImageView mUSBImageView;
	private ImageView mSDImageView;
	private ImageView mBTImageView;
	private ImageView mWIFIImageView;
	private ImageView mEthenetImageView;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;

	/**
	 * Message codes for mMessageHandler. A code with no case there is ignored by its default
	 * branch.
	 */
	public static final int SD_IN = 1;
	public static final int SD_OUT = 2;
	public static final int USB_IN = 3;
	public static final int USB_OUT = 4;
	public static final int ETHENET_IN = 5;
	public static final int ETHENET_OUT = 6;
	public static final int WIFI_0 = 7;
	public static final int WIFI_1 = 8;
	public static final int WIFI_2 = 9;
	public static final int WIFI_3 = 10;
	public static final int WIFI_OUT = 11;
	public static final int BLUETOOTH_IN = 14;
	public static final int BLUETOOTH_OUT = 15;
	
	public static final int SCANNER_START = 12;
	public static final int SCANNER_FINISHED = 13;

	private SystemStatus mSystemStatusReceiver = null;
	private IntentFilter mIntentFilter = null;
	private WifiManager mWifiManager;
	private BluetoothAdapter mBluetoothAdapter;

	private Scanner mScanner;
	/**
	 * Four WiFi icons indexed by signal level 0 to 3, as returned by calculateSignalLevel with 4
	 * levels.
	 */
	private int[] mImageResource;
	private ConnectivityManager mConnectivityManager;

	/**
	 * Keys and view ids that map each menu row's "img" and "name" into the menu_item layout.
	 */
	String mFrom[] = { "img", "name" };
	int mTo[] = { R.id.item_imageview, R.id.item_name };
	/**
	 * Backing list shared by every menu adapter. Each builder clears and refills it, and the
	 * choose-category listener reads the "screen" value from it by position, so it must still hold
	 * the choose-category rows when that menu is clicked.
	 */
	List<HashMap<String, Object>> mMenuList = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the platform status-bar height through reflection and asks the wallpaper service
		// for a screen-sized wallpaper that height taller; any exception skips the suggestion and
		// creation continues.
		try{                
			
			final String packageName = "com.android.internal";
			Class<?> mClass = Class.forName(packageName+".R$dimen");//取得Dimen内部类  
			Object mObject = mClass.newInstance();//反射的是调用无参的构造方法  
			       
			Field field = mClass.getField("status_bar_height");  
			int id = Integer.parseInt(field.get(mObject).toString());  
			int statusbarheight = getResources().getDimensionPixelSize(id);
			// A height above 2 px is replaced by a fixed value at medium or high density and kept
			// as read at other densities; a 2 px or smaller height is added unchanged.
			if(statusbarheight > 2){
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
				if(densityDpi == DisplayMetrics.DENSITY_MEDIUM){
					statusbarheight = 128;
				}else if(densityDpi == DisplayMetrics.DENSITY_HIGH){
					statusbarheight = 350;
				}
			}
			WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE); 
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			// For example, a 1280x720 display at medium density with a reflected height of 25
			// requests 1280 by 848 (720 plus 128).
			wpm.suggestDesiredDimensions(dm.widthPixels, dm.heightPixels+statusbarheight);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Set here before any menu listener reads strings through it.
		mRes = getResources();
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		// The host must exist and be listening before the loader runs, because bindWidget creates
		// views through it.
		mAppWidgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);
		mAppWidgetHost.startListening();

		setContentView(R.layout.activity_main);

		LauncherApplication app = ((LauncherApplication) getApplication());
		// Registers this activity as the model's callback target. It must come before startLoader,
		// whose bind calls reach the fields set in setupViews.
		mModel = app.setLauncher(this);
		mDragController = new DragController(this);
		setupViews();
		mModel.startLoader(this, true);
		// Runs after setContentView because it looks up the status-bar views inside the drag
		// layer.
		initStatusBar();
		ContentResolver resolver = getContentResolver();
		// The second argument is true, so changes under any descendant of the bookmarks URI also
		// trigger a reload.
		resolver.registerContentObserver(Browser.BOOKMARKS_URI, true,
				mBookmarkObserver);

		Intent intent = new Intent(
				"com.evrebex.cvtyahooweather.bindweather");
		// The broadcast goes out on every creation, and nothing here waits for a reply.
		sendBroadcast(intent);
	}

	/**
	 * Finds the status icons, hides those the hardware lacks and registers three receivers, which
	 * onDestroy unregisters. It also creates the Scanner, which must exist before the first
	 * onResume.
	 */
	private void initStatusBar() {
		mStatusBar = (LinearLayout) ((FrameLayout) findViewById(R.id.drag_layer))
				.findViewById(R.id.statusbar);
		mUSBImageView = (ImageView) mStatusBar.findViewById(R.id.usb);
		mBTImageView = (ImageView) mStatusBar.findViewById(R.id.bluetooth);
		mSDImageView = (ImageView) mStatusBar.findViewById(R.id.sd);
		mWIFIImageView = (ImageView) mStatusBar.findViewById(R.id.wifi);
		mEthenetImageView = (ImageView) mStatusBar.findViewById(R.id.ethenet);

		if (!GeniusUtils.hwHasEthernet()) {
			mEthenetImageView.setVisibility(View.GONE);
		}

		if (!GeniusUtils.supportExternalSD()) {
			mSDImageView.setVisibility(View.GONE);
		}

		if (!GeniusUtils.supportBlueTooth()) {
			mBTImageView.setVisibility(View.GONE);
		}

		mSystemStatusReceiver = new SystemStatus(this, mMessageHandler);
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media intents carry file URIs, and a filter without this scheme would not match them.
		mIntentFilter.addDataScheme("file");
		registerReceiver(mSystemStatusReceiver, mIntentFilter);

		mImageResource = new int[] { R.drawable.status_wifi1,
				R.drawable.status_wifi2, R.drawable.status_wifi3,
				R.drawable.status_wifi4, };

		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// The receiver acts only on scan results and connectivity changes. The other actions reach
		// it but fall through both branches.
		IntentFilter mWifiStateFilter = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);
		mWifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mWifiStateFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mWifiStateFilter
				.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mWifiStateFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mWifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mWifiStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mWifiStateReceiver, mWifiStateFilter);

		// Kept as a field but not read in this class; Bluetooth icon changes come only from
		// mBlueToothReceiver.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
		
		IntentFilter mBTStateFilter = new IntentFilter();
		mBTStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBlueToothReceiver,mBTStateFilter);
		

		mScanner = new Scanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears any pending scan so scanning happens only while the activity is resumed.
		mScanner.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the scan cycle unless one is already queued.
		mScanner.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Undoes onCreate's registrations first, then stops the loader and detaches from the
	 * application. It then stops the widget host and finally tears down the views; super.onDestroy
	 * runs last.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mSystemStatusReceiver);
		unregisterReceiver(mWifiStateReceiver);
		unregisterReceiver(mBlueToothReceiver);
		ContentResolver resolver = getContentResolver();
		resolver.unregisterContentObserver(mBookmarkObserver);
		mWorkspace.removeCallbacks(mBuildLayersRunnable);
		LauncherApplication app = ((LauncherApplication) getApplication());
		mModel.stopLoader();
		app.setLauncher(null);

		// A NullPointerException from stopListening is logged so the rest of the teardown still
		// runs.
		try {
			mAppWidgetHost.stopListening();
		} catch (NullPointerException ex) {
			Log.w(TAG,
					"--problem while stopping AppWidgetHost during Launcher destruction",
					ex);
		}
		mAppWidgetHost = null;

		// Items are unbound from the model before the workspace views are removed.
		unbindWorkspaceAndHotseatItems();
		((ViewGroup) mWorkspace.getParent()).removeAllViews();
		mWorkspace.removeAllViews();
		mWorkspace = null;
		mDragController = null;

		super.onDestroy();
	}

	/**
	 * Skipped when there is no model.
	 */
	private void unbindWorkspaceAndHotseatItems() {
		if (mModel != null) {
			mModel.unbindWorkspaceItems();
		}
	}

	/**
	 * Fixed callback answers: never reload on resume, and report screen 0 as current.
	 */
	public boolean setLoadOnResume() {
		return false;
	}

	public int getCurrentWorkspaceScreen() {
		return 0;
	}

	public void startBinding() {
	}

	/**
	 * Binds the bar's items, then the workspace pages, then the bar's pre-scroll against the
	 * workspace. Nothing is bound when the category bar has not been found.
	 */
	public void bindAppCategory(HashMap<Integer, AppCategoryInfo> category) {
		if (mAppCategoryBar != null) {
			mAppCategoryBar.bindAppCategoryItems(category);
			mWorkspace.addApplication(category);
			mAppCategoryBar.setPreScroll(mWorkspace);
		}
	}

	/**
	 * Set once category binding has finished. Until then neither move-finish callback clears
	 * mIsPageMoving.
	 */
	private boolean mIsFinishBindCategory;

	@Override
	public void finishBindingCategory() {
		mIsFinishBindCategory = true;
	}

	/**
	 * Added, updated and full app lists all go through addAllApplications with the complete list
	 * passed in.
	 */
	public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
		mWorkspace.addAllApplications(apps);
	}

	public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
		mWorkspace.addAllApplications(apps);
	}

	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
		mWorkspace.addAllApplications(apps);
	}

	public void bindAppsRemoved(ArrayList<ApplicationInfo> allapps,
			ArrayList<ApplicationInfo> removeApps) {
		// Removed apps leave their screens first, then the remaining full list is bound again.
		mWorkspace.removeAppsInScreen(removeApps);
		mWorkspace.addAllApplications(allapps);
	}

	public void bindPackagesUpdated() {
	}

	public boolean isAllAppsVisible() {
		return false;
	}

	public void bindSearchablesChanged() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item keeps the options menu non-empty, so opening it reaches
		// onMenuOpened. The Menu key goes there through onKeyUp.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The checks run in this order and the first match wins, so a focused category bar takes
		// precedence over any workspace state. If nothing matches, no menu appears. Returning
		// false keeps the platform options panel closed.
		if (mAppCategoryBar.isFocused()) {
			createOrShowPopupMenu(MENU_APPCATEGORY);
		} else if (mWorkspace.isAllappsScreen()) {
			createOrShowPopupMenu(MENU_ALLAPPS);
		} else if (mWorkspace.isApplicationMenu()) {
			createOrShowPopupMenu(MENU_APPLICATION);
		} else if (mWorkspace.isWidgetMenu()) {
			createOrShowPopupMenu(MENU_APPWIDGET);
		}
		return false;
	}

	public void bindBrowserBookmark(ArrayList<BookmarkInfo> items) {
		mWorkspace.addBrowserBookmark(items);
	}

	public void bindSettings(ArrayList<ShortcutInfo> settings) {
		mWorkspace.addSettings(settings);
	}

	/**
	 * Each widget gets two host views: one for appWidgetId and one for appWidgetIdForLoop, both
	 * built from the provider info of the first id. A single layout pass follows all additions,
	 * including for an empty list.
	 */
	public void bindWidget(ArrayList<AppWidgetInfo> appWidgets) {
		final int count = appWidgets.size();
		for (int i = 0; i < count; i++) {
			AppWidgetInfo appWidget = appWidgets.get(i);
			int appWidgetId = appWidget.appWidgetId;
			AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			appWidget.hostView = mAppWidgetHost.createView(this, appWidgetId,
					appWidgetInfo);
			int appWidgetIdForLoop = appWidget.appWidgetIdForLoop;

			appWidget.hostViewForLoop = mAppWidgetHost.createView(this,
					appWidgetIdForLoop, appWidgetInfo);
			mWorkspace.addWidgets(appWidget.hostView, appWidget.hostViewForLoop,
					appWidget);
		}
		mWorkspace.requestLayout();
	}

	/**
	 * The popup is created once and reused. The switch sets the adapter, listener and mMenuTitle;
	 * an unknown kind reuses the previous adapter and title.
	 */
	private void createOrShowPopupMenu(int moveState) {
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(CVTLauncher.this);
		}
		switch (moveState) {
		case MENU_APPCATEGORY:
			mMenuAdapter = getCategoryMenuAdapter();
			mMenuListView = mPopupMenu.getContentListView();
			mMenuListView.setOnItemClickListener(categoryMenuItemClickListener);
			break;
		case MENU_APPLICATION:
			mMenuAdapter = getApplicationMenuAdapter();
			mMenuListView = mPopupMenu.getContentListView();
			mMenuListView
					.setOnItemClickListener(applicationMenuItemClickListener);
			break;
		case MENU_ALLAPPS:
			mMenuAdapter = getAllAppsMenuAdapter();
			mMenuListView = mPopupMenu.getContentListView();
			mMenuListView.setOnItemClickListener(allappsMenuItemClickListener);
			break;
		case MENU_APPWIDGET:
			mMenuAdapter = getAppWidgetMenuAdapter();
			mMenuListView = mPopupMenu.getContentListView();
			mMenuListView.setOnItemClickListener(widgetMenuItemClickListener);
			break;

		}
		// A showing popup is dismissed first so the new content, title and height take effect when
		// it reopens, centred over the category bar.
		if (mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		}
		mPopupMenu.setContentListView(mMenuAdapter);
		mPopupMenu.setTitle(mMenuTitle);
		int menuHeight = mPopupMenu.getMenuHeight();
		mPopupMenu.setHeight(menuHeight);
		mPopupMenu.update();
		mPopupMenu
				.showAtLocation((View) findViewById(R.id.categorybar), Gravity.CENTER,
						0, 0);
	}

	private AdapterView.OnItemClickListener categoryMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case ADD_CATEGORY:
				mPopupMenu.dismiss();
				// Built once with its buttons bound to the bar and workspace. Focus, text and
				// contents are reset on every show.
				if (mAddCategoryMenu == null) {
					mAddCategoryMenu = new AddCategoryMenu(CVTLauncher.this);
					int menuHeight = mAddCategoryMenu.getMenuHeight();

					mAddCategoryMenu.setHeight(menuHeight);
					mAddCategoryMenu.update();
					mAddCategoryMenu.setButtonClickListener(mAppCategoryBar,
							mWorkspace);
				}
				mAddCategoryMenu.setInitFocus();
				mAddCategoryMenu.initEditText();
				mAddCategoryMenu.initAddCategoryMenu();
				mAddCategoryMenu.update();
				mAddCategoryMenu.showAtLocation(
						(View) findViewById(R.id.categorybar), Gravity.CENTER, 0, 0);
				break;
			case DELETE_CATEGORY:
				mPopupMenu.dismiss();
				// Title, text and listeners are set only when the menu is first built. It opens
				// only if it is not already showing and checkShow accepts the category bar's
				// state.
				if (mConfirmMenu == null) {
					mConfirmMenu = new ConfirmMenu(CVTLauncher.this);
					int menuHeight = mConfirmMenu.getMenuHeight();
					mConfirmMenu.setHeight(menuHeight);
					mConfirmMenu.update();
					mConfirmMenu.setTitle(mRes
							.getString(R.string.title_delete_confirm_menu));
					mConfirmMenu
							.setConfirmContent(mRes
									.getString(R.string.content_delete_confirm_menu));
					mConfirmMenu.setOnButtonClickListener(mAppCategoryBar,
							mWorkspace);
				}
				if (!mConfirmMenu.isShowing()) {
					if (mConfirmMenu.checkShow(mAppCategoryBar)) {
						mConfirmMenu.setInitFocus();
						mConfirmMenu.showAtLocation(
								(View) findViewById(R.id.categorybar), Gravity.CENTER,
								0, 0);
					}
				}
				break;
			case EDIT_CATEGORY_NAME:
				mPopupMenu.dismiss();
				// The adapter and height are recomputed on each show because the list of
				// categories can change between shows.
				if (mEditCategoryMenu == null) {
					mEditCategoryMenu = new EditCategoryMenu(CVTLauncher.this);
					mEditCategoryMenu.update();
					mEditCategoryMenu.setButtonClickListener(mAppCategoryBar);
				}
				if (!mEditCategoryMenu.isShowing()) {
					if (mEditCategoryMenu.checkShow(mAppCategoryBar)) {
						mEditCategoryMenu.initAdapter(mAppCategoryBar);

						int menuHeight = mEditCategoryMenu.getMenuHeight();
						mEditCategoryMenu.setHeight(menuHeight);
						mEditCategoryMenu.setInitFocus();
						mEditCategoryMenu.showAtLocation(
								(View) findViewById(R.id.categorybar), Gravity.CENTER,
								0, 0);
					}
				}
				break;
			case ADD_WIDGET:
				// Widgets are refused with a toast on the four fixed pages. On any other page the
				// popup closes and the picker starts.
				int screen = mWorkspace.getCurrentScreen();
				if (screen == SCREEN_ALLAPPS || screen == SCREEN_BOOKMARKS
						|| screen == SCREEN_SETTINGS || screen == SCREEN_HOME) {
					mPopupMenu.dismiss();
					Toast.makeText(CVTLauncher.this, R.string.forbit_add_widget,
							Toast.LENGTH_SHORT).show();
				} else {
					mPopupMenu.dismiss();
					createAppWidgetDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener allappsMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 uninstalls the focused app: its package becomes a "package:" URI for
			// ACTION_DELETE, so a component in org.sample.app gives "package:org.sample.app". With
			// no focused app, the popup stays open.
			switch (position) {
			case 0:
				Intent intent = mWorkspace.getAllappsFocusViewIntent();
				if (intent != null) {

					String packageName = "package:"
							+ intent.getComponent().getPackageName();
					Uri packageURI = Uri.parse(packageName);
					Intent delIntent = new Intent(Intent.ACTION_DELETE,
							packageURI);
					startActivity(delIntent);
					mPopupMenu.dismiss();
				}
				break;
			case 1:
				// The chooser is built once. When the list is empty the popup closes with a toast;
				// otherwise the chooser replaces it, and mMenuList now holds the choose-category
				// rows that its listener reads.
				if (mChooseCategoryMenu == null) {
					mChooseCategoryMenu = new ChooseCategoryMenu(
							CVTLauncher.this);
				}
				mMenuAdapter = getChooseCategoryMenuAdapter();
				if (mMenuAdapter.getCount() == 0) {
					Toast.makeText(CVTLauncher.this,
							R.string.no_screen_available, Toast.LENGTH_SHORT)
							.show();
					mPopupMenu.dismiss();
				} else {
					mMenuListView = mChooseCategoryMenu.getContentListView();
					mMenuListView
							.setOnItemClickListener(chooseCategoryMenuItemClickListener);
					if (mChooseCategoryMenu.isShowing()) {
						mChooseCategoryMenu.dismiss();
					}
					mChooseCategoryMenu.setContentListView(mMenuAdapter);
					mChooseCategoryMenu.setTitle(mMenuTitle);
					int menuHeight = mChooseCategoryMenu.getMenuHeight();
					mChooseCategoryMenu.setHeight(menuHeight);
					mChooseCategoryMenu.update();
					mChooseCategoryMenu.showAtLocation(
							(View) findViewById(R.id.categorybar), Gravity.CENTER, 0,
							0);
					mPopupMenu.dismiss();
				}
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener widgetMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				// Both of the removed widget's ids are released from the host. They are kept only
				// when the host has already been cleared by onDestroy.
				AppWidgetInfo widgetInfo = mWorkspace.removeWidgetOnScreen();
				if (mAppWidgetHost != null) {
					mAppWidgetHost.deleteAppWidgetId(widgetInfo.appWidgetId);
					mAppWidgetHost
							.deleteAppWidgetId(widgetInfo.appWidgetIdForLoop);
				}
				mPopupMenu.dismiss();
				break;
			case 1:
				if (mChooseCategoryMenu == null) {
					mChooseCategoryMenu = new ChooseCategoryMenu(
							CVTLauncher.this);
				}
				mMenuAdapter = getChooseCategoryMenuAdapter();
				if (mMenuAdapter.getCount() == 0) {
					Toast.makeText(CVTLauncher.this,
							R.string.no_screen_available, Toast.LENGTH_SHORT)
							.show();
					mPopupMenu.dismiss();
				} else {
					mMenuListView = mChooseCategoryMenu.getContentListView();
					mMenuListView
							.setOnItemClickListener(chooseCategoryMenuItemClickListener);
					if (mChooseCategoryMenu.isShowing()) {
						mChooseCategoryMenu.dismiss();
					}
					mChooseCategoryMenu.setContentListView(mMenuAdapter);
					mChooseCategoryMenu.setTitle(mMenuTitle);
					int menuHeight = mChooseCategoryMenu.getMenuHeight();
					mChooseCategoryMenu.setHeight(menuHeight);
					mChooseCategoryMenu.update();
					mChooseCategoryMenu.showAtLocation(
							(View) findViewById(R.id.categorybar), Gravity.CENTER, 0,
							0);
					mPopupMenu.dismiss();
				}
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener chooseCategoryMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the target page from the clicked row in mMenuList, then acts on whichever
			// workspace state matches first; if none matches, the chooser stays open.
			HashMap<String, Object> map = mMenuList.get(position);
			int screen = (Integer) map.get("screen");
			if (mWorkspace.isAllappsScreen()) {
				View allAppsFocusView = mWorkspace.getAllAppsCurrentFocusView();
				ApplicationInfo info = (ApplicationInfo) allAppsFocusView
						.getTag();
				// All-apps entries are copied, so the original stays in the all-apps page and the
				// copy goes to the target. The success toast appears only if the workspace
				// accepted it.
				ApplicationInfo infoInScreen = new ApplicationInfo(info);
				boolean added = mWorkspace.addApplicationToNewScreen(screen, infoInScreen);
				mChooseCategoryMenu.dismiss();
				if (added) {
					Toast.makeText(CVTLauncher.this, R.string.add_application_success,
							Toast.LENGTH_SHORT).show();
				}
			} else if (mWorkspace.isApplicationMenu()) {
				mWorkspace.moveApplicationToNewScreen(screen);
				mChooseCategoryMenu.dismiss();
			} else if (mWorkspace.isWidgetMenu()) {
				mWorkspace.moveWidgetToNewScreen(screen);
				mChooseCategoryMenu.dismiss();
			}
		}
	};

	private AdapterView.OnItemClickListener applicationMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:

				// Position 0 removes the selected shortcut from its page; position 1 opens the
				// same chooser flow as the other menus.
				mWorkspace.removeAppsOnScreen();
				mPopupMenu.dismiss();
				break;
			case 1:
				if (mChooseCategoryMenu == null) {
					mChooseCategoryMenu = new ChooseCategoryMenu(
							CVTLauncher.this);
				}
				mMenuAdapter = getChooseCategoryMenuAdapter();
				if (mMenuAdapter.getCount() == 0) {
					Toast.makeText(CVTLauncher.this,
							R.string.no_screen_available, Toast.LENGTH_SHORT)
							.show();
					mPopupMenu.dismiss();
				} else {
					mMenuListView = mChooseCategoryMenu.getContentListView();
					mMenuListView
							.setOnItemClickListener(chooseCategoryMenuItemClickListener);
					if (mChooseCategoryMenu.isShowing()) {
						mChooseCategoryMenu.dismiss();
					}
					mChooseCategoryMenu.setContentListView(mMenuAdapter);
					mChooseCategoryMenu.setTitle(mMenuTitle);
					int menuHeight = mChooseCategoryMenu.getMenuHeight();
					mChooseCategoryMenu.setHeight(menuHeight);
					mChooseCategoryMenu.update();
					mChooseCategoryMenu.showAtLocation(
							(View) findViewById(R.id.categorybar), Gravity.CENTER, 0,
							0);
					mPopupMenu.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Builds one row per user category from the shared static category map, in that map's
	 * iteration order. It skips the four fixed pages and the current page. With keys 0 to 6 and
	 * page 5 current, only pages 1 and 6 remain.
	 */
	private SimpleAdapter getChooseCategoryMenuAdapter() {
		int currentScreen = mWorkspace.getCurrentScreen();
		String from[] = { "img", "name", "screen" };
		int to[] = { R.id.item_imageview, R.id.item_name, R.id.screen_num };
		mMenuTitle = getResources()
				.getString(R.string.title_choose_category_menu);
		Iterator entries = LauncherModel.sAppCategories.entrySet().iterator();
		if (mMenuList.size() > 0) {
			mMenuList.clear();
		}
		while (entries.hasNext()) {
			Map.Entry<Integer, AppCategoryInfo> entry = (Map.Entry<Integer, AppCategoryInfo>) entries
					.next();
			int screen = entry.getKey();
			if (screen == SCREEN_ALLAPPS || screen == SCREEN_SETTINGS
					|| screen == SCREEN_HOME || screen == SCREEN_BOOKMARKS) {
				continue;
			} else if (screen == currentScreen) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			String categoryName = (String) entry.getValue().title;
			// Each row also stores its page number under "screen", which is shown in
			// R.id.screen_num and read back by the chooser listener.
			map.put("img", entry.getValue().iconId);
			map.put("name", categoryName);
			map.put("screen", screen);
			mMenuList.add(map);
		}
		mMenuAdapter = new SimpleAdapter(this, mMenuList,
				R.layout.menu_item, from, to);
		return mMenuAdapter;
	}

	/**
	 * Fixed two-row menu: delete, then add to another category. This order is what
	 * allappsMenuItemClickListener switches on.
	 */
	private SimpleAdapter getAllAppsMenuAdapter() {
		Resources res = getResources();
		mMenuTitle = res.getString(R.string.title_allapps_menu);
		String[] mStr = { res.getString(R.string.delete_application),
				res.getString(R.string.addto_othercategory) };
		int[] mImage = new int[] { R.drawable.menu_delete, R.drawable.menu_add };
		if (mMenuList.size() > 0) {
			mMenuList.clear();
		}
		for (int i = 0; i < mStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("img", mImage[i]);
			map.put("name", mStr[i]);
			mMenuList.add(map);
		}
		mMenuAdapter = new SimpleAdapter(this, mMenuList,
				R.layout.menu_item, mFrom, mTo);
		return mMenuAdapter;
	}

	/**
	 * Fixed two-row menu whose order matches widgetMenuItemClickListener: delete the widget, then
	 * add it to another category.
	 */
	private SimpleAdapter getAppWidgetMenuAdapter() {
		Resources res = getResources();
		mMenuTitle = res.getString(R.string.title_appwidget_menu);
		String[] mStr = { res.getString(R.string.delete_appwidget),
				res.getString(R.string.add_widget_to_othercategory) };
		int[] mImage = new int[] { R.drawable.menu_delete, R.drawable.menu_add };
		if (mMenuList.size() > 0) {
			mMenuList.clear();
		}
		for (int i = 0; i < mStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("img", mImage[i]);
			map.put("name", mStr[i]);
			mMenuList.add(map);
		}
		mMenuAdapter = new SimpleAdapter(this, mMenuList,
				R.layout.menu_item, mFrom, mTo);
		return mMenuAdapter;
	}

	/**
	 * Fixed two-row menu whose order matches applicationMenuItemClickListener: delete the
	 * shortcut, then move it.
	 */
	private SimpleAdapter getApplicationMenuAdapter() {
		Resources res = getResources();
		mMenuTitle = res.getString(R.string.title_application_menu);
		String[] mStr = { res.getString(R.string.delete_appshortcut),
				res.getString(R.string.moveto_othercategory) };
		int[] mImage = new int[] { R.drawable.menu_delete, R.drawable.menu_add };
		if (mMenuList.size() > 0) {
			mMenuList.clear();
		}
		for (int i = 0; i < mStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", mImage[i]);
			map.put("name", mStr[i]);
			mMenuList.add(map);
		}
		mMenuAdapter = new SimpleAdapter(this, mMenuList,
				R.layout.menu_item, mFrom, mTo);
		return mMenuAdapter;
	}

	/**
	 * Four rows whose order must match the ADD_CATEGORY to ADD_WIDGET positions.
	 */
	private SimpleAdapter getCategoryMenuAdapter() {
		Resources res = getResources();
		mMenuTitle = res.getString(R.string.title_category_menu);
		String[] mStr = { res.getString(R.string.add_category),
				res.getString(R.string.delete_category),
				res.getString(R.string.rename_category),
				res.getString(R.string.add_widget) };
		int[] mImage = new int[] { R.drawable.menu_add, R.drawable.menu_delete,
				R.drawable.menu_edit, R.drawable.menu_widget };
		if (mMenuList.size() > 0) {
			mMenuList.clear();
		}
		for (int i = 0; i < mStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", mImage[i]);
			map.put("name", mStr[i]);
			mMenuList.add(map);
		}
		mMenuAdapter = new SimpleAdapter(this, mMenuList,
				R.layout.menu_item, mFrom, mTo);

		return mMenuAdapter;
	}

	private void createAppWidgetDialog() {
		// The id is allocated before the picker opens and is remembered, so a cancelled pick with
		// no data can still release it.
		int appWidgetId = this.mAppWidgetHost.allocateAppWidgetId();
		mPendingAppWidgetId = appWidgetId;
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED stops the flow, and releases the widget id that the cancelled
		// picker or configure activity hands back, or the one the picker was opened with when it
		// hands back no data. Any other result code is treated as success.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_PICK_APPWIDGET:
				addAppWidget(data);
				break;
			case REQUEST_CREATE_APPWIDGET:
				completeAddAppWidget(data);
				break;
			}
		} else if (requestCode == REQUEST_PICK_APPWIDGET
				|| requestCode == REQUEST_CREATE_APPWIDGET) {
			int appWidgetId = data != null
					? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
					: mPendingAppWidgetId;
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
	}

	/**
	 * Reads the picked id and looks up its provider. A provider with a configure activity is sent
	 * to it, and completion waits for that result; otherwise onActivityResult is called at once
	 * with RESULT_OK and the same data, so completeAddAppWidget runs right away.
	 */
	private void addAppWidget(Intent data) {
		int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		AppWidgetProviderInfo appWidget = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);

		if (appWidget.configure != null) {
			Intent intent = new Intent(
					AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidget.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} else {
			onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
		}
	}

	/**
	 * Sizes the widget in cells, turns away one provider package, finds free cells on the current
	 * page, then allocates and binds a second id for the same provider. Both host views are added
	 * to the workspace.
	 */
	private void completeAddAppWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetInfo widgetItem = new AppWidgetInfo(appWidgetId);
		AppWidgetProviderInfo appWidget = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		
		// The second argument is not read by the span calculation.
		int spans[] = getSpanForWidget(appWidget, null);
		widgetItem.spanX = spans[0]; 
		widgetItem.spanY = spans[1]; 
	
        // Providers from this package are rejected with an "already exists" toast before any
        // position is picked or any second id is allocated; the picked widget's id is released.
        if(appWidget.provider.getPackageName().contains("com.evrebex.cvtyahooweather")){
        	Toast.makeText(this, R.string.already_exist, 
        			Toast.LENGTH_SHORT).show();
        	mAppWidgetHost.deleteAppWidgetId(appWidgetId);
        	return;
        }
        widgetItem.screen = mWorkspace.getCurrentScreen();
        widgetItem.container = -100;
      	int[] pos = new int[2]; 
      	// A full page shows the out-of-space message and releases the picked widget's id.
      	if (!mWorkspace.findCurrentCellNearUnoccupiedArea(pos, widgetItem.spanX,
      			widgetItem.spanY)) {
      		showOutOfSpaceMessage();
      		mAppWidgetHost.deleteAppWidgetId(appWidgetId);
      		return;
      	}
      	widgetItem.cellX = pos[0]; 
      	widgetItem.cellY = pos[1];
      	
		// The second id is bound to the same provider so the loop copy shows the same widget.
		widgetItem.appWidgetIdForLoop = mAppWidgetHost.allocateAppWidgetId();
		mAppWidgetManager.bindAppWidgetId(widgetItem.appWidgetIdForLoop,
				appWidget.provider);
		widgetItem.hostView = mAppWidgetHost.createView(this,
				widgetItem.appWidgetId, appWidget);
		widgetItem.hostViewForLoop = mAppWidgetHost.createView(this,
				widgetItem.appWidgetIdForLoop, appWidget);
		mWorkspace.addWidgets(widgetItem.hostView, widgetItem.hostViewForLoop, widgetItem);

		// Saved only after the views are placed, so each early return leaves nothing stored.
		LauncherModel.addWidgetToDatabase(this, widgetItem, false);
	}

	/**
	 * Back is always consumed, so the launcher is never finished by it. Home jumps to the home
	 * screen and still passes to the default handling. Menu is taken here and opens the popup
	 * menu on its release: the platform opens no options panel on an extra-large screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			mWorkspace.snapToPage(SCREEN_HOME);
			// No focus may stay on the page left behind.
			mAppCategoryBar.requestFocus();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Tracking marks this press so that onKeyUp sees isTracking on its release.
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A Menu release whose press came here, not to a popup it closed, opens the popup menu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking() && !event.isCanceled()) {
			// onMenuOpened does not read the menu argument, so passing null is enough.
			onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Reloads the model's static bookmark list, then binds a new list built from it, so the
	 * workspace never receives the static list itself.
	 */
	private void loadAndBindBookmark() {
		this.mModel.getBookMarkData(this);
		ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>(
				LauncherModel.sBookmarks);
		bindBrowserBookmark(bookmarks);
	}

	/**
	 * The Handler is created during construction, so onChange runs on that thread's looper.
	 */
	private final ContentObserver mBookmarkObserver = new ContentObserver(
			new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			loadAndBindBookmark();
		}
	};

	/**
	 * Set when either the category bar or the workspace starts moving. It is cleared only after
	 * category binding has finished, and only by the side that holds focus.
	 */
	private boolean mIsPageMoving;

	/**
	 * Skipped after onDestroy has cleared the workspace, and onDestroy also removes any pending
	 * run.
	 */
	private Runnable mBuildLayersRunnable = new Runnable() {
		public void run() {
			if (mWorkspace != null) {
				mWorkspace.buildPageHardwareLayers();
			}
		}
	};

	/**
	 * Category items open the category menu. Any other view's tag must be an ItemInfo, and
	 * home-page items are never dragged. True is returned even when no drag starts, so the long
	 * press is always consumed.
	 */
	public boolean onLongClick(View v) {
		if (v instanceof AppCategoryItem) {
			createOrShowPopupMenu(MENU_APPCATEGORY);
			return true;
		}

		boolean handled = false;

		Object tag = v.getTag();
		if (tag != null) {
			final ItemInfo info = (ItemInfo) tag;
			int screenId = info.screen;
			if (screenId != SCREEN_HOME) {
				handled = mWorkspace.allowLongPress();
				if (handled) {
					ItemInfo infoInScreen = info;
					// All-apps items are dragged as a copy so the all-apps entry itself is not
					// moved.
					if (screenId == SCREEN_ALLAPPS) {
						infoInScreen = new ApplicationInfo(
								(ApplicationInfo) info);
					}
					mWorkspace.startDrag(v, infoInScreen);
				}
			}
		}

		return true;
	}

	int[] getSpanForWidget(AppWidgetProviderInfo info, int[] spans) {
		return getSpanForWidget(info.provider, info.minWidth, info.minHeight, spans);
	}

	/**
	 * Adds the provider's default padding to its minimum size, then lets CellLayout turn the pixel
	 * size into cells. For example, a 100 px minimum width with 8 px padding on each side gives
	 * 116 px.
	 */
	int[] getSpanForWidget(ComponentName component, int minWidth, int minHeight,
			int[] spanXY) {

		Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(this, component, null);
		int minSpanX = (int) Math.ceil((minWidth + padding.left + padding.right));
		int minSpanY = (int) Math.ceil((minHeight + padding.top + padding.bottom));
		return CellLayout.rectToCell(getResources(), minSpanX, minSpanY, null);
	}

	public DragLayer getDragLayer() {
		return mDragLayer;
	}

	void showOutOfSpaceMessage() {
		Toast.makeText(this, getString(R.string.out_of_space),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only drops the two view references held by the info; widget ids are not released here.
	 */
	public void removeAppWidget(AppWidgetInfo appWidgetInfo) {
		if (appWidgetInfo.hostView != null) {
			appWidgetInfo.hostView = null;
		}
		if (appWidgetInfo.hostViewForLoop != null) {
			appWidgetInfo.hostViewForLoop = null;
		}
	}

	public LauncherAppWidgetHost getAppWidgetHost() {
		return mAppWidgetHost;
	}

	public void onCategoryBarMoveStart() {
		mIsPageMoving = true;
	}

	public void onCategoryBarMoveFinish() {
		// The category bar clears the moving flag only while it holds focus; onPagedViewMoveFinish
		// covers the other case.
		if (mIsFinishBindCategory && mAppCategoryBar.isFocused()) {
			mIsPageMoving = false;
		}
	}

	public void onPagedViewMoveStart() {
		mIsPageMoving = true;
	}

	public void onPagedViewMoveFinish() {
		if (mIsFinishBindCategory && !mAppCategoryBar.isFocused()) {
			mIsPageMoving = false;
		}
	}

	/**
	 * Finds the views, links the bar and workspace as each other's switch listeners, and gives the
	 * drag controller its workspace, scroller and delete target. The arrows then scroll the
	 * workspace only when no drag is in progress.
	 */
	private void setupViews() {
		final DragController dragController = mDragController;
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
		mWorkspace = (Workspace) mDragLayer.findViewById(R.id.workspace);
		mAppCategoryBar = (AppCategoryBar) mDragLayer
				.findViewById(R.id.categorybar);
		mDeleteTarget = (DeleteTarget) mDragLayer
				.findViewById(R.id.delete_target);
		mDeleteTarget.setLauncher(this);

		// The category bar starts with focus, so the first Menu press opens the category menu.
		mAppCategoryBar.requestFocus();

		mWorkspace.setAppCategoryBar(mAppCategoryBar);
		mAppCategoryBar.setWorkspace(mWorkspace);
		mWorkspace.setOnPagedViewSwitchListener(mAppCategoryBar);
		mDragLayer.setup(this, dragController);
		mAppCategoryBar.setOnCategroySwitchListener(mWorkspace);
		mAppCategoryBar
				.setOnFocusChangeListener(new AppCategoryBarOnFocusChangeListener());
		mAppCategoryBar.setOnLongClickListener(this);

		dragController.setWorkspace(mWorkspace);
		dragController.setScrollView(mDragLayer);
		dragController.setDragScoller(mWorkspace);
		dragController.setDeleteTarget(mDeleteTarget);
		mDeleteTarget.setDragController(dragController);
		mWorkspace.setup(dragController);

		mLeftArrow = (ImageView) mDragLayer.findViewById(R.id.left_arrow);
		mRightArrow = (ImageView) mDragLayer.findViewById(R.id.right_arrow);
		mLeftArrow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!mWorkspace.isDraging()) {
					mWorkspace.scrollLeft();	
				}
			}

		});
		mRightArrow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!mWorkspace.isDraging()) {
					mWorkspace.scrollRight();	
				}
			}

		});

	}

	/**
	 * When the category bar gains focus, every page hides its focus image and clears its stored
	 * from-cell, so no cell still looks focused.
	 */
	class AppCategoryBarOnFocusChangeListener implements View.OnFocusChangeListener {

		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				int childcount = mWorkspace.getChildCount();
				for (int i = 0; i < childcount; i++) {
					CellLayout cl = (CellLayout) mWorkspace.getChildAt(i);
					cl.getCellFocusedImageView().clearAnimation();
					cl.getCellFocusedImageView().setVisibility(View.INVISIBLE);
					cl.setFromX(CellLayout.NO_POSITION);
					cl.setFromY(CellLayout.NO_POSITION);
				}
			}

		}
	}

	private Resources mRes;

	class Padding {
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
	}

	private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// On scan results, the icon updates only when there is a BSSID, an SSID, an RSSI above
			// -150 and a nonzero IP address. The level from 0 to 3 picks the WiFi icon and
			// ethernet is shown as off.
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (null != mWifiInfo.getBSSID() && null != mWifiInfo.getSSID()) {
					if(mWifiInfo.getRssi()> -150
							&& mWifiInfo.getIpAddress() != 0){
						int rssi = mWifiInfo.getRssi();
						int wifiLevel = WifiManager.calculateSignalLevel(rssi, 4);

						mEthenetImageView
								.setImageResource(R.drawable.status_ethenet_unable);
						mWIFIImageView
								.setImageResource(mImageResource[wifiLevel]);
					}

				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					NetworkInfo nets[] = mConnectivityManager
							.getAllNetworkInfo();
					for (int i = 0; i < nets.length; i++) {
						// Entries are examined in the order the platform returns them. The first
						// ethernet entry posts its state and ends the loop, while each WiFi entry
						// before it posts WIFI_1 or WIFI_OUT.
						if (nets[i].getTypeName().toLowerCase()
								.contains("eth")) {
							if (nets[i].isConnected()) {

								mMessageHandler
										.sendEmptyMessage(ETHENET_IN);

							} else {
								mMessageHandler
										.sendEmptyMessage(ETHENET_OUT);
							}

							return;
						} else if (nets[i].getTypeName().toLowerCase()
								.contains("wifi")) {
							if (nets[i].isConnected()) {

								mMessageHandler
										.sendEmptyMessage(WIFI_1);

							} else {
								mMessageHandler
										.sendEmptyMessage(WIFI_OUT);
							}
						}
					}

				} catch (Exception e) {
					// Any exception while reading network info is logged and the icons stay
					// unchanged.
					Log.e(TAG,e.toString());
				}
			}
		}
	};
	
	private final BroadcastReceiver mBlueToothReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Every state other than STATE_ON, including the turning states and a missing
				// extra read as ERROR, shows Bluetooth as off.
				int blueState= intent.getIntExtra(
		                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				if (blueState == BluetoothAdapter.STATE_ON) {				
					mMessageHandler.sendEmptyMessage(BLUETOOTH_IN);
				}else {
					mMessageHandler.sendEmptyMessage(BLUETOOTH_OUT);
				}
			}
		}
	};

	/**
	 * Applies the status codes on the main thread. Ethernet in greys out WiFi and WIFI_1 greys out
	 * ethernet, so the two icons never both show as connected from these two codes.
	 */
	Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SD_IN:
				mSDImageView.setImageResource(R.drawable.status_sd);
				break;
			case SD_OUT:
				mSDImageView.setImageResource(R.drawable.status_sd_unable);
				break;
			case USB_IN:
				mUSBImageView.setImageResource(R.drawable.status_usb);
				break;
			case USB_OUT:
				mUSBImageView.setImageResource(R.drawable.status_usb_unable);
				break;
			case ETHENET_IN:
				mEthenetImageView
						.setImageResource(R.drawable.status_ethenet);
				mWIFIImageView
						.setImageResource(R.drawable.status_wifi_unable);
				break;
			case ETHENET_OUT:
				mEthenetImageView
						.setImageResource(R.drawable.status_ethenet_unable);
				break;
			case WIFI_1:
				mEthenetImageView
						.setImageResource(R.drawable.status_ethenet_unable);
				mWIFIImageView.setImageResource(R.drawable.status_wifi1);
				break;
			case WIFI_OUT:
				mWIFIImageView.setImageResource(R.drawable.status_wifi_unable);
				break;
			case BLUETOOTH_IN:
				mBTImageView.setImageResource(R.drawable.status_bt);
				break;
			case BLUETOOTH_OUT:
				mBTImageView.setImageResource(R.drawable.status_bt_unable);
				break;	
			default:
				break;
			}
		}
	};

	/**
	 * Repeats message 0 to start a WiFi scan every 10 seconds while the activity is resumed. A
	 * success resets the failure count; the third failure in a row stops the cycle until the next
	 * onResume.
	 */
	private class Scanner extends Handler {
		private int mRetry = 0;

		public void onResume() {
			// The hasMessages check stops repeated resumes from starting parallel scan cycles.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		public void onPause() {
			mRetry = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {
			if (mWifiManager.startScan()) {
				mRetry = 0;
			} else if (++mRetry >= 3) {
				mRetry = 0;
				return;
			}
			sendEmptyMessageDelayed(0, 10000);
		}
	}


}
