package com.evrebex.launcher;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The launcher's widget host. Widget ids are allocated under the host id.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {
	public LauncherAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}
}
