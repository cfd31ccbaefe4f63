/*
 * Static helpers that send app events to three analytics libraries: Flurry, Google Analytics
 * through EasyTracker, and Adobe Mobile. start and stop bracket an activity's visible life and
 * should be paired per activity, since each starts a session or lifecycle collection that the
 * other ends. track sends a plain event to Flurry and Google. trackState and trackAction add a
 * fixed set of app and device properties to the caller's map before passing it to Adobe.
 */
package io.kam.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.adobe.mobile.Config;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;
import java.util.Map;

public class Analytics {

    /**
     * firstOfAll only switches Flurry to HTTPS; the session, Google activity tracking and Adobe
     * lifecycle collection start on every call.
     */
    public static void start(Activity activity, boolean firstOfAll) {
        if (firstOfAll) {
            FlurryAgent.setUseHttps(true);
        }
        FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
        EasyTracker.getInstance().activityStart(activity);
        Config.collectLifecycleData();
    }

    public static void stop(Activity activity) {
        FlurryAgent.onEndSession(activity);
        EasyTracker.getInstance().activityStop(activity);
        Config.pauseCollectingLifecycleData();
    }

    public static void track(String event) { track(event, null); }
    public static void track(String event, Map<String, String> params) {
        if (params != null) {
            FlurryAgent.logEvent(event, params);
        } else {
            FlurryAgent.logEvent(event);
        }

        Tracker t = EasyTracker.getTracker();
        // Google receives every event under the category app_flow with an empty label and value 0,
        // whether or not params were given; params only reach Flurry.
        t.sendEvent("app_flow", event, "", 0L);
    }

    /**
     * Writes the shared properties into the caller's map in place, replacing any values already
     * under those keys, so the map must be mutable; a null map is passed to Adobe with no
     * properties added.
     */
    public static void trackState(Context context, String state, Map<String, Object> params) {
        if (params != null) {
            params.put("prop3", "Sharknado");
            params.put("prop8", "Cable");
            params.put("prop9", "Syfy Mobile");
            params.put("prop10", "Sharknado");
            params.put("prop11", "Sharknado | Android Application");
            params.put("prop12", "Syfy Mobile | Sharknado");
            params.put("prop25", "Online");
            params.put("prop26", "Android Smartphone Application");
            params.put("prop44", "Android " + Build.VERSION.RELEASE + " (" + Configuration.getDeviceName() + ")");
            String appVersion = "Unknown";
            try {
                // If the version lookup throws, prop45 is still sent as Unknown rather than the
                // call failing.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("prop45", appVersion);
            params.put("eVar26", "Android Smartphone Application");
            params.put("eVar36", "Sharknado");
            params.put("eVar44", "Android " + Build.VERSION.RELEASE + " (" + Configuration.getDeviceName()  + ")");
            Locale userLocale = Locale.getDefault();
            // Country then language, e.g. US | en for the United States English locale.
            params.put("eVar53", userLocale.getCountry() + " | " + userLocale.getLanguage());
        }

        com.adobe.mobile.Analytics.trackState(state, params );
    }

    /**
     * Adds exactly the same properties as trackState, then reports an action instead of a state.
     */
    public static void trackAction(Context context, String action, Map<String, Object> params) {
        if (params != null) {
            params.put("prop3", "Sharknado");
            params.put("prop8", "Cable");
            params.put("prop9", "Syfy Mobile");
            params.put("prop10", "Sharknado");
            params.put("prop11", "Sharknado | Android Application");
            params.put("prop12", "Syfy Mobile | Sharknado");
            params.put("prop25", "Online");
            params.put("prop26", "Android Smartphone Application");
            params.put("prop44", "Android " + Build.VERSION.RELEASE + " (" + Configuration.getDeviceName() + ")");
            String appVersion = "Unknown";
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("prop45", appVersion);
            params.put("eVar26", "Android Smartphone Application");
            params.put("eVar36", "Sharknado");
            params.put("eVar44", "Android " + Build.VERSION.RELEASE + " (" + Configuration.getDeviceName()  + ")");
            Locale userLocale = Locale.getDefault();
            params.put("eVar53", userLocale.getCountry() + " | " + userLocale.getLanguage());
        }

        com.adobe.mobile.Analytics.trackAction(action, params);
    }

}
