package net.alvolia.meetyou.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.application.HuiyouApplication;

public class UserCredentialUtils {
    private static SharedPreferences preferences;
    private static String credentialKey = "UserCredential";

    /**
     * The file name comes from the userId at first call. After that the same preferences object is
     * reused for the rest of the process.
     */
    private static void initPreferences() {
        if (preferences == null) {
            preferences = HuiyouApplication.getInstance().getApplicationContext().getSharedPreferences(LoginInfo.getInstance().userId + "UserCredential", Context.MODE_PRIVATE);
        }
    }

    public static void saveUserCredential(String userCredential) {
        initPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(credentialKey, userCredential);
        editor.commit();
    }

    public static void clearUserCredential() {
        // Getting the credential returns "" both after clearing and when nothing was ever saved.
        saveUserCredential("");
    }

    public static String getUserCredential() {
        initPreferences();
        return preferences.getString(credentialKey, "");
    }
}
