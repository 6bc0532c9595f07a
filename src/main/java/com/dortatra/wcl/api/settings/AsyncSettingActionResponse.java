/*
 * Reports the outcome of an asynchronous setting action as a Result plus an integer response code.
 * Both are read-only, and no public way to build an instance exists.
 */
package com.dortatra.wcl.api.settings;

public class AsyncSettingActionResponse
{
	public enum Result
	{
		NONE,
		SUCCESS,
		ERROR_TIMEOUT,
		ERROR_UNKNOWN,
		ERROR_NOT_FOUND,
		ERROR_NOT_AVAILABLE,
		ERROR_NO_CONNECTION,
		ERROR_REQUEST_FAILED;

		/**
		 * Maps 0–7 to the constants in declaration order; any other value yields null.
		 */
		private static Result fromInt(int iValue)
		{
			switch ( iValue )
			{
				case 0: return NONE;
				case 1: return SUCCESS;
				case 2: return ERROR_TIMEOUT;
				case 3: return ERROR_UNKNOWN;
				case 4: return ERROR_NOT_FOUND;
				case 5: return ERROR_NOT_AVAILABLE;
				case 6: return ERROR_NO_CONNECTION;
				case 7: return ERROR_REQUEST_FAILED;
			}

			return null;
		}
	}

	private Result  mResult;
	private int     mResponseCode;

	public Result getResult()
	{
		return mResult;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	private AsyncSettingActionResponse()
	{

	}
}
