/*
 * Lists the installed activities that answer an intent action, each wrapped with its manifest
 * meta-data so callers can read int values with a fallback.
 */
package com.garradex.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ExtraPlugins {

	public static class DynActivityPlugin {
		private final Bundle metaData;

		DynActivityPlugin(Bundle metaData) {
			this.metaData = metaData;
		}

		public int getMetaDataInt(String key, int defaultValue) {
			// An activity that declares no meta-data has a null Bundle, so the default comes back.
			return metaData == null ? defaultValue : metaData.getInt(key, defaultValue);
		}
	}

	/** Activities answering the action, keyed by package/class name. */
	public static Map<String, DynActivityPlugin> getDynActivityPlugins(Context context, String action) {
		Map<String, DynActivityPlugin> plugins = new HashMap<String, DynActivityPlugin>();
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
			ActivityInfo ai = ri.activityInfo;
			// Keys take the form package/class; a later match with the same key replaces an
			// earlier one.
			plugins.put(ai.packageName + "/" + ai.name, new DynActivityPlugin(ai.metaData));
		}
		return plugins;
	}
}
