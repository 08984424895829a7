package com.ralvalor.vpnclient;

/**
 * One update from VPNConnect: a state code and the text that goes with it.
 */
public class SafeClientResponse {

	private int state;
	private String description;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
