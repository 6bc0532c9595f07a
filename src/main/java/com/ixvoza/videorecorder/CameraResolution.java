package com.ixvoza.videorecorder;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

/**
 * Use to store camera resolution and other video related stuff
 * 
 */
public class CameraResolution {

	private int videoWidth;
	private int videoHeight;
	private int profileNumber;
	private int outputFormat;
	private int audioEncoder;
	private int videoEncoder;
	private int duration;
	private int audioBitRate;
	private int audioChannels;
	private int audioSampleRate;
	private double videoFrameRate;
	private int videoBitRate;
	private int quality;

	protected CameraResolution(int videoWidth, int videoHeight, int profileNumber) {
		this(videoWidth, videoHeight, profileNumber, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
	}

	public CameraResolution(int videoWidth, int videoHeight, int profileNumber,
			int outputFormat, int audioEncoder, int videoEncoder,
			int audioBitRate, int audioChannels, int audioSampleRate,
			double videoFrameRate, int videoBitRate, int quality, int duration) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.profileNumber = profileNumber;
		this.outputFormat = outputFormat;
		this.audioEncoder = audioEncoder;
		this.videoEncoder = videoEncoder;
		this.audioBitRate = audioBitRate;
		this.audioChannels = audioChannels;
		this.audioSampleRate = audioSampleRate;
		this.videoFrameRate = videoFrameRate;
		this.videoBitRate = videoBitRate;
		this.quality = quality;
		this.duration = duration;
	}
	
	/**
	 * Create a CameraResolution that only has a valid <code>profileNumber</code>
	 * 
	 * @param profileNumber - the profile number identifying the camera supported quality settings
	 * @return the new CameraResolution
	 */
	public static CameraResolution fromProfileNumber(int profileNumber) {
		return new CameraResolution(-1, -1, profileNumber);
	}

	/**
	 * Create a CameraResolution that only has a valid <code>videoWidth</code> and <code>videoHeight</code>
	 * 
	 * @param videoWidth - frame horizontal resolution
	 * @param videoHeight - frame vertical resolution
	 * @return the new CameraResolution
	 */
	public static CameraResolution fromVideoSize(int videoWidth, int videoHeight) {
		return new CameraResolution(videoWidth, videoHeight, -1);
	}

	/**
	 * Create a CameraResolution from a supported CamcorderProfile
	 * 
	 * @param profileNumber - the corresponding profile number
	 * @param cp - the profile extracted from native Camera API
	 * @return the new CameraResolution
	 */
	public static CameraResolution fromCamcorderProfile(int profileNumber,
			CamcorderProfile cp) {
		CameraResolution cameraResolution = null;
		if (cp != null) {
			cameraResolution = fromProfileNumber(profileNumber);
			cameraResolution.videoWidth = cp.videoFrameWidth;
			cameraResolution.videoHeight = cp.videoFrameHeight;
			cameraResolution.videoEncoder = cp.videoCodec;
			cameraResolution.quality = cp.quality;
			cameraResolution.outputFormat = cp.fileFormat;
		}
		return cameraResolution;
	}

	public String getInfoString() {
		return getInfoString(true);
	}

	public String getInfoString(boolean bShortLabels) {
		StringBuffer sb = new StringBuffer();
		if (profileNumber >= 0) {
			sb.append(bShortLabels ? "p=" : "profile=");
			sb.append(profileNumber);
			sb.append(' ');
		}
		if (videoWidth >= 0 && videoHeight >= 0) {
			sb.append(videoWidth);
			sb.append('x');
			sb.append(videoHeight);
			sb.append(' ');
		}
		if (outputFormat >= 0) {
			sb.append(bShortLabels ? "f=" : "outFormat=");
			switch (outputFormat) {
			case MediaRecorder.OutputFormat.DEFAULT:
				sb.append("DEF ");
				break;
			case MediaRecorder.OutputFormat.THREE_GPP:
				sb.append("3GPP ");
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
				sb.append("MPEG4 ");
				break;
			case MediaRecorder.OutputFormat.AMR_NB:
				sb.append("AMR_NB ");
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				sb.append("AMR_WB ");
				break;
			case MediaRecorder.OutputFormat.AAC_ADTS:
				sb.append("AAC_DTS ");
				break;
			default:
				sb.append("UNKNOWN ");
				break;
			}
		}
		if (audioEncoder >= 0) {
			sb.append(bShortLabels ? "a=" : "audio=");
			switch (audioEncoder) {
			case MediaRecorder.AudioEncoder.DEFAULT:
				sb.append("DEF ");
				break;
			case MediaRecorder.AudioEncoder.AMR_NB:
				sb.append("AMR_NB ");
				break;
			case MediaRecorder.AudioEncoder.AMR_WB:
				sb.append("AMR_WB ");
				break;
			case MediaRecorder.AudioEncoder.AAC:
				sb.append("AAC ");
				break;
			case MediaRecorder.AudioEncoder.HE_AAC:
				sb.append("HE_AAC ");
				break;
			case MediaRecorder.AudioEncoder.AAC_ELD:
				sb.append("AAC_ELD ");
				break;
			default:
				sb.append("UNKNOWN ");
				break;
			}
		}
		if (audioChannels >= 0) {
			sb.append(bShortLabels ? "acn=" : "audioChannels=");
			sb.append(audioChannels);
			sb.append(' ');
		}
		if (audioBitRate >= 0) {
			sb.append(bShortLabels ? "abr=" : "audiobitrate=");
			sb.append(audioBitRate);
			sb.append(' ');
		}
		if (audioSampleRate >= 0) {
			sb.append(bShortLabels ? "asr=" : "audioSampleRate=");
			sb.append(audioSampleRate);
			sb.append(' ');
		}
		if (videoEncoder >= 0) {
			sb.append(bShortLabels ? "v=" : "video=");
			switch (videoEncoder) {
			case MediaRecorder.VideoEncoder.DEFAULT:
				sb.append("DEF ");
				break;
			case MediaRecorder.VideoEncoder.H263:
				sb.append("H263 ");
				break;
			case MediaRecorder.VideoEncoder.H264:
				sb.append("H264 ");
				break;
			case MediaRecorder.VideoEncoder.MPEG_4_SP:
				sb.append("MPEG_4_SP ");
				break;
			default:
				sb.append("UNKNOWN ");
				break;
			}
		}
		if (videoBitRate >= 0) {
			sb.append(bShortLabels ? "vbr=" : "videoBitRate=");
			sb.append(videoBitRate);
			sb.append(' ');
		}
		if (videoFrameRate >= 0) {
			sb.append(bShortLabels ? "vfr=" : "videoFrameRate=");
			sb.append(String.format("%02.2f", videoFrameRate));
			sb.append(' ');
		}
		if (quality >= 0) {
			sb.append(bShortLabels ? "q=" : "quality=");
			sb.append(quality);
			sb.append(' ');
		}
		if (duration >= 0) {
			sb.append("max=");
			sb.append(duration);
			sb.append("ms");
		}
		return sb.toString();
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getProfileNumber() {
		return profileNumber;
	}

	public void setProfileNumber(int profileNumber) {
		this.profileNumber = profileNumber;
	}

	/**
	 * @see {@link MediaRecorder.OutputFormat}
	 * 
	 * @return - stored output format
	 */
	public int getOutputFormat() {
		return outputFormat;
	}

	/**
	 * @see {@link MediaRecorder.OutputFormat}
	 * 
	 * @param outputFormat - to store
	 */
	public void setOutputFormat(int outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * @see {@link MediaRecorder.AudioEncoder}
	 * 
	 * @return the stored audio encoder
	 */
	public int getAudioEncoder() {
		return audioEncoder;
	}

	/**
	 * @see {@link MediaRecorder.AudioEncoder}
	 * 
	 * @param audioEncoder - to store
	 */
	public void setAudioEncoder(int audioEncoder) {
		this.audioEncoder = audioEncoder;
	}

	/**
	 * @see {@link MediaRecorder.VideoEncoder}
	 * 
	 * @return the stored video encoder
	 */
	public int getVideoEncoder() {
		return videoEncoder;
	}

	/**
	 * @see {@link MediaRecorder.VideoEncoder}
	 * 
	 * @param videoEncoder - to store
	 */
	public void setVideoEncoder(int videoEncoder) {
		this.videoEncoder = videoEncoder;
	}

	/**
	 * @return the duration in milliseconds of the resulted video
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @param duration - in milliseconds of the resulted video
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @return the stored audio bit rate to be used for the recording 
	 */
	public int getAudioBitRate() {
		return audioBitRate;
	}

	/**
	 * @param audioBitRate - to be used for the recording
	 */
	public void setAudioBitRate(int audioBitRate) {
		this.audioBitRate = audioBitRate;
	}

	/**
	 * @return the stored number of audio channels to be used for the recording
	 */
	public int getAudioChannels() {
		return audioChannels;
	}

	/**
	 * @param audioChannels - number to be used for the recording
	 */
	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	/**
	 * @return the stored audio sampling rate to be used for the recording 
	 */
	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	/**
	 * @param audioSampleRate - to be used for the recording
	 */
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	/**
	 * @return the stored video frames per second rate of the resulted video
	 */
	public double getVideoFrameRate() {
		return videoFrameRate;
	}

	/**
	 * @param videoFrameRate - frames per second rate of the resulted video
	 */
	public void setVideoFrameRate(double videoFrameRate) {
		this.videoFrameRate = videoFrameRate;
	}

	/**
	 * @return the stored video suggested bit rate of the resulted video
	 */
	public int getVideoBitRate() {
		return videoBitRate;
	}

	/**
	 * @param videoBitRate - suggested bit rate of the resulted video
	 */
	public void setVideoBitRate(int videoBitRate) {
		this.videoBitRate = videoBitRate;
	}

	/**
	 * @return the quality level of the resulted video
	 */
	public int getQuality() {
		return quality;
	}

	/**
	 * @param quality - level of the resulted video
	 */
	public void setQuality(int quality) {
		this.quality = quality;
	}
}
