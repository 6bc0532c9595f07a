/*
 * Collects string descriptors for file transfer features, along with two small enums for status
 * codes and progress steps.
 */
package com.dortatra.wcl;

public class FileTransferDefinitions {
    public static final String FeatureRCSIMFileTransferDescriptor = "RCSIM-FT";
    public static final String FeatureFileTransferStoreAndForwardDescriptor = "FT-ST_AND_FW";

    public static final String FeatureRCSIMFileTransferThumbnailDescriptor = "RCSIM-FT-THUMB";
    public static final String FeatureRCSIMFileTransferHTTPDescriptor = "RCSIM-FT-HTTP";
    public static final String FeatureRCSIMFileTransferSMSDescriptor = "RCSIM-FT-SMS";
    public static final String FeatureRCSIMFileTransferSMSFallbackDescriptor = "RCSIM-FT-SMS-FB";

    public enum FileTransferAdditionalStatusCode {
        /**
         * Carries an explicit value, so value() returns 1 here while ordinal() would return 0.
         */
        FT_NOT_ENOUGH_SPACE_AVAILABLE(1);

        /**
         * Set once by the constructor and read through value().
         */
        private int mValue;
        FileTransferAdditionalStatusCode(int val) {
            mValue = val;
        }
        public int value() {
            return mValue;
        }
    }

    public enum FileTransferProgressStep {
        FT_PROGRESS_STEP_NONE,
        FT_PROGRESS_STEP_TRANSFER,
        FT_PROGRESS_STEP_MP4TRANSCODING;

	    /**
	     * Maps 0 to 2 onto the steps in declaration order, so 1 gives FT_PROGRESS_STEP_TRANSFER;
	     * any other value, including a negative one, gives null.
	     */
	    private static FileTransferProgressStep fromInt(int value) {
		    switch (value){
			    case 0:
				    return FileTransferProgressStep.FT_PROGRESS_STEP_NONE;
			    case 1:
				    return FileTransferProgressStep.FT_PROGRESS_STEP_TRANSFER;
			    case 2:
				    return FileTransferProgressStep.FT_PROGRESS_STEP_MP4TRANSCODING;
			    default:
				    return null;
		    }
	    }
    }
}
