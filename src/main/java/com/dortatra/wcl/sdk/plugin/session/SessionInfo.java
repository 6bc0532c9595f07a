package com.dortatra.wcl.sdk.plugin.session;

/**
 * Information relative to a session. Sessions are content provided by plugins.
 *
 *
 */
public class SessionInfo
{

	/**
	 * A plain holder with no validation, so any field may be null, including the session id.
	 */
	private String mSessionTitle;// TABLE_PLUGIN_SESSIONS.COLUMN_TITLE
	private String mSessionSubtitle;// TABLE_PLUGIN_SESSIONS.COLUMN_SUBTITLE
	private String mMimeType;// TABLE_PLUGIN_SESSIONS.COLUMN_MIMETYPE
	private String mSessionId;// TABLE_PLUGIN_SESSIONS.COLUMN_SESSION_ID
	private String mUserId;// TABLE_PLUGIN_SESSIONS.COLUMN_USER_ID
	private boolean mWasClosed;// TABLE_PLUGIN_SESSIONS.COLUMN_CLOSED

    /**
     * wasClosed is optional. Omitted or empty means false, only the first value is used, and any
     * extra values are ignored.
     */
    public SessionInfo(String sessionId, String userId, String title, String subtitle, String mimetype, boolean... wasClosed)
    {
		mSessionTitle = title;
		mSessionSubtitle = subtitle;
		mMimeType = mimetype;
		mSessionId = sessionId;
		mUserId = userId;
		mWasClosed = false;
		// The array is null only when a caller explicitly passes (boolean[]) null.
		if(wasClosed != null && wasClosed.length > 0){
			mWasClosed = wasClosed[0];
		}
    }

	/**
	 * @return the mSessionTitle
	 */
	public String getSessionTitle() {
		return mSessionTitle;
	}
	/**
	 * @param mSessionTitle the mSessionTitle to set
	 */
	public void setSessionTitle(String mSessionTitle) {
		this.mSessionTitle = mSessionTitle;
	}
	/**
	 * @return the mSessionSubtitle
	 */
	public String getSessionSubtitle() {
		return mSessionSubtitle;
	}
	/**
	 * @param mSessionSubtitle the mSessionSubtitle to set
	 */
	public void setSessionSubtitle(String mSessionSubtitle) {
		this.mSessionSubtitle = mSessionSubtitle;
	}
	/**
	 * @return the mMimeType
	 */
	public String getMimeType() {
		return mMimeType;
	}
	/**
	 * @param mMimeType the mMimeType to set
	 */
	public void setMimeType(String mMimeType) {
		this.mMimeType = mMimeType;
	}
	/**
	 * @return the mSessionId
	 */
	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * @param sessionId the mSessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	/**
	 * @return the mUserId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * @param mUserId the mUserId to set
	 */
	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	/**
	 * There is no setter, so the closed flag is fixed at construction.
	 */
	public boolean wasClosed(){
		return mWasClosed;
	}

    @Override
    public String toString() {
        return "SessionInfo [mSessionTitle=" + mSessionTitle + ", mSessionSubtitle=" + mSessionSubtitle + ", mMimeType=" + mMimeType
            + ", mSessionId=" + mSessionId + ", mUserId=" + mUserId + ", mWasClosed=" + mWasClosed + "]";
    }
}
