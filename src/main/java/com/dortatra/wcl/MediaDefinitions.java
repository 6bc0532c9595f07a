package com.dortatra.wcl;

/**
 * Common definitions (constants and related methods) for many different media operations.
 */
@SuppressWarnings("JniMissingFunction")
public class MediaDefinitions
{
	/** Status of the playing operation. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum PlayingStatus
	{
		/** Items (playlist, next file, etc) have been initialized. */
		PLAYING_STATUS_INITIALIZED,
		/** Started playing operation. */
		PLAYING_STATUS_STARTED,
		/** Paused by the user. */
		PLAYING_STATUS_PAUSED_USER,
		/** Resumed by the user. */
		PLAYING_STATUS_RESUMED_USER,
		/** Stopped by the user. */
		PLAYING_STATUS_STOPPED_USER,
		/** Stopped because the EOF (End Of File) was reached. */
		PLAYING_STATUS_STOPPED_EOF,
		/** Error: The playing operation was already in progress. The operation was ignored. */
		PLAYING_STATUS_ERROR_ALREADY_IN_PROGRESS,
		/** Error: Failed to play media. */
		PLAYING_STATUS_ERROR_OPERATION_FAILED,
		/**
		 * Adding a constant here also needs a matching case in fromInt below. Integers with no
		 * case map to null rather than throwing.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static PlayingStatus fromInt(int ordinal)
		{
			PlayingStatus value;
			// Each case number is the constant's position in declaration order, so reordering the
			// constants without renumbering the cases silently changes the mapping.
			switch (ordinal)
			{
			case 0: value = PLAYING_STATUS_INITIALIZED; break;
			case 1: value = PLAYING_STATUS_STARTED; break;
			case 2: value = PLAYING_STATUS_PAUSED_USER; break;
			case 3: value = PLAYING_STATUS_RESUMED_USER; break;
			case 4: value = PLAYING_STATUS_STOPPED_USER; break;
			case 5: value = PLAYING_STATUS_STOPPED_EOF; break;
			case 6: value = PLAYING_STATUS_ERROR_ALREADY_IN_PROGRESS; break;
			case 7: value = PLAYING_STATUS_ERROR_OPERATION_FAILED; break;
			// Any code outside 0..7 gives null, so callers must check for null.
			default: value = null; break;
			}
			return value;
		}
	}

	/** Status of the recording operation. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum RecordingStatus
	{
		/** Recording instance initialized. */
		RECORDING_STATUS_INITIALIZED,
		/** Started recording operation. */
		RECORDING_STATUS_STARTED,
		/** Recording stopped explicitely. */
		RECORDING_STATUS_STOPPED_USER,
		/** Recording stopped because maximum duration was reached. */
		RECORDING_STATUS_STOPPED_MAX_DURATION,
		/** Recording stopped because maximum file size was reached. */
		RECORDING_STATUS_STOPPED_MAX_FILE_SIZE,
		/** Error: The recording operation was already in progress. */
		RECORDING_STATUS_ERROR_ALREADY_IN_PROGRESS,
		/** Error: The recording operation failed. */
		RECORDING_STATUS_ERROR_OPERATION_FAILED,
		/**
		 * Adding a constant here also needs a matching case in fromInt below.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static RecordingStatus fromInt(int ordinal)
		{
			RecordingStatus value;
			// Cases follow declaration order. Codes outside 0..6 give null.
			switch (ordinal)
			{
			case 0: value = RECORDING_STATUS_INITIALIZED; break;
			case 1: value = RECORDING_STATUS_STARTED; break;
			case 2: value = RECORDING_STATUS_STOPPED_USER; break;
			case 3: value = RECORDING_STATUS_STOPPED_MAX_DURATION; break;
			case 4: value = RECORDING_STATUS_STOPPED_MAX_FILE_SIZE; break;
			case 5: value = RECORDING_STATUS_ERROR_ALREADY_IN_PROGRESS; break;
			case 6: value = RECORDING_STATUS_ERROR_OPERATION_FAILED; break;
			default: value = null; break;
			}
			return value;
		}
	}

	/** The list of supported audio formats. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum AudioFormat
	{
		/** OGG/Vorbis */
		AUDIOFORMAT_OGG,
		/** AMR */
		AUDIOFORMAT_AMR,
		;

		/**
		 * Maps 0 to OGG and 1 to AMR. Any other value gives null.
		 */
		private static AudioFormat fromInt(int ordinal)
		{
			AudioFormat value;
			switch (ordinal)
			{
			case 0: value = AUDIOFORMAT_OGG; break;
			case 1: value = AUDIOFORMAT_AMR; break;
			default: value = null; break;
			}
			return value;
		}
	}
}
