package com.lanvevan.tracker.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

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

        public boolean getHaschild() {
            return haschild;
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
    }

    public AccountInfo getLoginAccountInfo() {
        return mAccountInfo;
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
}
