/*
 * Pairs a camera id with a flag for whether that camera faces front.
 */
package com.ixvoza.videorecorder;

public class CameraType {

	public final int cameraId;
	public final boolean isFront;

	public CameraType(int cameraId, boolean isFront) {
		this.cameraId = cameraId;
		this.isFront = isFront;
	}

}
