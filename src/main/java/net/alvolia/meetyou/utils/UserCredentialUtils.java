/*
 * Keeps one credential string per logged-in user in a private SharedPreferences file named from
 * the user id. Every read and write calls initPreferences first, so it always targets the current
 * user's file.
 */
package net.alvolia.meetyou.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.application.HuiyouApplication;

public class UserCredentialUtils {
    private static SharedPreferences preferences;
    private static String preferencesName;
    private static String credentialKey = "UserCredential";

    /**
     * The file name comes from the current userId. The preferences object is reused until the
     * userId changes.
     */
    private static void initPreferences() {
        String name = LoginInfo.getInstance().userId + "UserCredential";
        // Reopens the file only when the user id has changed, so a new login never reads the
        // previous user's credential.
        if (preferences == null || !name.equals(preferencesName)) {
            preferences = HuiyouApplication.getInstance().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            preferencesName = name;
        }
    }

    public static void saveUserCredential(String userCredential) {
        initPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(credentialKey, userCredential);
        editor.commit();
    }

    public static void clearUserCredential() {
        // Stores an empty string rather than removing the key; getUserCredential returns "" in
        // both cases.
        saveUserCredential("");
    }

    public static String getUserCredential() {
        initPreferences();
        return preferences.getString(credentialKey, "");
    }
}
