package com.lanvevan.tracker.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open screens, the topmost one as {@link #mTopContext}, and the
 * logged-in account's info.
 */
public class GpsApplication extends Application {
    private static GpsApplication instance;
    public static Context mTopContext;
    private final List<Activity> activities = new ArrayList<>();
    public AccountInfo mAccountInfo = new AccountInfo();
    /** The logged-in account as it logged in; {@link #mAccountInfo} follows the device opened. */
    private AccountInfo mLoginAccountInfo = new AccountInfo();
    /** The customer the home tabs show: the logged-in one, until another is chosen. */
    private AccountInfo mCustomAccountInfo = new AccountInfo();
    /**
     * How many times the home tabs loaded the customer's devices since it was set to 0; a tab
     * reloads while it is below 2, so setting it to 0 makes the tabs reload on their next resume.
     */
    public static int mHasRefreshMo = 0;

    /**
     * The account info the screens read: for a device account its device, for a customer or
     * dealer the customer (whose name stands in devicename).
     */
    public static class AccountInfo {
        private long customerid;
        private long deviceid;
        private String devicename;
        private boolean haschild;

        public long getCustomerid() {
            return customerid;
        }

        public long getDeviceid() {
            return deviceid;
        }

        public String getDevicename() {
            return devicename;
        }

        public Boolean getHaschild() {
            return haschild;
        }

        private AccountInfo copy() {
            AccountInfo info = new AccountInfo();
            info.customerid = customerid;
            info.deviceid = deviceid;
            info.devicename = devicename;
            info.haschild = haschild;
            return info;
        }
    }

    public static GpsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mTopContext = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                mTopContext = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopContext = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                if (mTopContext == activity) {
                    mTopContext = activities.isEmpty() ? GpsApplication.this : activities.get(activities.size() - 1);
                }
            }
        });
        iniAccountInfo();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Reads the logged-in account's info from the saved account.
     */
    public void iniAccountInfo() {
        ShareDataUser user = new ShareDataUser(this);
        AccountInfo info = new AccountInfo();
        if (user.getInt("customertype", 0) == 9) {
            info.deviceid = user.getLong("deviceid", 0);
            info.devicename = user.getString("devicename", "");
        } else {
            info.customerid = user.getLong("customerid", 0);
            info.devicename = user.getString("name", "");
            info.haschild = user.getBoolean("hasChild", false);
        }
        mAccountInfo = info;
        mLoginAccountInfo = info.copy();
        mCustomAccountInfo = info.copy();
    }

    public AccountInfo getLoginAccountInfo() {
        return mLoginAccountInfo;
    }

    /**
     * The account info with the device opened last (see {@link #setAccDeviceId}); null after
     * {@link #setmAccountInfoNull} until the next login.
     */
    public AccountInfo getAccInfo() {
        return mAccountInfo;
    }

    public AccountInfo getCustomAccInfo() {
        return mCustomAccountInfo;
    }

    /**
     * Chooses the customer the home tabs show (one below the logged-in one, from the customer
     * tree); they load its devices on their next resume.
     */
    public void setCustomAccInfo(long customerid, String name, boolean haschild) {
        AccountInfo info = new AccountInfo();
        info.customerid = customerid;
        info.devicename = name;
        info.haschild = haschild;
        mCustomAccountInfo = info;
    }

    /**
     * Remembers the device the user opened.
     */
    public void setAccDeviceId(long deviceid) {
        if (mAccountInfo != null) {
            mAccountInfo.deviceid = deviceid;
        }
    }

    /**
     * Logout: the home tabs show no customer until the next login.
     */
    public void setmCustomAccountInfoNull() {
        mCustomAccountInfo = new AccountInfo();
    }

    public void setmAccountInfoNull() {
        mAccountInfo = null;
    }

    /**
     * Logout: no account is logged in until the next login.
     */
    public void setLoginAccountInfoNone() {
        mLoginAccountInfo = new AccountInfo();
    }

    /**
     * Closes every open screen but those of the given class.
     */
    public void FinishActivityWithout(Class<?> keep) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!keep.isInstance(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every open screen: the app's own exit.
     */
    @Override
    public void onTerminate() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * The folder of the app's temporary pictures (picked, cropped, to upload), ending with "/";
     * the FileProvider (res/xml/file_paths) shares it.
     */
    public static String getTempDataPath() {
        java.io.File dir = new java.io.File(instance.getCacheDir(), "temp");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
