package com.calrolin.bdarenaconnector.data;

import com.calrolin.bdarenaconnector.utils.BDParams;

import java.util.List;

/**
 * The content of a push notification sent through BDArenaPush: an identifier, a body and the
 * custom parameters the receiving app reads; a badge of -1 leaves the receiver's badge as it is.
 */
public class BDArenaPushData {

	private String identifier;
	private int badge = -1;
	private String body;
	private String locKey;
	private List<String> locArgs;
	private String sound;
	private String actionLocKey;
	private String launchImage;
	private boolean contentAvailable;
	private BDParams customParams;

	/**
	 * Only the identifier, body and custom parameters are set here. The rest keep their defaults:
	 * badge -1, nulls and false.
	 */
	public BDArenaPushData(String identifier, String body, BDParams customParams) {
		this.identifier = identifier;
		this.body = body;
		this.customParams = customParams;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getBadge() {
		return badge;
	}


	public String getBody() {
		return body;
	}

	public String getLocKey() {
		return locKey;
	}


	public List<String> getLocArgs() {
		return locArgs;
	}

	public String getSound() {
		return sound;
	}


	public String getActionLocKey() {
		return actionLocKey;
	}


	public String getLaunchImage() {
		return launchImage;
	}


	public boolean isContentAvailable() {
		return contentAvailable;
	}


	public BDParams getCustomParams() {
		return customParams;
	}

}
