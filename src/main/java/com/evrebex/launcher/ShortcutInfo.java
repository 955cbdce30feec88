package com.evrebex.launcher;

import android.content.Intent;

/**
 * A settings entry: a title, the settings screen it opens and an icon resource.
 */
class ShortcutInfo extends ItemInfo {
	CharSequence title;
	Intent intent;
	int iconResId;

	ShortcutInfo(CharSequence title, Intent intent, int iconResId) {
		itemType = ITEM_TYPE_SHORTCUT;
		this.title = title;
		this.intent = intent;
		this.iconResId = iconResId;
	}
}
