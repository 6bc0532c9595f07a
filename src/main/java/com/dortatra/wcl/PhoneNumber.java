/*
 * Value type for a phone number that keeps the trimmed input plus a normalized and an
 * international form, both computed once in the constructor through PhoneNumberUtils. Equality and
 * hashing use only the international form, so two inputs written differently are equal when that
 * form matches.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.io.Serializable;

public final class PhoneNumber implements Serializable
{
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 4452098781566714297L;

	private String number;
    private String normalized;
    private String international;

	public PhoneNumber(String number)
	{
        // A null number throws NullPointerException here, and input that is blank after trimming
        // throws IllegalArgumentException below.
        this.number = number.trim();
        if (TextUtils.isEmpty(this.number))
        {
            throw new IllegalArgumentException();
        }
    	normalized = PhoneNumberUtils.normalizeNumber(this.number);
    	international = PhoneNumberUtils.toInternationalFormat(this.number, PhoneNumberUtils.getDefaultCountryCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
    	if (this == obj) 
    	{
    		result = true;
		}
		else if (obj != null && obj instanceof PhoneNumber)
		{
			result = international.equals(((PhoneNumber) obj).international);
		}
		return result;
	}

	public boolean equals(PhoneNumber nr)
	{
    	// This overload is picked at compile time for an argument typed as PhoneNumber; unlike
    	// equals(Object), it throws NullPointerException on null.
    	return international.equals(nr.international);
	}

	public boolean equals(String nr)
	{
    	// Compares through PhoneNumberUtils.sameAs rather than string equality, so its result can
    	// differ from comparing two PhoneNumber objects.
    	return PhoneNumberUtils.sameAs(international, nr);
	}

	public String getInternational()
	{
		return international;
	}

	public String getNormalized()
	{
		return normalized;
	}

	public String getNumber()
	{
		return number;
	}

	@Override
	public int hashCode()
	{
		// Built from the same field as equals(Object), so numbers that are equal always have the
		// same hash code.
		return international.hashCode();
	}

	@Override
	public String toString()
	{
		return number;
	}
}
