package com.lanvevan.tracker.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The saved accounts, newest first: index 1 is the account last logged in, up to
 * {@link Constants.Config#MaxLoginAccount}. Each keeps its uid, MD5 password and account info.
 */
public class ShareDataUser extends ShareData {
    private final Context context;

    public ShareDataUser(Context context) {
        this(context, 1);
    }

    public ShareDataUser(Context context, int index) {
        super(context, "ShareDataUser" + index);
        this.context = context.getApplicationContext();
    }

    private SharedPreferences slot(int index) {
        return context.getSharedPreferences("ShareDataUser" + index, Context.MODE_PRIVATE);
    }

    private void copy(int from, int to) {
        SharedPreferences.Editor editor = slot(to).edit().clear();
        for (Map.Entry<String, ?> e : slot(from).getAll().entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) editor.putString(e.getKey(), (String) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
        }
        editor.commit();
    }

    /**
     * Puts the account first: an account already saved moves up, a new one pushes the oldest out.
     */
    public void saveLoginAccount(String uid, String md5Password, boolean savePassword, boolean autoLogin) {
        int max = Constants.Config.MaxLoginAccount;
        int found = max;
        for (int i = 1; i <= max; i++) {
            if (uid.equals(slot(i).getString("uid", null))) {
                found = i;
                break;
            }
        }
        for (int i = found; i > 1; i--) {
            copy(i - 1, i);
        }
        if (found != 1) {
            getPreferences().edit().clear().commit();
        }
        getPreferences().edit().putString("uid", uid).putString("password", md5Password)
                .putBoolean("savePassword", savePassword).putBoolean("autoLogin", autoLogin).commit();
    }

    public void changePw(String md5Password) {
        setString("password", md5Password);
    }

    /**
     * Removes the saved account at index (1 to 3); the ones after it move up.
     */
    public void delUserByIndex(int index) {
        int max = Constants.Config.MaxLoginAccount;
        for (int i = index; i < max; i++) {
            copy(i + 1, i);
        }
        slot(max).edit().clear().commit();
    }
}
