/*
 * Enforces per-item ad display limits, all kept in one private SharedPreferences file: a JSON
 * settings blob keyed by lowercased item ID, daily display counters, last-display timestamps and
 * two session counters. checkDate handles the daily rollover, zeroing the display counters and
 * session index whenever the stored day string differs from today, so each counter reader calls it
 * before reading. updateCurrentDailySessionIndex starts a session and clears the per-session
 * request index, which updateCurrentRequestPerSessionIndex then advances per request.
 * canDisplayAdForItem combines the remaining daily quota, the spacing since
 * setDisplayConsumedForItem last ran and the item's rule list to decide whether an ad may show.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BDArenaFrequencyCapManager {
	
	/**
	 * Holds the day string last seen by checkDate; its absence is what checkDate treats as a first
	 * run.
	 */
	private final static String TODAY_DATE = "arenadaemon_fc_played_last_saved_today_date";
	/**
	 * Prefix; the lowercased item ID is appended to form each item's daily display counter key.
	 */
	private final static String DISPLAY_CONSUMED_LOCAL = "arenadaemon_frequecy_cap_display_consumed_local_";
	/**
	 * Prefix for each item's last-display time, stored in epoch milliseconds.
	 */
	private final static String LAST_PLAYED_TIME = "arenadaemon_fc_last_played_time_";
	private final static String LOCAL_SESSION_INDEX = "arenadaemon_frequecy_cap_local_session_index";
	private final static String LOCAL_REQUEST_PER_SESSION_INDEX = "arenadaemon_frequecy_cap_local_request_per_session_index";
	private final static String CHECKSUM="arenadaemon_frequecy_cap_checksum";
	private final static String SETTINGS="arenadaemon_frequecy_cap_settings";
	
	private final static String SHARED_PREFERENCES_NAME = "arenadaemon_fq_preferences";
	/**
	 * Integer.MAX_VALUE, used as an unlimited cap both when the settings give no count and when
	 * the count is negative.
	 */
	private final static int FREQUENCY_CAP_DEFAULT_VALUE = 2147483647;
	/**
	 * Fallback in seconds when the settings lack the item or field or cannot be parsed.
	 */
	private final static int SKIP_AFTER_IN_SECS_DEFAULT_VALUE = 6;
	/**
	 * Fallback minimum spacing between displays, in seconds.
	 */
	private final static int TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE = 3600;
	
	private static SharedPreferences getFrequencyCapPreferences(Context c) {
		return c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/*
	 * Removes all the sessions info for display and consuming requests
	 * Removes the daily display consumed and last played time for each item
	 * Called when the frequency cap settings checksum changes
	 */
	private static void resetStoredData(Context c) {
		resetCurrentRequestPerSessionIndex(c);
		SharedPreferences pref = getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		prefEditor.remove(LOCAL_SESSION_INDEX);
		prefEditor.remove(LOCAL_REQUEST_PER_SESSION_INDEX);
		prefEditor.remove(TODAY_DATE);
		// Keys are matched by substring, so the counters and timestamps of every item are found;
		// all removals are queued on one editor and applied at the single commit below.
		Map<String, ?> allPref = getFrequencyCapPreferences(c).getAll(); 
		for(String key : allPref.keySet()) {
			if (key.contains(DISPLAY_CONSUMED_LOCAL) || key.contains(LAST_PLAYED_TIME)) {				
				prefEditor.remove(key);
			}
		}
		
		prefEditor.commit();
	}
	
	/**
	 * Rolls the daily counters over when the calendar day changes. It returns false only when no
	 * day was stored, in which case it records today and zeroes key. On a new day it zeroes every
	 * display counter, the session index and key, but leaves the last-played timestamps and the
	 * per-session request index unchanged. The day string is day/month/year in the default time
	 * zone, with Calendar.MONTH counting from 0.
	 */
	private static boolean checkDate( Context c, String key ) {
		
		//Get today's date
		boolean result = true;
		final Calendar todayCalendar =  new GregorianCalendar();
		String currentDateString = todayCalendar.get(Calendar.DAY_OF_MONTH) + "/" + todayCalendar.get(Calendar.MONTH) + "/" + todayCalendar.get(Calendar.YEAR);
		
		SharedPreferences pref =  getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		if( pref.contains(TODAY_DATE) ) {
			final String lastSavedTodayDate = pref.getString( TODAY_DATE, currentDateString );
			if( !lastSavedTodayDate.equalsIgnoreCase( currentDateString ) )	{
				//Today is different from the last saved today date
				
				
				//Save the new today date and reset every today counter
				prefEditor.putString(TODAY_DATE, currentDateString);
				for(String storedKey : pref.getAll().keySet()) {
					if (storedKey.contains(DISPLAY_CONSUMED_LOCAL) || storedKey.equals(LOCAL_SESSION_INDEX)) {
						prefEditor.putInt(storedKey, 0);
					}
				}
				// Zeroing key as well covers a counter that has not been stored yet, such as an
				// item's first display counter.
				prefEditor.putInt(key, 0);
				prefEditor.commit();
			}
		}
		else
		{
			//No date saved yet in the shared preferences
			prefEditor.putString(TODAY_DATE, currentDateString);
			prefEditor.putInt(key, 0);
			
			prefEditor.commit();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Clears the request-per-session index, then increments the daily session index only when
	 * checkDate finds a stored day. On the very first call checkDate writes 0 and returns false,
	 * so the index stays 0. On the first call of a new day checkDate zeroes it and returns true,
	 * so it becomes 1.
	 */
	public static void updateCurrentDailySessionIndex(Context c){
		
		resetCurrentRequestPerSessionIndex(c);
		
		SharedPreferences pref = getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		if(checkDate(c, LOCAL_SESSION_INDEX))
		{
			// pref already reflects what checkDate committed, so the rollover's 0 is the value
			// that gets incremented.
			final int currentSessionIndex = pref.getInt(LOCAL_SESSION_INDEX, 0) + 1;
			prefEditor.putInt(LOCAL_SESSION_INDEX, currentSessionIndex);
			prefEditor.commit();
		}
	}
	
	/**
	 * checkDate runs first so that an index left from an earlier day reads as 0.
	 */
	public static int getCurrentDailySessionIndex(Context c) {

		checkDate(c, LOCAL_SESSION_INDEX);
		SharedPreferences pref = getFrequencyCapPreferences(c);
		return pref.getInt(LOCAL_SESSION_INDEX, 0);
	}
	
	public static void updateCurrentRequestPerSessionIndex(Context c) {
		SharedPreferences pref = getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		// The default is -1 when the key is absent, so the first request after a reset stores 0;
		// three calls after a reset leave 2.
		int currentRequestPerSessionIndex = pref.getInt(LOCAL_REQUEST_PER_SESSION_INDEX, -1);
		currentRequestPerSessionIndex++;
		
		prefEditor.putInt(LOCAL_REQUEST_PER_SESSION_INDEX, currentRequestPerSessionIndex);
		prefEditor.commit();
	}
	
	public static void resetCurrentRequestPerSessionIndex(Context c) {
		SharedPreferences.Editor prefEditor = getFrequencyCapPreferences(c).edit();
		prefEditor.remove(LOCAL_REQUEST_PER_SESSION_INDEX);
		prefEditor.commit();
	}
	
	/**
	 * Defaults to 0, so before any update this reads the same as after the first one.
	 */
	public static int getCurrentRequestPerSessionIndex(Context c) {
		SharedPreferences pref = getFrequencyCapPreferences(c);
		return pref.getInt(LOCAL_REQUEST_PER_SESSION_INDEX, 0);
	}
	
	/**
	 * A checksum that differs from the stored one (default "") first wipes all counters,
	 * timestamps and the date; an unchanged checksum keeps them. A null JSON is stored as an empty
	 * string, which fails to parse later, so every getter falls back to its default.
	 */
	public static void updateFrequencyCapSettings( Context c,JSONObject fcSettingsJson,String checksum ) {
		
		String fcSettingsStringValue = "";

		if( fcSettingsJson !=null ) {
			fcSettingsStringValue = fcSettingsJson.toString();
		}
		
		SharedPreferences pref =  getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		String oldChecksum=pref.getString(CHECKSUM, "");
		if(!oldChecksum.equals(checksum))
		{
			//The data has changed
			//Delete all the local data
			resetStoredData(c);
		}
		
		prefEditor.putString(CHECKSUM, checksum);
		prefEditor.putString(SETTINGS, fcSettingsStringValue);
		prefEditor.commit();
	}
	
	/**
	 * Takes daily_playable_video_count minus the stored counter and floors the result at 0. A
	 * missing settings blob, item or field leaves the cap at Integer.MAX_VALUE, and a negative
	 * count also means unlimited. Example: cap 3 with 1 consumed gives 2; cap 3 with 5 consumed
	 * gives 0.
	 */
	public static int getNumberOfDisplaysStillAvailableForItem(Context c,String itemID) {

		itemID = itemID.toLowerCase();

		int numberOfDisplayStillAvailableForItem = 0;
		String key = DISPLAY_CONSUMED_LOCAL + itemID;
		// Must run before the counter is read so that a previous day's count has been zeroed.
		checkDate(c, key);

		SharedPreferences pref =  getFrequencyCapPreferences(c);
		int currentConsumed = pref.getInt(key, 0);
		int dailyPlayableCount = FREQUENCY_CAP_DEFAULT_VALUE;
		
		String fcSettingsString = pref.getString(SETTINGS, null);
		if( fcSettingsString != null ) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				JSONObject item = fcSettings.getJSONObject(itemID);
				dailyPlayableCount = item.getInt("daily_playable_video_count");
			} catch (JSONException e) {
				
			}
		}
		
		if( dailyPlayableCount < 0 ) {
			numberOfDisplayStillAvailableForItem = FREQUENCY_CAP_DEFAULT_VALUE;
		} else {
			
			if( (dailyPlayableCount - currentConsumed) > 0 ) {
				numberOfDisplayStillAvailableForItem = dailyPlayableCount - currentConsumed;
			}
		}
		return numberOfDisplayStillAvailableForItem;
	}
	
	/**
	 * Records one display by stamping the last-played time and incrementing the daily counter.
	 */
	public static void setDisplayConsumedForItem(Context c, String itemID) {
		
		itemID = itemID.toLowerCase();
		
		SharedPreferences pref = getFrequencyCapPreferences(c);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		String key = DISPLAY_CONSUMED_LOCAL + itemID;
		String timestampKey = LAST_PLAYED_TIME + itemID;
		// checkDate runs before the read, so the first display of a new day stores 1 rather than
		// adding to the previous day's total.
		checkDate(c, key);			
		prefEditor.putLong(timestampKey, System.currentTimeMillis());
		
		int localNumberOfDisplayConsumed = pref.getInt(key, 0) + 1;
		prefEditor.putInt(key, localNumberOfDisplayConsumed);
		prefEditor.commit();
		
	}
	
	/**
	 * Checks three gates in order, and a later gate is skipped once one fails: remaining daily
	 * displays, the minimum interval since the last display, then the item's rules, of which at
	 * least one must match.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean canDisplayAdForItem(Context c, String itemID) {

		itemID = itemID.toLowerCase();

		boolean canPlayAd = true;

		SharedPreferences pref =  getFrequencyCapPreferences(c);
		
		if(getNumberOfDisplaysStillAvailableForItem(c, itemID) <= 0) {
			canPlayAd = false;
		}
		
		if(canPlayAd) {
			//Check time interval between ads
			String timestampKey = LAST_PLAYED_TIME + itemID;
			// 0 when the item was never displayed, so the interval gate passes for any interval up
			// to the current epoch time. With the default 3600 s, 3,600,000 ms must have passed
			// since the stamp.
			long lastPlayedTimestamp = pref.getLong(timestampKey, 0);
			if(!(System.currentTimeMillis() - lastPlayedTimestamp >= (getTimeIntervalBetweenAdsForItem(c, itemID) * 1000))) {
				canPlayAd = false;
			}
		}
		
		if(canPlayAd) {
			
			int currentSessionIndex = getCurrentDailySessionIndex(c);
			int currentRequestPerSessionIndex = getCurrentRequestPerSessionIndex(c);
			
			// Null or empty rules leave canPlayAd true; otherwise the result starts false and only
			// a matching rule or a failed rule sets it true.
			JSONArray rules = getRulesForItem(c, itemID);
			
			if(rules != null && rules.length() > 0) {
				canPlayAd = false;
				for (int i = 0; i < rules.length(); i++) {
					// A missing field or unparsable time throws into the catches below, which set
					// canPlayAd true and move on to the next rule. No later rule sets it back to
					// false, so one bad rule makes the result true.
					try {
						
						JSONObject rule = rules.getJSONObject(i);
						boolean isAtLeastOneRuleSatisfied = false;
						
						// A negative index or an unknown comparator code matches any session.
						// Codes 0 to 4 compare the current session index with the rule's value;
						// for example, code 4 with value 2 matches sessions 2, 3 and beyond.
						int dailySessionIndex = rule.getInt("daily_session_index");			
						if(dailySessionIndex < 0) {
							isAtLeastOneRuleSatisfied = true;
						} else {
							switch (rule.getInt("daily_session_index_comparator")) {
							case 0:
								//"Less than"
								if (currentSessionIndex < dailySessionIndex) {
									isAtLeastOneRuleSatisfied = true;
								}
								break;
							case 1:
								//"Less than or equal to"
								if (currentSessionIndex <= dailySessionIndex) {
									isAtLeastOneRuleSatisfied = true;
								}
								break;
							case 2:
								//"Equal to"
								if (currentSessionIndex == dailySessionIndex) {
									isAtLeastOneRuleSatisfied = true;
								}
								break;
							case 3:
								//"Greater than"
								if (currentSessionIndex > dailySessionIndex) {
									isAtLeastOneRuleSatisfied = true;
								}
								break;
							case 4:
								//"Greater than or equal to"
								if (currentSessionIndex >= dailySessionIndex) {
									isAtLeastOneRuleSatisfied = true;
								}
								break;
							default:
								isAtLeastOneRuleSatisfied = true;
								break;
							}
						}
						
						if(isAtLeastOneRuleSatisfied) {
							int requestPerSessionIndex = rule.getInt("daily_launch_per_session_index");
							// Reset so that the request-index test decides on its own; the session
							// test only gated entry into this block.
							isAtLeastOneRuleSatisfied = false;

							if(requestPerSessionIndex < 0) {
								isAtLeastOneRuleSatisfied = true;
							} else {
								switch (rule.getInt("daily_launch_per_session_index_comparator")) {
								case 0:
									//"Less than"
									if (currentRequestPerSessionIndex < requestPerSessionIndex) {
										isAtLeastOneRuleSatisfied = true;
									}
									break;
								case 1:
									//"Less than or equal to"
									if (currentRequestPerSessionIndex <= requestPerSessionIndex) {
										isAtLeastOneRuleSatisfied = true;
									}
									break;
								case 2:
									//"Equal to"
									if (currentRequestPerSessionIndex == requestPerSessionIndex) {
										isAtLeastOneRuleSatisfied = true;
									}
									break;
								case 3:
									//"Greater than"
									if (currentRequestPerSessionIndex > requestPerSessionIndex) {
										isAtLeastOneRuleSatisfied = true;
									}
									break;
								case 4:
									//"Greater than or equal to"
									if (currentRequestPerSessionIndex >= requestPerSessionIndex) {
										isAtLeastOneRuleSatisfied = true;
									}
									break;		
								default:
									isAtLeastOneRuleSatisfied = true;
									break;
								}
							}
							
							if(isAtLeastOneRuleSatisfied) {
								// The time window applies only when both ends are present; a rule
								// with either end missing keeps its earlier match.
								if(rule.has("start_time_utc") && rule.has("end_time_utc")) {
									
									isAtLeastOneRuleSatisfied = false;
									
									SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
									dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
									
									Date startDate = dateFormat.parse(rule.getString("start_time_utc"));
									Date endDate = dateFormat.parse(rule.getString("end_time_utc"));
									// Formatting the current time as HH:mm:ss and parsing it back
									// places it on the same base day as the parsed bounds, so only
									// time of day is compared. The check is inclusive at both
									// ends; with start 22:00:00 and end 02:00:00, no time is both
									// after the start and before the end.
									Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
									
									if(currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0) {
										isAtLeastOneRuleSatisfied = true;
									}
									
								}
							}
							
							if(isAtLeastOneRuleSatisfied) {
								canPlayAd = true;
								// The first matching rule ends the loop.
								break;
							}
						}
					} catch (JSONException e) {
						//Discarding this rule
						canPlayAd = true;
					} catch (ParseException e) {
						//Discarding this rule
						canPlayAd = true;
					}
				}
			}		
		}
		
		return canPlayAd;
	}
	
	/**
	 * Reads skip_button_delay_in_secs for the item and falls back to 6 when the settings, item or
	 * field are missing or cannot be parsed.
	 */
	public static int getSkipAfterSecsValueForItem(Context c, String itemID) {

		itemID = itemID.toLowerCase();

		SharedPreferences pref =  getFrequencyCapPreferences(c);
		int skipAfter = SKIP_AFTER_IN_SECS_DEFAULT_VALUE;	
		String fcSettingsString = pref.getString(SETTINGS, null);
		if( fcSettingsString != null ) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				JSONObject item = fcSettings.getJSONObject(itemID);
				skipAfter = item.getInt("skip_button_delay_in_secs");
			} catch (JSONException e) {
				
			}
		}	
		return skipAfter;
	}
	
	/**
	 * Returns seconds; canDisplayAdForItem multiplies the value by 1000 to compare it with
	 * millisecond timestamps. Falls back to 3600 under the same conditions as the other getters.
	 */
	public static long getTimeIntervalBetweenAdsForItem(Context c, String itemID) {

		itemID = itemID.toLowerCase();

		SharedPreferences pref =  getFrequencyCapPreferences(c);
		long timeIntervalBetweenAds = TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE;			
		String fcSettingsString = pref.getString(SETTINGS, null);
		if( fcSettingsString != null ) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				JSONObject item = fcSettings.getJSONObject(itemID);
				timeIntervalBetweenAds = item.getLong("time_interval_between_ads_in_secs");
			} catch (JSONException e) {

			}
		}
		return timeIntervalBetweenAds;
	}

	/**
	 * Returns null when the rules cannot be read, and canDisplayAdForItem treats null like an
	 * empty list.
	 */
	public static JSONArray getRulesForItem(Context c, String itemID) {

		itemID = itemID.toLowerCase();
		SharedPreferences pref =  getFrequencyCapPreferences(c);
		JSONArray rules = null;

		String fcSettingsString = pref.getString(SETTINGS, null);
		if( fcSettingsString != null ) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				JSONObject item = fcSettings.getJSONObject(itemID);
				rules = item.getJSONArray("rules");
			} catch (JSONException e) {
				
			}
		}
		return rules;
	}
	
}
