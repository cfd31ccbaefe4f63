/*
 * Checks that Analytics events reach both Flurry and the tracker, as seen through their log
 * output, and that trackAction writes fixed report properties into the caller's map.
 */
package io.kam.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * True when any log entry under the tag contains the text as a substring, so the checks
     * tolerate extra words around it.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsReachEveryServiceWithTheFixedReportProperties() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Analytics.start(activity, true);
        Analytics.track("Take Picture");
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("channel", "party");
        Analytics.track("Share", flurryParams);
        Analytics.stop(activity);

        assertTrue(logged("FlurryAgent", "onStartSession"));
        assertTrue(logged("FlurryAgent", "logEvent Take Picture"));
        assertTrue(logged("FlurryAgent", "logEvent Share {channel=party}"));
        assertTrue(logged("FlurryAgent", "onEndSession"));
        assertTrue(logged("Tracker", "sendEvent app_flow / Take Picture"));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("prop3", "caller");
        params.put("prop51", "kept");
        // trackAction changes the given map in place: the unrelated prop51 stays, prop3 is
        // overwritten, and prop8, prop45 and eVar53 are filled with fixed values.
        Analytics.trackAction(activity, "Done", params);
        assertEquals("kept", params.get("prop51"));
        assertEquals("Cable", params.get("prop8"));
        assertTrue(!"caller".equals(params.get("prop3")));
        assertEquals("1.0", params.get("prop45"));
        assertEquals("US | en", params.get("eVar53"));
    }
}
