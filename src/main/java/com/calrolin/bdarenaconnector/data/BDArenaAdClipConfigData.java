package com.calrolin.bdarenaconnector.data;

/**
 * How a clip is requested and shown: the frequency-cap slot it counts against ("DEFAULT" when
 * none is set) and texts for the player, null keeping the player's own.
 */
public class BDArenaAdClipConfigData {

	private String frequencyCapSlotIdentifier;
	private String countdownText;
	private String clickThruAlertTitle;
	private String clickThruAlertMessage;
	private String clickThruAlertOpenButtonTitle;
	private String clickThruAlertCancelButtonTitle;
	/**
	 * False unless set, so no loading view is shown by default.
	 */
	private boolean showLoadingView;

	public String getFrequencyCapSlotIdentifier() {
		return frequencyCapSlotIdentifier;
	}

	/**
	 * Clips that share a slot share its frequency cap. Null falls back to "DEFAULT".
	 */
	public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
		this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
	}

	public String getCountdownText() {
		return countdownText;
	}

	public String getClickThruAlertTitle() {
		return clickThruAlertTitle;
	}

	public String getClickThruAlertMessage() {
		return clickThruAlertMessage;
	}

	public String getClickThruAlertOpenButtonTitle() {
		return clickThruAlertOpenButtonTitle;
	}

	public String getClickThruAlertCancelButtonTitle() {
		return clickThruAlertCancelButtonTitle;
	}

	public boolean isShowLoadingView() {
		return showLoadingView;
	}
}
