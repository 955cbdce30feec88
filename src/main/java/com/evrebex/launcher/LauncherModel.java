/*
 * Loads the launcher's data and pushes it to a weakly held Callbacks in a fixed order, and writes
 * later changes to a single SQLite table. A load first reads the category rows, seeding them from
 * an XML resource when none exist. It then files stored apps and widgets under those categories by
 * screen number, queries the package manager for all apps, builds the settings shortcuts and reads
 * the browser bookmarks. The static sAppCategories map and sBookmarks list are the in-memory copy
 * that the add, move and delete helpers keep in step with the table. Package broadcasts rebuild
 * the all-apps list and report what was added, removed or changed.
 */
package com.evrebex.launcher;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Browser;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the categories and the items filed under them in a database, loads them together with
 * all apps, the settings entries and the browser bookmarks, and binds them to the launcher.
 * Everything runs on the main thread.
 */
public class LauncherModel extends BroadcastReceiver {
	private static final String TAG = "LauncherModel";

	private static final String DATABASE_NAME = "launcher.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TAG_CATEGORY = "category";

	/**
	 * categoryType of the categories the user adds.
	 */
	private static final int CATEGORY_TYPE_USER = 1;

	/**
	 * getBookMarkData reads these columns by position 0 to 3, so their order here must match those
	 * reads.
	 */
	private static final String[] BOOKMARK_PROJECTION = new String[] {
			"_id", "title", "url", "favicon" };

	/**
	 * Screen number -> category, in screen order: the order of the bar and the pages.
	 */
	static final HashMap<Integer, AppCategoryInfo> sAppCategories =
			new LinkedHashMap<Integer, AppCategoryInfo>();
	/**
	 * Rebuilt on each load by getBookMarkData; the launcher receives a copy, not this list.
	 */
	static final ArrayList<BookmarkInfo> sBookmarks = new ArrayList<BookmarkInfo>();

	/**
	 * Shared by the static helpers; set by the constructor, or lazily by getInstance if no model
	 * was built yet.
	 */
	private static DatabaseHelper sDbHelper;

	private final LauncherApplication mApp;
	private final IconCache mIconCache;
	/**
	 * A Handler made this way uses the constructing thread's looper, so queued loads run on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	private WeakReference<Callbacks> mCallbacks;
	/**
	 * The load still waiting in the queue, kept so stopLoader can cancel it.
	 */
	private Runnable mLoaderTask;

	/**
	 * The last all-apps list, kept to find what a package removal took away.
	 */
	private ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();

	/**
	 * loadAndBind calls startBinding, bindAppCategory, bindAllApplications, bindSettings,
	 * bindBrowserBookmark, bindWidget and finishBindingCategory in that order; the bindApps
	 * methods are called only from package broadcasts.
	 */
	public interface Callbacks {
		public void startBinding();
		public void bindAppCategory(HashMap<Integer, AppCategoryInfo> category);
		public void finishBindingCategory();
		public void bindAllApplications(ArrayList<ApplicationInfo> apps);
		public void bindAppsAdded(ArrayList<ApplicationInfo> apps);
		public void bindAppsUpdated(ArrayList<ApplicationInfo> apps);
		public void bindAppsRemoved(ArrayList<ApplicationInfo> allapps,
				ArrayList<ApplicationInfo> removeApps);
		public void bindBrowserBookmark(ArrayList<BookmarkInfo> items);
		public void bindSettings(ArrayList<ShortcutInfo> settings);
		public void bindWidget(ArrayList<AppWidgetInfo> appWidgets);
	}

	/**
	 * Columns of the one table. Categories are rows of itemType ITEM_TYPE_CATEGORY keyed by
	 * SCREEN; items are filed under a category by the same SCREEN.
	 */
	static final class Favorites {
		static final String TABLE_NAME = "favorites";

		static final String _ID = "_id";
		static final String TITLE = "title";
		static final String INTENT = "intent";
		static final String CONTAINER = "container";
		static final String SCREEN = "screen";
		static final String CELLX = "cellX";
		static final String CELLY = "cellY";
		static final String SPANX = "spanX";
		static final String SPANY = "spanY";
		static final String ITEM_TYPE = "itemType";
		/**
		 * Both widget id columns default to -1 in the schema, so rows that are not widgets hold -1
		 * there.
		 */
		static final String APPWIDGET_ID = "appWidgetId";
		static final String APPWIDGET_ID_FOR_LOOP = "appWidgetIdForLoop";
		static final String ICON = "icon";
		static final String ICON_ID = "iconId";
		static final String CATEGORY_TYPE = "categoryType";
		static final String TITLE_RESOURCE = "titleResource";
	}

	LauncherModel(LauncherApplication app, IconCache iconCache) {
		mApp = app;
		mIconCache = iconCache;
		// Each new model replaces the shared helper, so getInstance returns this one from then on.
		sDbHelper = new DatabaseHelper(app);
	}

	/**
	 * Sets the launcher the model binds to. It is only weakly held.
	 */
	void initialize(Callbacks callbacks) {
		// A fresh reference replaces the old one, so a previous launcher stops receiving binds.
		mCallbacks = new WeakReference<Callbacks>(callbacks);
	}

	/**
	 * Queues one load and bind on the main thread.
	 */
	void startLoader(final Context context, boolean isLaunching) {
		// Cancelling a queued but unstarted load first means that repeated calls lead to one load,
		// not several.
		stopLoader();
		mLoaderTask = new Runnable() {
			public void run() {
				// Cleared before loading so the field only ever names a task still waiting in the
				// queue.
				mLoaderTask = null;
				loadAndBind(context);
			}
		};
		mHandler.post(mLoaderTask);
	}

	void stopLoader() {
		if (mLoaderTask != null) {
			mHandler.removeCallbacks(mLoaderTask);
			mLoaderTask = null;
		}
	}

	private Callbacks getCallbacks() {
		return mCallbacks != null ? mCallbacks.get() : null;
	}

	private void loadAndBind(Context context) {
		// Categories must be loaded first, because loadItems files each row under the category its
		// screen names in sAppCategories.
		loadCategories(context);
		final ArrayList<AppWidgetInfo> widgets = loadItems(context);
		mAllApps = loadAllApps(context);
		final ArrayList<ShortcutInfo> settings = loadSettings(context);
		getBookMarkData(context);

		final Callbacks callbacks = getCallbacks();
		// Without a launcher the data is still loaded into the static lists and mAllApps; only the
		// binding is skipped.
		if (callbacks == null) {
			return;
		}
		callbacks.startBinding();
		callbacks.bindAppCategory(sAppCategories);
		// Copies are passed so the launcher can change its lists without touching mAllApps or
		// sBookmarks; sAppCategories itself is passed directly.
		callbacks.bindAllApplications(new ArrayList<ApplicationInfo>(mAllApps));
		callbacks.bindSettings(settings);
		callbacks.bindBrowserBookmark(new ArrayList<BookmarkInfo>(sBookmarks));
		callbacks.bindWidget(widgets);
		callbacks.finishBindingCategory();
	}

	/**
	 * Seeds the built-in categories into an empty table, then rebuilds sAppCategories.
	 */
	private void loadCategories(Context context) {
		final SQLiteDatabase db = getInstance(context).getWritableDatabase();
		final String[] categoryArgs = new String[] {
				String.valueOf(ItemInfo.ITEM_TYPE_CATEGORY) };
		// Seeding depends only on the count, so built-in categories come back only once every
		// category row is gone.
		if (DatabaseUtils.queryNumEntries(db, Favorites.TABLE_NAME,
				Favorites.ITEM_TYPE + "=?", categoryArgs) == 0) {
			loadDefaultCategories(context, db);
		}

		sAppCategories.clear();
		final Resources res = context.getResources();
		// Rows ordered by SCREEN, so the LinkedHashMap keeps categories in screen order.
		final Cursor c = db.query(Favorites.TABLE_NAME, null, Favorites.ITEM_TYPE + "=?",
				categoryArgs, null, null, Favorites.SCREEN);
		try {
			final int idIndex = c.getColumnIndexOrThrow(Favorites._ID);
			final int screenIndex = c.getColumnIndexOrThrow(Favorites.SCREEN);
			final int titleIndex = c.getColumnIndexOrThrow(Favorites.TITLE);
			final int titleResourceIndex = c.getColumnIndexOrThrow(Favorites.TITLE_RESOURCE);
			final int iconIdIndex = c.getColumnIndexOrThrow(Favorites.ICON_ID);
			final int categoryTypeIndex = c.getColumnIndexOrThrow(Favorites.CATEGORY_TYPE);
			while (c.moveToNext()) {
				AppCategoryInfo info = new AppCategoryInfo();
				info.id = c.getLong(idIndex);
				info.screen = c.getInt(screenIndex);
				info.title = c.getString(titleIndex);
				info.titleResource = c.getString(titleResourceIndex);
				info.iconId = c.getInt(iconIdIndex);
				info.categoryType = c.getInt(categoryTypeIndex);
				// getIdentifier with a null type and package needs titleResource in full
				// package:type/entry form. The title is looked up again on every load, so any
				// title stored for such a row is replaced here.
				if (info.categoryType == 0) {
					// Built-in categories are named by their title resource
					info.title = res.getString(res.getIdentifier(info.titleResource, null, null));
				}
				// A second row with the same screen replaces the earlier one in the map.
				sAppCategories.put(info.screen, info);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts one row per category element of R.xml.default_workspace.
	 */
	private void loadDefaultCategories(Context context, SQLiteDatabase db) {
		final XmlResourceParser parser = context.getResources().getXml(R.xml.default_workspace);
		final AttributeSet attrs = Xml.asAttributeSet(parser);
		final ContentValues values = new ContentValues();
		try {
			int type;
			// Only category start tags are used; every other event, including end tags and text,
			// is passed over.
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG || !TAG_CATEGORY.equals(parser.getName())) {
					continue;
				}
				// Read through the Favorite styleable, so a missing screen or categoryType reads
				// as 0 and a missing icon as resource 0.
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Favorite);
				AppCategoryInfo info = new AppCategoryInfo();
				info.screen = a.getInt(R.styleable.Favorite_screen, 0);
				info.titleResource = a.getString(R.styleable.Favorite_title);
				info.iconId = a.getResourceId(R.styleable.Favorite_icon, 0);
				info.categoryType = a.getInt(R.styleable.Favorite_categoryType, 0);
				a.recycle();

				// One ContentValues is reused for every row, so it is emptied before each fill.
				values.clear();
				putCategoryValues(values, info);
				db.insert(Favorites.TABLE_NAME, null, values);
			}
		} catch (XmlPullParserException e) {
			// A parse error ends the seeding; rows already inserted stay in the table.
			Log.w(TAG, "Got exception parsing categories.", e);
		} catch (IOException e) {
			Log.w(TAG, "Got exception parsing categories.", e);
		} finally {
			parser.close();
		}
	}

	private static void putCategoryValues(ContentValues values, AppCategoryInfo info) {
		// The shared position columns are written through onAddToDatabase, then the columns only
		// categories use.
		info.onAddToDatabase(values);
		values.put(Favorites.TITLE_RESOURCE, info.titleResource);
		values.put(Favorites.ICON_ID, info.iconId);
		values.put(Favorites.CATEGORY_TYPE, info.categoryType);
	}

	/**
	 * Files the stored apps and widgets under their categories. Returns the widgets.
	 */
	private ArrayList<AppWidgetInfo> loadItems(Context context) {
		final ArrayList<AppWidgetInfo> widgets = new ArrayList<AppWidgetInfo>();
		final SQLiteDatabase db = getInstance(context).getWritableDatabase();
		// Every row that is not a category, in ascending id order.
		final Cursor c = db.query(Favorites.TABLE_NAME, null, Favorites.ITEM_TYPE + "!=?",
				new String[] { String.valueOf(ItemInfo.ITEM_TYPE_CATEGORY) }, null, null,
				Favorites._ID);
		try {
			final int idIndex = c.getColumnIndexOrThrow(Favorites._ID);
			final int itemTypeIndex = c.getColumnIndexOrThrow(Favorites.ITEM_TYPE);
			final int titleIndex = c.getColumnIndexOrThrow(Favorites.TITLE);
			final int intentIndex = c.getColumnIndexOrThrow(Favorites.INTENT);
			final int containerIndex = c.getColumnIndexOrThrow(Favorites.CONTAINER);
			final int screenIndex = c.getColumnIndexOrThrow(Favorites.SCREEN);
			final int cellXIndex = c.getColumnIndexOrThrow(Favorites.CELLX);
			final int cellYIndex = c.getColumnIndexOrThrow(Favorites.CELLY);
			final int spanXIndex = c.getColumnIndexOrThrow(Favorites.SPANX);
			final int spanYIndex = c.getColumnIndexOrThrow(Favorites.SPANY);
			final int appWidgetIdIndex = c.getColumnIndexOrThrow(Favorites.APPWIDGET_ID);
			final int appWidgetIdForLoopIndex =
					c.getColumnIndexOrThrow(Favorites.APPWIDGET_ID_FOR_LOOP);

			while (c.moveToNext()) {
				// Rows are matched to categories by their SCREEN value in sAppCategories.
				final AppCategoryInfo category = sAppCategories.get(c.getInt(screenIndex));
				final int itemType = c.getInt(itemTypeIndex);
				ItemInfo item;
				if (itemType == ItemInfo.ITEM_TYPE_APPLICATION) {
					Intent intent;
					try {
						// The intent was stored with toUri(0) by ApplicationInfo.onAddToDatabase;
						// a row that fails to parse is logged and left out of this load.
						intent = Intent.parseUri(c.getString(intentIndex), 0);
					} catch (URISyntaxException e) {
						Log.w(TAG, "Bad intent in row " + c.getLong(idIndex), e);
						continue;
					}
					ApplicationInfo info = new ApplicationInfo();
					info.intent = intent;
					info.title = c.getString(titleIndex);
					info.componentName = intent.getComponent();
					// The title comes from the row, while the icon is resolved fresh through the
					// cache and is null when no activity matches the intent.
					info.iconBitmap = mIconCache.getIcon(intent);
					item = info;
				} else if (itemType == ItemInfo.ITEM_TYPE_APPWIDGET) {
					AppWidgetInfo info = new AppWidgetInfo(c.getInt(appWidgetIdIndex));
					info.appWidgetIdForLoop = c.getInt(appWidgetIdForLoopIndex);
					// Widgets go both into this list for bindWidget and into their category's
					// itemList below.
					widgets.add(info);
					item = info;
				} else {
					// Rows of any other item type, such as shortcuts, are not loaded.
					continue;
				}
				item.id = c.getLong(idIndex);
				item.container = c.getLong(containerIndex);
				item.screen = c.getInt(screenIndex);
				item.cellX = c.getInt(cellXIndex);
				item.cellY = c.getInt(cellYIndex);
				item.spanX = c.getInt(spanXIndex);
				item.spanY = c.getInt(spanYIndex);
				category.itemList.add(item);
			}
		} finally {
			c.close();
		}
		return widgets;
	}

	/**
	 * Every launchable activity that GeniusUtils.filterApp keeps, in the package manager's order.
	 */
	private ArrayList<ApplicationInfo> loadAllApps(Context context) {
		final PackageManager pm = context.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

		final ArrayList<ApplicationInfo> allApps = new ArrayList<ApplicationInfo>();
		for (ResolveInfo ri : apps) {
			// GeniusUtils.filterApp decides from the package name alone whether an activity
			// appears.
			if (GeniusUtils.filterApp(ri.activityInfo.packageName)) {
				ApplicationInfo info = new ApplicationInfo(ri, mIconCache);
				// The all-apps screen number makes CellLayout pick these items up as copies, so
				// the grid keeps its own entry.
				info.screen = CellLayout.SCREEN_ALLAPPS;
				allApps.add(info);
			}
		}
		return allApps;
	}

	private ArrayList<ShortcutInfo> loadSettings(Context context) {
		final ArrayList<ShortcutInfo> settings = new ArrayList<ShortcutInfo>();
		// Built fresh on each load in this order; the ethernet, bluetooth and display entries
		// appear only when GeniusUtils reports them available.
		addSetting(context, settings, R.string.wifi_setting, R.drawable.ic_settings_wireless,
				Settings.ACTION_WIFI_SETTINGS);
		if (GeniusUtils.hwHasEthernet()) {
			addSetting(context, settings, R.string.ethernet_setting,
					R.drawable.ic_settings_ethernet, "android.settings.ETHERNET_SETTINGS");
		}
		if (GeniusUtils.supportBlueTooth()) {
			addSetting(context, settings, R.string.bluetooth_setting, R.drawable.ic_settings_bt,
					Settings.ACTION_BLUETOOTH_SETTINGS);
		}
		if (GeniusUtils.platformHasDisplaySettings()) {
			addSetting(context, settings, R.string.display_setting,
					R.drawable.ic_settings_display, Settings.ACTION_DISPLAY_SETTINGS);
		}
		addSetting(context, settings, R.string.application_setting,
				R.drawable.ic_settings_sound_main, Settings.ACTION_APPLICATION_SETTINGS);
		addSetting(context, settings, R.string.factory_setting, R.drawable.ic_settings_privacy,
				Settings.ACTION_PRIVACY_SETTINGS);
		addSetting(context, settings, R.string.storage_setting, R.drawable.ic_settings_sync,
				Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		addSetting(context, settings, R.string.language_setting,
				R.drawable.ic_settings_language, Settings.ACTION_LOCALE_SETTINGS);
		addSetting(context, settings, R.string.system_upgrade_setting,
				R.drawable.ic_settings_upgrade, Settings.ACTION_DEVICE_INFO_SETTINGS);
		addSetting(context, settings, R.string.date_setting, R.drawable.ic_settings_date_time,
				Settings.ACTION_DATE_SETTINGS);
		addSetting(context, settings, R.string.about_setting, R.drawable.ic_settings_about,
				Settings.ACTION_DEVICE_INFO_SETTINGS);
		addSetting(context, settings, R.string.sound_setting, R.drawable.ic_settings_sound,
				Settings.ACTION_SOUND_SETTINGS);
		addSetting(context, settings, R.string.autopower_setting,
				R.drawable.ic_settings_auto_power, Settings.ACTION_SETTINGS);
		addSetting(context, settings, R.string.mouse_trackpad_setting,
				R.drawable.ic_settings_mouse_trackpad, Settings.ACTION_INPUT_METHOD_SETTINGS);
		addSetting(context, settings, R.string.accounts_sync_setting, R.drawable.ic_settings_sync,
				Settings.ACTION_SYNC_SETTINGS);
		return settings;
	}

	private static void addSetting(Context context, ArrayList<ShortcutInfo> settings,
			int titleId, int iconId, String action) {
		Intent intent = new Intent(action);
		// NEW_TASK lets the settings screen start in its own task when launched from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ShortcutInfo info = new ShortcutInfo(context.getString(titleId), intent, iconId);
		info.screen = CellLayout.SCREEN_SETTINGS;
		settings.add(info);
	}

	/**
	 * Reloads sBookmarks from the browser's bookmarks. Without a browser the list stays empty.
	 */
	void getBookMarkData(Context context) {
		// Cleared before the query so bookmarks from an earlier load never linger, even when the
		// query returns nothing.
		sBookmarks.clear();
		// The bookmark flag filters out the browser history rows kept in the same provider.
		final Cursor c = context.getContentResolver().query(Browser.BOOKMARKS_URI,
				BOOKMARK_PROJECTION, "bookmark = ?", new String[] { "1" }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				BookmarkInfo info = new BookmarkInfo();
				info.id = c.getLong(0);
				info.title = c.getString(1);
				info.uri = c.getString(2);
				byte[] data = c.getBlob(3);
				// A missing favicon leaves iconBitmap unset; decodeByteArray returns null for data
				// it cannot decode.
				if (data != null) {
					info.iconBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				info.screen = CellLayout.SCREEN_BOOKMARKS;
				sBookmarks.add(info);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Stores a user category on the given screen and adds it to sAppCategories.
	 */
	AppCategoryInfo addAppCategory(Context context, String title, int iconId, int screen,
			boolean notify) {
		AppCategoryInfo info = new AppCategoryInfo();
		info.title = title;
		info.iconId = iconId;
		info.screen = screen;
		// With a non-zero categoryType, loadCategories keeps this title instead of replacing it
		// from a resource.
		info.categoryType = CATEGORY_TYPE_USER;

		ContentValues values = new ContentValues();
		putCategoryValues(values, info);
		// insert returns the new row id, or -1 if it fails, and that value becomes info.id.
		info.id = getInstance(context).getWritableDatabase().insert(Favorites.TABLE_NAME, null,
				values);
		// A new screen is appended to the end of the LinkedHashMap rather than placed in screen
		// order; the next load sorts it. An existing screen keeps its position and gets the new
		// category.
		sAppCategories.put(screen, info);
		return info;
	}

	/**
	 * Deletes the category and the items filed under it, releasing the ids of its widgets.
	 */
	void deleteAppCategory(Context context, AppCategoryInfo info) {
		final SQLiteDatabase db = getInstance(context).getWritableDatabase();
		final String screen = String.valueOf(info.screen);

		// Widget rows of this category are read before the delete so both of each widget's ids can
		// be released through the widget host.
		final Cursor c = db.query(Favorites.TABLE_NAME, new String[] {
				Favorites.APPWIDGET_ID, Favorites.APPWIDGET_ID_FOR_LOOP },
				Favorites.SCREEN + "=? AND " + Favorites.ITEM_TYPE + "=?",
				new String[] { screen, String.valueOf(ItemInfo.ITEM_TYPE_APPWIDGET) },
				null, null, null);
		try {
			// The host is built only when there is at least one widget to release.
			if (c.getCount() > 0) {
				LauncherAppWidgetHost host = new LauncherAppWidgetHost(context,
						CVTLauncher.APPWIDGET_HOST_ID);
				while (c.moveToNext()) {
					host.deleteAppWidgetId(c.getInt(0));
					host.deleteAppWidgetId(c.getInt(1));
				}
			}
		} finally {
			c.close();
		}

		// One delete removes the category row by its id and every item row filed under the same
		// screen.
		db.delete(Favorites.TABLE_NAME, Favorites._ID + "=? OR " + Favorites.SCREEN + "=?",
				new String[] { String.valueOf(info.id), screen });
		// The in-memory list and map entry are cleared too, so they match the table.
		info.itemList.clear();
		sAppCategories.remove(info.screen);
	}

	void updateCategory(Context context, AppCategoryInfo info, String title, int iconId) {
		info.title = title;
		info.iconId = iconId;

		ContentValues values = new ContentValues();
		values.put(Favorites.TITLE, title);
		values.put(Favorites.ICON_ID, iconId);
		// Only title and icon are written; for a built-in category the next load rebuilds the
		// title from its resource, overriding this stored title.
		getInstance(context).getWritableDatabase().update(Favorites.TABLE_NAME, values,
				Favorites._ID + "=?", new String[] { String.valueOf(info.id) });
	}

	/**
	 * Stores the item and files it under the category of its screen.
	 */
	static void addItemToDatabase(Context context, ItemInfo item, boolean notify) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		// The new row id is kept on the item so later moves and deletes find its row.
		item.id = getInstance(context).getWritableDatabase().insert(Favorites.TABLE_NAME, null,
				values);

		// An item whose screen has no category is stored but not filed in memory.
		AppCategoryInfo category = sAppCategories.get(item.screen);
		if (category != null) {
			category.itemList.add(item);
		}
	}

	static void addWidgetToDatabase(Context context, AppWidgetInfo item, boolean notify) {
		// Widgets take the same path; their two ids go into the row through
		// AppWidgetInfo.onAddToDatabase.
		addItemToDatabase(context, item, notify);
	}

	/**
	 * Writes the item's current screen and cell, and refiles it under that screen's category.
	 */
	static void moveItemInDatabase(Context context, ItemInfo item) {
		// Only screen and cells are written; type and span stay as stored.
		ContentValues values = new ContentValues();
		values.put(Favorites.SCREEN, item.screen);
		values.put(Favorites.CELLX, item.cellX);
		values.put(Favorites.CELLY, item.cellY);
		getInstance(context).getWritableDatabase().update(Favorites.TABLE_NAME, values,
				Favorites._ID + "=?", new String[] { String.valueOf(item.id) });

		// Taking the item out of every category first keeps it from being listed twice, whether it
		// stayed on its screen or moved to another.
		removeFromCategories(item);
		AppCategoryInfo category = sAppCategories.get(item.screen);
		if (category != null) {
			category.itemList.add(item);
		}
	}

	static void deleteItemFromDatabase(Context context, ItemInfo item, boolean notify) {
		getInstance(context).getWritableDatabase().delete(Favorites.TABLE_NAME,
				Favorites._ID + "=?", new String[] { String.valueOf(item.id) });
		removeFromCategories(item);
	}

	/**
	 * Takes the item, or the loaded item of the same row, out of every category's itemList.
	 */
	private static void removeFromCategories(ItemInfo item) {
		for (AppCategoryInfo category : sAppCategories.values()) {
			Iterator<ItemInfo> it = category.itemList.iterator();
			while (it.hasNext()) {
				ItemInfo info = it.next();
				// Matching by id also catches a different object for the same row, such as one
				// made with the ItemInfo copy constructor; an item never stored (NO_ID) matches
				// only itself.
				if (info == item || (item.id != ItemInfo.NO_ID && info.id == item.id)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Drops the widget views the stored items still point to.
	 */
	void unbindWorkspaceItems() {
		for (AppCategoryInfo category : sAppCategories.values()) {
			for (ItemInfo item : category.itemList) {
				// These infos live on in the static map, so clearing the references lets the
				// dropped views be collected.
				if (item instanceof AppWidgetInfo) {
					((AppWidgetInfo) item).hostView = null;
					((AppWidgetInfo) item).hostViewForLoop = null;
				}
			}
		}
	}

	/**
	 * Package added, removed or changed: rebuilds the all-apps list and tells the launcher.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Package broadcasts carry a package: URI whose scheme-specific part is the package name.
		final String packageName = intent.getData().getSchemeSpecificPart();
		// EXTRA_REPLACING is set when a package is updated, which sends a remove and then an add
		// for the same package.
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

		// The icons of the package may have changed
		final ArrayList<ApplicationInfo> oldApps = mAllApps;
		// The package's cache entries are dropped before the reload, so loadAllApps reads their
		// labels and icons fresh.
		for (ApplicationInfo info : oldApps) {
			if (packageName.equals(info.componentName.getPackageName())) {
				mIconCache.remove(info.componentName);
			}
		}
		// Reloaded with the application context, not the receiver's context.
		mAllApps = loadAllApps(mApp);

		final Callbacks callbacks = getCallbacks();
		if (callbacks == null) {
			return;
		}
		final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>(mAllApps);
		// Example: a fresh install arrives as ADDED without replacing and reaches bindAppsAdded;
		// an update sends REMOVED and ADDED, both replacing, and each reaches bindAppsUpdated, as
		// PACKAGE_CHANGED does.
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
			callbacks.bindAppsAdded(apps);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
			final ArrayList<ApplicationInfo> removed = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo info : oldApps) {
				// Removed entries are old entries of this package whose component is missing from
				// the new list; components are compared because the new list holds new objects.
				if (packageName.equals(info.componentName.getPackageName())
						&& !containsComponent(mAllApps, info)) {
					removed.add(info);
				}
			}
			callbacks.bindAppsRemoved(apps, removed);
		} else {
			callbacks.bindAppsUpdated(apps);
		}
	}

	/**
	 * Linear scan that compares components with equals, not object identity.
	 */
	static boolean containsComponent(ArrayList<ApplicationInfo> apps,
			ApplicationInfo app) {
		for (ApplicationInfo info : apps) {
			if (info.componentName.equals(app.componentName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lazily creates the helper with the application context if no model has set it yet.
	 */
	static DatabaseHelper getInstance(Context context) {
		if (sDbHelper == null) {
			sDbHelper = new DatabaseHelper(context.getApplicationContext());
		}
		return sDbHelper;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Declaring _id INTEGER PRIMARY KEY makes it SQLite's rowid, the value insert returns.
			db.execSQL("CREATE TABLE " + Favorites.TABLE_NAME + " ("
					+ Favorites._ID + " INTEGER PRIMARY KEY,"
					+ Favorites.TITLE + " TEXT,"
					+ Favorites.INTENT + " TEXT,"
					+ Favorites.CONTAINER + " INTEGER,"
					+ Favorites.SCREEN + " INTEGER,"
					+ Favorites.CELLX + " INTEGER,"
					+ Favorites.CELLY + " INTEGER,"
					+ Favorites.SPANX + " INTEGER,"
					+ Favorites.SPANY + " INTEGER,"
					+ Favorites.ITEM_TYPE + " INTEGER,"
					+ Favorites.APPWIDGET_ID + " INTEGER NOT NULL DEFAULT -1,"
					+ Favorites.APPWIDGET_ID_FOR_LOOP + " INTEGER NOT NULL DEFAULT -1,"
					+ Favorites.ICON + " BLOB,"
					+ Favorites.ICON_ID + " INTEGER,"
					+ Favorites.CATEGORY_TYPE + " INTEGER,"
					+ Favorites.TITLE_RESOURCE + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only one version so far
		}
	}
}
