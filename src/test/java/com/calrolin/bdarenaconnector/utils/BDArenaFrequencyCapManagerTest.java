/*
 * Checks the frequency-cap manager through its static calls, against the app's shared preferences
 * under Robolectric. Each test first stores per-item settings with a checksum. It then records
 * displays or session starts and asks whether an ad may show. Calls that keep the same checksum
 * keep the stored counts and session index, and a new checksum clears them, so the order of
 * settings and updates in each test matters.
 */
package com.calrolin.bdarenaconnector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The frequency-cap rules the ads rest on: daily counts, the interval between ads, the session
 * comparators, the UTC windows, and a new checksum that starts the counts again.
 */
@RunWith(RobolectricTestRunner.class)
public class BDArenaFrequencyCapManagerTest {

    /**
     * The Robolectric application supplies the shared preferences that every manager call here
     * reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores one item's limits under the key "slot"; the tests then ask about item "SLOT" and
     * expect those limits to apply to it.
     */
    private void settings(JSONObject slot, String checksum) throws JSONException {
        BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, new JSONObject().put("slot", slot), checksum);
    }

    /**
     * A daily count of -1 reads back as Integer.MAX_VALUE displays left, as the first test
     * asserts, and an interval of 0 puts no wait between ads, so only the rules decide.
     */
    private static JSONObject unlimited() throws JSONException {
        return new JSONObject().put("daily_playable_video_count", -1).put("time_interval_between_ads_in_secs", 0);
    }

    /**
     * The launch-per-session condition is given -1; the UTC test expects a rule whose session
     * index is -1 to pass, so -1 leaves that condition out.
     */
    private static JSONObject sessionRule(int index, int comparator) throws JSONException {
        return new JSONObject().put("daily_session_index", index).put("daily_session_index_comparator", comparator)
                .put("daily_launch_per_session_index", -1).put("daily_launch_per_session_index_comparator", 0);
    }

    private boolean allowedBy(JSONObject... rules) throws JSONException {
        // Always uses the checksum "rules", so swapping rules between calls never resets the
        // session index the comparator test depends on.
        settings(unlimited().put("rules", new JSONArray(java.util.Arrays.asList(rules))), "rules");
        return BDArenaFrequencyCapManager.canDisplayAdForItem(context, "SLOT");
    }

    @Test
    public void dailyCountAndIntervalBlockAndANewChecksumStartsAgain() throws JSONException {
        settings(new JSONObject().put("daily_playable_video_count", 1).put("time_interval_between_ads_in_secs", 0), "v1");
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "SLOT"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, "SLOT");
        // With a daily count of 1, a single recorded display uses the item up.
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "SLOT"));

        // Same limits, new checksum: the earlier display no longer counts.
        settings(new JSONObject().put("daily_playable_video_count", 1).put("time_interval_between_ads_in_secs", 0), "v2");
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "SLOT"));

        settings(unlimited().put("time_interval_between_ads_in_secs", 3600), "v3");
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, "SLOT");
        // The 3600 second interval blocks right after a display even though the count is
        // unlimited, and the count left stays at Integer.MAX_VALUE.
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "SLOT"));
        assertEquals(Integer.MAX_VALUE, BDArenaFrequencyCapManager.getNumberOfDisplaysStillAvailableForItem(context, "SLOT"));
    }

    @Test
    public void aNewDayStartsEveryDailyCountAgain() throws JSONException {
        // The same limits object serves both items, each allowed one display a day.
        JSONObject once = new JSONObject().put("daily_playable_video_count", 1).put("time_interval_between_ads_in_secs", 0);
        BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, new JSONObject().put("a", once).put("b", once), "days");
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, "A");
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, "B");
        // Raises the session index before the day changes, so the later check can see it fall back
        // to 0.
        BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
        // the counts were made on another day
        context.getSharedPreferences("arenadaemon_fq_preferences", Context.MODE_PRIVATE).edit()
                .putString("arenadaemon_fc_played_last_saved_today_date", "1/0/2000").commit();

        // Both items were used up, yet a saved date other than today makes them available again.
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "A"));
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(context, "B"));
        // The new day also sets the session index back to 0.
        assertEquals(0, BDArenaFrequencyCapManager.getCurrentDailySessionIndex(context));
    }

    @Test
    public void sessionComparatorsAndAnyRuleThatHolds() throws JSONException {
        // the settings first: a checksum that changes later would start the sessions again
        allowedBy(sessionRule(-1, 0));
        // Two session starts; the index is read back rather than assumed.
        BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
        BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
        int session = BDArenaFrequencyCapManager.getCurrentDailySessionIndex(context);

        // With the current index s: comparator 0 passes when s is below the rule's index (s+1
        // passes, s fails), 1 when s is at most it, 2 when s is at least it, 3 when s is above it;
        // for 4 an equal index passes and a higher one does not.
        assertTrue(allowedBy(sessionRule(session + 1, 0)));
        assertFalse(allowedBy(sessionRule(session, 0)));
        assertTrue(allowedBy(sessionRule(session, 1)));
        assertFalse(allowedBy(sessionRule(session - 1, 1)));
        assertTrue(allowedBy(sessionRule(session, 2)));
        assertFalse(allowedBy(sessionRule(session + 1, 2)));
        assertFalse(allowedBy(sessionRule(session, 3)));
        assertTrue(allowedBy(sessionRule(session - 1, 3)));
        assertTrue(allowedBy(sessionRule(session, 4)));
        assertFalse(allowedBy(sessionRule(session + 1, 4)));
        // The first rule fails because s is below s+1, and the second holds, so one rule holding
        // is enough to allow the ad.
        assertTrue(allowedBy(sessionRule(session + 1, 2), sessionRule(session, 2)));
    }

    @Test
    public void aUtcWindowAllowsOnlyWithinIt() throws JSONException {
        // The current UTC hour picks a window that leaves it out.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        JSONObject always = sessionRule(-1, 0).put("start_time_utc", "00:00:00").put("end_time_utc", "23:59:59");
        // At 14:00 UTC the window is 00:00 to 06:00, and at 09:00 it is 18:00 to 23:00; neither
        // holds the current hour, and the session conditions are set to -1, so only the window
        // decides.
        JSONObject elsewhen = sessionRule(-1, 0).put("start_time_utc", hour >= 12 ? "00:00:00" : "18:00:00")
                .put("end_time_utc", hour >= 12 ? "06:00:00" : "23:00:00");
        assertTrue(allowedBy(always));
        assertFalse(allowedBy(elsewhen));
    }
}
