/*
 * Stand-in (engine): see EngineStandIn. The engine's phone number check: a number is valid when it
 * has the form the SDK's own PhoneNumberUtils describes in its validation pattern (digits with
 * spaces, dashes and parentheses, an optional '+', service codes with '*' and '#').
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.PhoneNumberUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Pattern;

@Implements(value = PhoneNumberUtils.class, isInAndroidSdk = false)
public class ShadowPhoneNumberUtils {
    @Implementation
    protected static boolean isValidNumber(String number) {
        return number != null && ReflectionHelpers.<Pattern>getStaticField(PhoneNumberUtils.class, "validationRegex")
                .matcher(number).matches();
    }
}
