package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * The web view an ad is shown in, with the frequency-cap slot its displays count against.
 */
public class BDArenaAdvWebView extends WebView {

	private String frequencyCapSlotIdentifier;

	public BDArenaAdvWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public String getFrequencyCapSlotIdentifier() {
		return frequencyCapSlotIdentifier;
	}

	public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
		this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
	}
}
