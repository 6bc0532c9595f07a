package com.calmetra.wmc.emoticons.utils;

/**
 * Represents a procedure error caused by a action made by the download procedure.
 */
public class DownloadException extends Exception
{
	/**
	 * Types of errors that may occur in the download procedure
	 */
	public enum DownloadErrorType
	{
		/** A transport level problem happened */
		TRANSPORT_ERROR,
		/** The server reported an error */
		SERVER_ERROR,
		/** An error has occurred writing data to the local file system */
		LOCAL_FILE_WRITE,
		/** No outfile set for writing in the local file system */
		LOCAL_FILE_MISSING
	};

	/**
	 * Stays null when the message-only constructor is used, so callers must handle a missing type.
	 */
	private DownloadErrorType mErrorType;
	/**
	 * Stays 0 unless the three-argument constructor is used, so 0 means no status code was given.
	 */
	private int mHttpStatusCode;

	/**
	 * Constructor with a message.
	 * 
	 * @param message The message of the exception
	 */
	public DownloadException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with a message and error type.
	 * 
	 * @param message The message of the exception
	 * @param errorType The type of error
	 */
	public DownloadException(String message, DownloadErrorType errorType)
	{
		super(message);
		mErrorType = errorType;
	}

	/**
	 * Constructor with a message, error type and HTTP status code.
	 *
	 * @param message The message of the exception
	 * @param errorType The type of error
	 * @param httpStatusCode The HTTP status code
	 */
	public DownloadException(String message, DownloadErrorType errorType, int httpStatusCode) {
		super(message);
		mErrorType = errorType;
		mHttpStatusCode = httpStatusCode;
	}

	/**
	 * Gets the download error type.
	 * 
	 * @return The download error type
	 */
	public DownloadErrorType getDownloadErrorType()
	{
		return mErrorType;
	}

	/**
	 * Gets the HTTP status code.
	 *
	 * @return The HTTP status code
	 */
	public int getHttpStatusCode()
	{
		return mHttpStatusCode;
	}

}
