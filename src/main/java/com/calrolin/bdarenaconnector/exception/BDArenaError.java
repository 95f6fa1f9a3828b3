package com.calrolin.bdarenaconnector.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * An error reported to the SDK's listeners: a domain, a code and named details such as
 * "description".
 */
public class BDArenaError extends Exception {

	private final String domain;
	private final int code;
	private final Map<String, String> params = new HashMap<String, String>();

	public BDArenaError(String domain, int code) {
		// The message is domain and code separated by a space: domain "push" with code 3 gives
		// "push 3".
		super(domain + " " + code);
		this.domain = domain;
		this.code = code;
	}

	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getDomain() {
		return domain;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return params.get("description");
	}
}
