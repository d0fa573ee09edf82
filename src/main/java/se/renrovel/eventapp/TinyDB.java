/*
 * Reads and writes string settings and string lists in the app's default SharedPreferences. A list
 * is stored under its key as the text of a JSON array and rebuilt entry by entry on read, so
 * getList and putList must be used as a pair for a key.
 */
package se.renrovel.eventapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's settings and lists on SharedPreferences. A list is kept as a JSON array, so its
 * entries may hold any text, ", " included.
 */
public class TinyDB {

	private final SharedPreferences preferences;

	public TinyDB(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public ArrayList<String> getList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// An absent key reads as "[]" and gives an empty list. Text that doesn't parse as an
			// array is printed and also gives an empty list.
			JSONArray array = new JSONArray(preferences.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void putList(String key, ArrayList<String> list) {
		// apply writes to disk in the background, but the in-memory value changes at once, so a
		// getList right after sees the new list.
		preferences.edit().putString(key, new JSONArray(list).toString()).apply();
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
}
