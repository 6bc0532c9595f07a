package com.ixvoza.callplus.utils.incall;

import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

/**
 * The phone number helpers of the in-call code; they are PhoneNumberUtilsWrapper's.
 */
public class PhoneNumberHelper extends PhoneNumberUtilsWrapper {
}
