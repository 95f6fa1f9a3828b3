package com.calrolin.bdarenaconnector.data;

import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Arena player as the server describes it; the server writes its text fields in Base64.
 * A guest player of the device is not registered and has no nickname, birth year or gender.
 */
public class BDArenaPlayerData {

	private int auid;
	/**
	 * Text fields start as "" rather than null, so callers, isMale included, need no null check.
	 */
	private String nickname = "";
	private int dateOfBirth;
	private String gender = "";
	private boolean registered;
	private String avatarImageThumb = "";
	private String deviceSystemName = "";
	private String deviceSystemVersion = "";
	private String deviceModel = "";

	public BDArenaPlayerData(int auid) {
		this.auid = auid;
	}

	/** Reads a player from the server's JSON. */
	public static BDArenaPlayerData initWith64(JSONObject json) throws JSONException, IOException {
		// auid is required: getInt throws JSONException when it is missing. Every other field
		// falls back to a default.
		BDArenaPlayerData player = new BDArenaPlayerData(json.getInt("auid"));
		player.nickname = text(json, "nickname");
		player.avatarImageThumb = text(json, "avatar_thumb");
		// gender and date_of_birth arrive as plain values, not Base64.
		player.gender = json.optString("gender");
		player.dateOfBirth = json.optInt("date_of_birth");
		player.registered = json.optBoolean("registered");
		player.deviceSystemName = text(json, "device_system_name");
		player.deviceSystemVersion = text(json, "device_system_version");
		player.deviceModel = text(json, "device_model");
		return player;
	}

	private static String text(JSONObject json, String key) throws IOException {
		// An absent or JSON-null field gives "" instead of being decoded.
		return json.isNull(key) ? "" : new String(BDBase64.decode(json.optString(key)), "UTF-8");
	}

	public int getAuid() {
		return auid;
	}

	public String getNickname() {
		return nickname;
	}

	/** The birth year, 0 when unknown. */
	public int getDateOfBirth() {
		return dateOfBirth;
	}

	/** The age this year, -1 when the birth year is unknown. */
	public int getAge() {
		// A plain difference of years that ignores whether the birthday has passed this year.
		return dateOfBirth > 0 ? BDUtils.getYear() - dateOfBirth : -1;
	}

	/** "m", "f", or "" when unknown. */
	public String getGender() {
		return gender;
	}

	public boolean isMale() {
		return gender.equals("m");
	}

	public boolean isRegistered() {
		return registered;
	}

	/** The avatar's URL, "" when the player has none. */
	public String getAvatarImageThumb() {
		return avatarImageThumb;
	}

	/** The system of the device the player authenticated from, e.g. "Android". */
	public String getDeviceSystemName() {
		return deviceSystemName;
	}

	public String getDeviceSystemVersion() {
		return deviceSystemVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}
}
