package com.evrebex.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;

/**
 * A widget placed on a page. Each widget is bound twice, appWidgetId for its page and
 * appWidgetIdForLoop for the loop copy of that page.
 */
class AppWidgetInfo extends ItemInfo {
	int appWidgetId;
	int appWidgetIdForLoop = -1;
	AppWidgetHostView hostView;
	AppWidgetHostView hostViewForLoop;

	AppWidgetInfo(int appWidgetId) {
		itemType = ITEM_TYPE_APPWIDGET;
		this.appWidgetId = appWidgetId;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(LauncherModel.Favorites.APPWIDGET_ID, appWidgetId);
		values.put(LauncherModel.Favorites.APPWIDGET_ID_FOR_LOOP, appWidgetIdForLoop);
	}
}
