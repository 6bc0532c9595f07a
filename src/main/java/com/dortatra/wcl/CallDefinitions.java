/*
 * Collects call-level enums that are not stored on Call: mean opinion score, call waiting type,
 * call type, the answer and modify call type choices, and the modify state with its reasons. It
 * also holds string feature descriptors. Each enum has a private fromInt that maps an integer code
 * to the constant at that index and returns null for any other value, so the numbering is tied to
 * declaration order.
 */
package com.dortatra.wcl;

public class CallDefinitions {

	/**
	 * Scores run from code 0 to 5. Because UNKNOWN sits at 0, comparing by ordinal ranks an
	 * unknown score below MEAN_OPINION_SCORE_BAD.
	 */
	public enum MeanOpinionScore
	{
		MEAN_OPINION_SCORE_UNKNOWN,
		MEAN_OPINION_SCORE_BAD,
		MEAN_OPINION_SCORE_POOR,
		MEAN_OPINION_SCORE_FAIR,
		MEAN_OPINION_SCORE_GOOD,
		MEAN_OPINION_SCORE_EXCELLENT;

		/**
		 * For example, 3 gives MEAN_OPINION_SCORE_FAIR, while 6 or a negative value returns null.
		 */
		private static MeanOpinionScore fromInt(int value) {
			MeanOpinionScore score;
			switch (value) {
				case 0:
					score = MEAN_OPINION_SCORE_UNKNOWN;
					break;

				case 1:
					score = MEAN_OPINION_SCORE_BAD;
					break;

				case 2:
					score = MEAN_OPINION_SCORE_POOR;
					break;

				case 3:
					score = MEAN_OPINION_SCORE_FAIR;
					break;

				case 4:
					score = MEAN_OPINION_SCORE_GOOD;
					break;

				case 5:
					score = MEAN_OPINION_SCORE_EXCELLENT;
					break;

				default:
					score = null;
					break;
			}

			return score;
		}
	}

	public enum CallWaitingType
	{
		CALLWAITING_DISABLED,
		CALLWAITING_ENABLED,
		CALLWAITING_ENABLED_VOICE_ONLY,
		CALLWAITING_DEFAULT;

		/**
		 * Codes run from 0 to 3. CALLWAITING_DEFAULT is code 3, not 0, so a zero code means
		 * disabled.
		 */
		private static CallWaitingType fromInt(int value) {
			CallWaitingType type;
			switch (value) {
				case 0:
					type = CALLWAITING_DISABLED;
					break;

				case 1:
					type = CALLWAITING_ENABLED;
					break;

				case 2:
					type = CALLWAITING_ENABLED_VOICE_ONLY;
					break;

				case 3:
					type = CALLWAITING_DEFAULT;
					break;

				default:
					type = null;
					break;
			}

			return type;
		}
	}

	public enum ModifyCallTypeStateReason
	{
		MODIFY_CALLTYPE_REASON_UNKNOWN,
		MODIFY_CALLTYPE_REASON_INCOMING,
		MODIFY_CALLTYPE_REASON_OUTGOING,
		MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS,
		MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE,
		MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED,
		MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED,
		MODIFY_CALLTYPE_REASON_TERMINATED_PROVISIONAL;

		/**
		 * Code 0 is unknown, 1 and 2 give the direction, and 3 to 7 each give a TERMINATED
		 * outcome; 8 or more returns null.
		 */
		private static ModifyCallTypeStateReason fromInt(int value) {
			ModifyCallTypeStateReason state;
			switch (value) {
				case 0:
					state = MODIFY_CALLTYPE_REASON_UNKNOWN;
					break;

				case 1:
					state = MODIFY_CALLTYPE_REASON_INCOMING;
					break;

				case 2:
					state = MODIFY_CALLTYPE_REASON_OUTGOING;
					break;

				case 3:
					state = MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS;
					break;

				case 4:
					state = MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE;
					break;

				case 5:
					state = MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED;
					break;

				case 6:
					state = MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED;
					break;

				case 7:
					state = MODIFY_CALLTYPE_REASON_TERMINATED_PROVISIONAL;
					break;

				default:
					state = null;
					break;
			}

			return state;
		}
	}

	public enum ModifyCallTypeState
	{
		MODIFY_CALLTYPE_STATE_NULL,
		MODIFY_CALLTYPE_STATE_IN_PROGRESS;

		/**
		 * Only 0 and 1 are valid, so 2 returns null.
		 */
		private static ModifyCallTypeState fromInt(int value) {
			ModifyCallTypeState state;
			switch (value) {
				case 0:
					state = MODIFY_CALLTYPE_STATE_NULL;
					break;

				case 1:
					state = MODIFY_CALLTYPE_STATE_IN_PROGRESS;
					break;

				default:
					state = null;
					break;
			}

			return state;
		}
	}

	public enum ModifyCallType
	{
		MODIFY_CALLTYPE_VOICE,
		MODIFY_CALLTYPE_VOICE_ONLY,
		MODIFY_CALLTYPE_VIDEO,
		MODIFY_CALLTYPE_VIDEO_ONLY;

		/**
		 * This enum has no default constant, so code 0 is MODIFY_CALLTYPE_VOICE and the video
		 * types start at 2.
		 */
		private static ModifyCallType fromInt(int value) {
			ModifyCallType type;
			switch (value) {
				case 0:
					type = MODIFY_CALLTYPE_VOICE;
					break;

				case 1:
					type = MODIFY_CALLTYPE_VOICE_ONLY;
					break;

				case 2:
					type = MODIFY_CALLTYPE_VIDEO;
					break;

				case 3:
					type = MODIFY_CALLTYPE_VIDEO_ONLY;
					break;

				default:
					type = null;
					break;
			}

			return type;
		}
	}

	public enum AnswerCallType
	{
		ANSWER_CALLTYPE_DEFAULT,
		ANSWER_CALLTYPE_VOICE,
		ANSWER_CALLTYPE_VOICE_ONLY,
		ANSWER_CALLTYPE_VIDEO,
		ANSWER_CALLTYPE_VIDEO_ONLY;

		/**
		 * DEFAULT takes code 0, so each voice or video code here is one higher than in
		 * ModifyCallType; for example ANSWER_CALLTYPE_VIDEO is 3 where MODIFY_CALLTYPE_VIDEO is 2.
		 */
		private static AnswerCallType fromInt(int value) {
			AnswerCallType type;
			switch (value) {
				case 0:
					type = ANSWER_CALLTYPE_DEFAULT;
					break;

				case 1:
					type = ANSWER_CALLTYPE_VOICE;
					break;

				case 2:
					type = ANSWER_CALLTYPE_VOICE_ONLY;
					break;

				case 3:
					type = ANSWER_CALLTYPE_VIDEO;
					break;

				case 4:
					type = ANSWER_CALLTYPE_VIDEO_ONLY;
					break;

				default:
					type = null;
					break;
			}

			return type;
		}
	}
	public enum CallType
	{
		CALLTYPE_UNKNOWN,
		CALLTYPE_VOICE,
		CALLTYPE_VOICE_ONLY,
		CALLTYPE_VOICE_BREAKOUT,
		CALLTYPE_VOICE_ONLY_BREAKOUT,
		CALLTYPE_VIDEO,
		CALLTYPE_VIDEO_ONLY,
		CALLTYPE_VIDEO_BREAKOUT,
		CALLTYPE_VIDEO_ONLY_BREAKOUT;

		/**
		 * Takes nine codes, 0 to 8; the video types start at 5 with CALLTYPE_VIDEO, and 9 returns
		 * null.
		 */
		private static CallType fromInt(int value) {
			CallType type;
			switch(value) {
				case 0:
					type = CALLTYPE_UNKNOWN;
					break;

				case 1:
					type = CALLTYPE_VOICE;
					break;

				case 2:
					type = CALLTYPE_VOICE_ONLY;
					break;

				case 3:
					type = CALLTYPE_VOICE_BREAKOUT;
					break;

				case 4:
					type = CALLTYPE_VOICE_ONLY_BREAKOUT;
					break;

				case 5:
					type = CALLTYPE_VIDEO;
					break;

				case 6:
					type = CALLTYPE_VIDEO_ONLY;
					break;

				case 7:
					type = CALLTYPE_VIDEO_BREAKOUT;
					break;

				case 8:
					type = CALLTYPE_VIDEO_ONLY_BREAKOUT;
					break;

				default:
					type = null;
					break;
			}

			return type;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Feature descriptors
	//////////////////////////////////////////////////////////////////////////
	public static final String FeatureIPCall = "IPCALL";
	/**
	 * Capabilities.getFeature compares a descriptor with String.equals, so these values must match
	 * a feature's descriptor exactly, including case.
	 */
	public static final String FeatureIPVideoCallOnly = "IPVIDEOCALLONLY";
	public static final String FeatureVideo = "VIDEO";
}
