/*
 * Holds one achievement read from the server. Title and description arrive Base64-encoded and are
 * decoded to UTF-8 text, progress is a float where 100 means earned, and the image URL may be
 * null. Instances are immutable and Parcelable, so they can be passed between Android components.
 * The parcel layout must match the constructor's argument order.
 */
package com.calrolin.bdarenaconnector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An achievement of the app and how far the local player got: 100 means earned.
 */
public class BDArenaAchievementData implements Parcelable {

	private final String title;
	private final String description;
	private final float percentComplete;
	private final String imageUrl;

	private BDArenaAchievementData(String title, String description, float percentComplete, String imageUrl) {
		this.title = title;
		this.description = description;
		this.percentComplete = percentComplete;
		this.imageUrl = imageUrl;
	}

	/** Reads an achievement from the server's JSON, whose text fields are Base64. */
	public static BDArenaAchievementData initWith64(JSONObject json) throws IOException {
		// A missing percent_complete becomes NaN through optDouble. A JSON null image_url stays
		// null instead of becoming text.
		return new BDArenaAchievementData(new String(BDBase64.decode(json.optString("title")), "UTF-8"),
				new String(BDBase64.decode(json.optString("description")), "UTF-8"),
				(float) json.optDouble("percent_complete"), json.isNull("image_url") ? null : json.optString("image_url"));
	}

	public String getAchievementTitle() {
		return title;
	}

	public String getAchievementDescription() {
		return description;
	}

	public float getPercentComplete() {
		return percentComplete;
	}

	public String getAchievementImageUrl() {
		return imageUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is title, description, percent, image URL; CREATOR reads the fields back in
		// exactly this order.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeFloat(percentComplete);
		dest.writeString(imageUrl);
	}

	public static final Creator<BDArenaAchievementData> CREATOR = new Creator<BDArenaAchievementData>() {
		@Override
		public BDArenaAchievementData createFromParcel(Parcel in) {
			// The reads follow writeToParcel's order. Changing one order without the other would
			// silently swap title and description.
			return new BDArenaAchievementData(in.readString(), in.readString(), in.readFloat(), in.readString());
		}

		@Override
		public BDArenaAchievementData[] newArray(int size) {
			return new BDArenaAchievementData[size];
		}
	};
}
