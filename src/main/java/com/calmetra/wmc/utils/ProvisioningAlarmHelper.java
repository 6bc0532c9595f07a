package com.calmetra.wmc.utils;

/**
 * The provisioning reminder alarm under the name some callers use; the members stand in
 * {@link UserInputUtils}.
 */
public class ProvisioningAlarmHelper extends UserInputUtils {
}
