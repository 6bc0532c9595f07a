/*
 * Holds the URL, name, media type, validity date and size of a file through plain getters and
 * setters, with no checks on the values set.
 */
package com.dortatra.wcl;

import java.util.Date;

public class HTTPRCSFileInfo
{
	public String getUrl( ) 
	{
		return mUrl;
	}
	public String getName( )
	{
		return mName;
	}
	public MediaType getMediaType( )
	{
		return mMediaType;
	}
	public Date getValidity( )
	{
		return mValidity;
	}
	public long getSize( )
	{
		return mSize;
	}
	public void setUrl( String url )
	{
		mUrl = url;
	}
	public void setValidity( Date d )
	{
		mValidity = d;
	}
	/**
	 * Only the URL counts: a null or empty URL makes the info invalid even when name, size and
	 * type are set.
	 */
	public boolean isValid( )
	{
		return ( mUrl != null && !mUrl.isEmpty( ) );
	}
	public void setSize( long size )
	{
		mSize = size;
	}
	public void setMediaType( MediaType mt )
	{
		mMediaType = mt;
	}
	public void setName( String s )
	{
		mName = s;
	}
	/**
	 * Package-private, so other classes in com.dortatra.wcl may write these directly.
	 */
	String mUrl;
	String mName;
	MediaType mMediaType;
	Date mValidity;
	long mSize = 0L;
}
