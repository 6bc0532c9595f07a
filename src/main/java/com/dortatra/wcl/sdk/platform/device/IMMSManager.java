package com.dortatra.wcl.sdk.platform.device;

/**
 * Brings up and tears down the cellular MMS connectivity of a SIM slot. Results are 0 (active),
 * 1 (pending) or -1 (failed).
 */
public interface IMMSManager {

	int startConnectivity(int slotId);

	int endConnectivity(int slotId);
}
