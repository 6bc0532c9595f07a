package com.ixvoza.lib.sec.service;

/**
 * Identifiers used in the SEC protocol
 * 
 */
public final class Identifiers
{
	/**
	 * All four values are fixed at construction. Uploader builds one instance and reuses it for
	 * every request, so later SIM or roaming changes are not seen.
	 */
	private final String mDevice;
	private final String mInstall;
	private final String mSim;
	private final String mRoaming;

	/**
	 * Create identifiers
	 * 
	 * @param device
	 *            The device identifier
	 * @param install
	 *            Install ID
	 * @param sim
	 *            SIM identifier
	 * @param roaming
	 *            Roaming flag
	 */
	public Identifiers(String device, String install, String sim, String roaming) {
		mDevice = device;
		mInstall = install;
		mSim = sim;
		mRoaming = roaming;
	}

	/**
	 * Get the device identifier
	 * 
	 * @return the device identifier
	 */
	public String getDevice() {
		return mDevice;
	}

	/**
	 * Get the install identifier
	 * 
	 * @return Install identifier
	 */
	public String getInstall() {
		return mInstall;
	}

	/**
	 * Get the SIM identifier
	 * 
	 * @return the SIM identifier
	 */
	public String getSim() {
		return mSim;
	}

	/**
	 * Get the roaming flag
	 * 
	 * @return the roaming flag
	 */
	public String getRoaming() {
		return mRoaming;
	}
}
