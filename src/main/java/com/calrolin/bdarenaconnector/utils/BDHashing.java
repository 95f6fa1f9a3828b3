/*
 * Builds signature strings from request parameters. Three of the four methods return "<epoch
 * seconds>:" followed by BDUtils.md5 of the Base64 of a key, where the key joins the timestamp, a
 * number derived from request fields and a hash of the credentials, separated by carriage returns.
 * Fields are read from a BDParams map and cast to the type each method expects, so a wrong type, a
 * missing value or a non-numeric string throws.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;

public class BDHashing {
	
	/**
	 * Expects auid and achievementId as Integer and percentComplete as Float, and intValue
	 * truncates the percentage. Example: auid 7, achievement 3 and percent 50.9 give 100 + 21 - 50
	 * = 71, which is subtracted from the timestamp. The credential string joins appKey before
	 * accessToken.
	 */
	public static String hashForReportAchievement(BDParams params) {
		
		Integer auid = (Integer)params.get("auid");
		Integer achievementID = (Integer)params.get("achievementId");
		Float percentComplete = (Float)params.get("percentComplete");
		
		long timestamp = System.currentTimeMillis() / 1000;
		
		String accessToken = (String)params.get("accessToken");
		String appKey = (String)params.get("appKey");
		String tmpKey = new StringBuilder(String.valueOf(appKey)).append(accessToken).toString();
		String tmpKeyHash = BDUtils.md5(BDBase64.encodeBytes( tmpKey.getBytes() ) );
		
		// auid is widened to long before the multiplication, so the product is computed as a long.
		long minusValue = 100+(long)auid.intValue()*achievementID.intValue()-percentComplete.intValue();
		long keyValue = timestamp-minusValue;
		
		String key = new StringBuilder( String.valueOf(timestamp) ).append("\r").append(keyValue).append("\r").append(tmpKeyHash).toString();
		String hash = new StringBuilder( String.valueOf(timestamp) ).append(":").append( BDUtils.md5(BDBase64.encodeBytes( key.getBytes() ) ) ).toString();

		return hash;
	}
	
	/**
	 * Here all three fields are numeric strings parsed with Integer.parseInt, and the credentials
	 * join accessToken before appKey. The derived number is added to the timestamp: auid 2,
	 * leaderboard 5 and score 30 give timestamp + 140.
	 */
	public static String hashForPostScore(BDParams params) {
		
		String auid = (String)params.get("auid");
		String leaderboardID = (String)params.get("leaderboardId");
		String score = (String)params.get("score");
		
		long timestamp = System.currentTimeMillis() / 1000;
		
		String accessToken = (String)params.get("accessToken");
		String appKey = (String)params.get("appKey");
		String tmpKey = new StringBuilder(String.valueOf(accessToken)).append(appKey).toString();
		String tmpKeyHash = BDUtils.md5(BDBase64.encodeBytes( tmpKey.getBytes() ) );
		
		long keyValue = 100+Integer.parseInt(auid)*Integer.parseInt(leaderboardID) + Integer.parseInt(score) + timestamp;

		String key = new StringBuilder( String.valueOf(timestamp) ).append("\r").append(keyValue).append("\r").append(tmpKeyHash).toString();
		String hash = new StringBuilder( String.valueOf(timestamp) ).append(":").append( BDUtils.md5(BDBase64.encodeBytes( key.getBytes() ) ) ).toString();
	
		return hash;
	}
	
	public static String hashForResetPassword(BDParams params) {
		
		String email = (String)params.get("email");
		String auid = (String)params.get("auid");
		String accessToken = (String)params.get("accessToken");
		String udid = (String)params.get("udid");
		
		long timestamp = System.currentTimeMillis() / 1000;
		
		// The code of the first character is used, so an empty udid throws. Example: auid "2" and
		// a udid starting with 'A' (65) give 100 + 130 = 230, subtracted from the timestamp.
		int udidFirstCharASCII = (int)udid.charAt(0);
		
		// CR and LF are stripped from both Base64 strings in this method before hashing, which the
		// other two signatures do not do.
		String encodedEmailToken = BDBase64.encodeBytes( new StringBuilder(String.valueOf(email)).append(accessToken).toString().getBytes() ).replace("\r", "").replace("\n", "");
		long minusValue = 100 + (Integer.valueOf(auid).intValue() * udidFirstCharASCII);
		
		String key = new StringBuilder( String.valueOf(timestamp) ).append("\r")
				.append(timestamp-minusValue).append("\r")
				.append( BDUtils.md5(encodedEmailToken) ).toString();
		
		encodedEmailToken = BDBase64.encodeBytes( key.getBytes() ).replace("\r", "").replace("\n", "");
		String hash = new StringBuilder( String.valueOf(timestamp) ).append(":").append( BDUtils.md5(encodedEmailToken) ).toString();
		
		return hash;
	}
	
	/**
	 * Joins the old ID, a fixed key and the new ID with '#', uppercases the whole string using the
	 * default locale, and hashes it; a null ID is written as "NULL".
	 */
	@SuppressLint("DefaultLocale")
	public static String hashForUDID(String oldUDID,String newUDID) {
		
		String key = "fuck_you_old_udid";
		
		String stringToHash = new StringBuilder(String.valueOf(oldUDID)).append("#").append(key).append("#").append(newUDID).toString();
		String hash = BDUtils.md5( stringToHash.toUpperCase() );
		return hash;
	}
}
