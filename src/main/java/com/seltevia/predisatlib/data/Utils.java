package com.seltevia.predisatlib.data;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.R;

import java.util.ArrayList;
import java.util.List;

public abstract class Utils {
	/**
	 * Gets list of satellite IDs for multiple passes lookup.
	 * @return List of all satellite IDs for multiple passes lookup.
	 * @see #saveTenDayIds(List)
	 */
	public static List<Integer> getTenDayIds() {
		// Ids are kept as one space-separated string; trimming and collapsing runs of spaces
		// avoids empty tokens, and an empty preference yields no ids. A non-numeric token throws
		// NumberFormatException.
		String[] names = App.getPrefs().getString(App.getAppContext().getString(R.string.key_passTenDays), "").trim().replaceAll(" {2,}", " ").split(" ");
		List<Integer> ids = new ArrayList<Integer>();
		for(String name : names) {
			// Duplicates are dropped, keeping first-seen order.
			if(name.length() > 0 && !ids.contains(Integer.valueOf(name))) {
				ids.add(Integer.valueOf(name));
			}
		}
		return ids;
	}
	
	/**
	 * Saves list of satellite IDs for multiple passes lookup.
	 * @param ids List of satellite IDs to save.
	 * @see #getTenDayIds()
	 */
	public static void saveTenDayIds(List<Integer> ids) {
		String satIds = "";
		for(Integer id : ids) {
			// Single spaces match what getTenDayIds splits on; an empty list saves an empty
			// string.
			if(satIds.length() > 0) satIds += " ";
			satIds += id;
		}
		App.getPrefs().edit().putString(App.getAppContext().getString(R.string.key_passTenDays), satIds).apply();
	}
}
