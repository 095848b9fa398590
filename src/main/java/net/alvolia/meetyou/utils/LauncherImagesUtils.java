/*
 * Keeps the launcher image URL, its JSON data and the last show time in a private
 * SharedPreferences file, which is created lazily on first use. checkUpdate compares the id field
 * of new JSON data with the stored data to decide whether the image changed.
 */
package net.alvolia.meetyou.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.alvolia.meetyou.application.HuiyouApplication;

import org.json.JSONObject;

public class LauncherImagesUtils {

	private static SharedPreferences preferences;

	/**
	 * Creates the preferences on the first call, re-checking under the class lock so concurrent
	 * first callers do not each create it.
	 */
	private static void ensurePreferences() {
		if (preferences == null) {
			synchronized (LauncherImagesUtils.class) {
				if (preferences == null) {
					preferences = HuiyouApplication.getInstance()
							.getApplicationContext()
							.getSharedPreferences("imagejson", Context.MODE_PRIVATE);
				}
			}
		}
	}

	public static void saveImageJSON(String imageurl, String data) {
		ensurePreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("imageurl", imageurl);
		editor.putString("data", data);
		// commit writes synchronously and blocks the caller until the write finishes.
		editor.commit();
	}

	public static String[] getImageJSON() {
		ensurePreferences();
		String[] s= {preferences.getString("imageurl", ""),
				preferences.getString("data", "")};
		return s;
	}

	public static void resetShowTime(String data) {
		ensurePreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("data", data);
		editor.commit();
	}
	/**
	 * Returns true when there is no stored data or the ids differ. It returns false when the ids
	 * match, or when either JSON fails to parse or lacks an integer id. Example: stored id 3 and
	 * new id 3 give false.
	 */
	public static boolean checkUpdate(String data){
		boolean b = true;
		try {
			JSONObject newData = new JSONObject(data);
			String old_data = getImageJSON()[1];
			if(!old_data.equals("")){
				JSONObject oldData = new JSONObject(old_data);
				if (newData.getInt("id") == oldData.getInt("id")) {
					b = false;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	public static void setLastTime(long nowTime) {
		ensurePreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lasttime", nowTime);
		editor.commit();
	}

	public static long getLastTime() {
		ensurePreferences();
		return preferences.getLong("lasttime", 0);
	}
	public static String getLocalImagePath(String url){
		// Keeps the URL's extension from its last dot, so a URL ending in ".png" maps to
		// launcher_img.png under the data path. A URL with no dot throws.
		return Consts.getDataPath()+ "launcher_img" + url.substring(url.lastIndexOf("."));
	}
}
