/*
 * Tracks, per permission group id, whether one representative Android permission is granted, and
 * reports newly granted ones to native code. The constructor fills mPermissions with the nine ids
 * 0 to 8, each mapped to a Pair of granted flag and manifest permission name. isPermissionGranted
 * reads the cached flag, while updatePermissions rechecks with the system and raises
 * onPermissionChanged; both hold the mPermissions lock. Subscribing and unsubscribing are done by
 * the native methods.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseArray;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public final class PermissionManager
{
	public static final int PERMISSION_CALENDAR = 0;
	public static final int PERMISSION_CAMERA = 1;
	public static final int PERMISSION_CONTACTS = 2;
	public static final int PERMISSION_LOCATION = 3;
	public static final int PERMISSION_MICROPHONE = 4;
	public static final int PERMISSION_PHONE = 5;
	public static final int PERMISSION_SENSORS = 6;
	public static final int PERMISSION_SMS = 7;
	public static final int PERMISSION_STORAGE = 8;

	/**
	 * Source-only marker for int parameters that hold one of the PERMISSION_ constants; it adds no
	 * runtime check.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Permission { }

	PermissionManager()
	{
		mPermissions = new SparseArray<>();

		// Below Android 6.0 (API 23) permissions are granted at install time and
		// Context.checkSelfPermission does not exist, so every entry starts as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			mPermissions.put(PERMISSION_CALENDAR, new Pair<>(true, android.Manifest.permission.WRITE_CALENDAR));
			mPermissions.put(PERMISSION_CAMERA, new Pair<>(true, android.Manifest.permission.CAMERA));
			mPermissions.put(PERMISSION_CONTACTS, new Pair<>(true, android.Manifest.permission.WRITE_CONTACTS));
			mPermissions.put(PERMISSION_LOCATION, new Pair<>(true, android.Manifest.permission.ACCESS_COARSE_LOCATION));
			mPermissions.put(PERMISSION_MICROPHONE, new Pair<>(true, android.Manifest.permission.RECORD_AUDIO));
			mPermissions.put(PERMISSION_PHONE, new Pair<>(true, android.Manifest.permission.CALL_PHONE));
			mPermissions.put(PERMISSION_SENSORS, new Pair<>(true, android.Manifest.permission.BODY_SENSORS));
			mPermissions.put(PERMISSION_SMS, new Pair<>(true, android.Manifest.permission.SEND_SMS));
			mPermissions.put(PERMISSION_STORAGE, new Pair<>(true, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		}
		else
		{
			// Each group is checked through a single permission, such as WRITE_CALENDAR for
			// PERMISSION_CALENDAR; other permissions of that group are not looked at.
			mPermissions.put(PERMISSION_CALENDAR, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.WRITE_CALENDAR));
			mPermissions.put(PERMISSION_CAMERA, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.CAMERA));
			mPermissions.put(PERMISSION_CONTACTS, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.WRITE_CONTACTS));
			mPermissions.put(PERMISSION_LOCATION, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.ACCESS_COARSE_LOCATION));
			mPermissions.put(PERMISSION_MICROPHONE, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.RECORD_AUDIO));
			mPermissions.put(PERMISSION_PHONE, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.CALL_PHONE));
			mPermissions.put(PERMISSION_SENSORS, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.BODY_SENSORS));
			mPermissions.put(PERMISSION_SMS, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.SEND_SMS));
			mPermissions.put(PERMISSION_STORAGE, new Pair<>(COMLibApp.getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		}
	}

	public boolean isPermissionGranted(@Permission int permission)
	{
		// Unknown ids, such as 9 or -1, find no entry and fall back to false.
		boolean granted = false;
		synchronized (mPermissions)
		{
			Pair<Boolean, String> value = mPermissions.get(permission);
			if (value != null)
			{
				granted = value.first;
			}
		}
		return granted;
	}

	void updatePermissions(boolean shouldTriggerEvent)
	{
		// Skipped below API 23, where the constructor already marked every entry granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			synchronized (mPermissions)
			{
				for (int i = 0; i < mPermissions.size(); ++i)
				{
					Pair<Boolean, String> value = mPermissions.valueAt(i);
					// Only entries cached as false are rechecked, and only upgrades to true are
					// stored, so a permission revoked after being cached stays reported as
					// granted.
					if (!value.first
							&& COMLibApp.getContext().checkSelfPermission(value.second) == PackageManager.PERMISSION_GRANTED)
					{
						mPermissions.setValueAt(i, new Pair<>(true, value.second));
						if (shouldTriggerEvent)
						{
							// The index i is used as the permission id; this works because keys 0
							// to 8 are contiguous and SparseArray keeps keys sorted, so index i
							// holds key i. The native callback runs while the mPermissions lock is
							// held.
							onPermissionChanged(i, true);
						}
					}
				}
			}
		}
	}

	public interface PermissionChangedCallback
	{
		void onPermissionChanged(@Permission int permission, boolean allowed);
	}

	public native EventSubscription subscribePermissionChanged(@NonNull PermissionChangedCallback callback);

	public native void unsubscribe(@NonNull EventSubscription subscription);

	private native void onPermissionChanged(@Permission int permission, boolean allowed);

	/**
	 * Keyed by PERMISSION_ constant; each Pair is (granted, manifest permission name) and is
	 * replaced rather than changed on update.
	 */
	private final SparseArray<Pair<Boolean, String>> mPermissions;
}
