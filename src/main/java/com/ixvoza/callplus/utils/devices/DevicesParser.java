/*
 * Builds a list of Device objects from an XML device database by walking devices, device,
 * configurations and configuration elements, and fills constraints, privileges, positions and
 * drawables for each configuration. The element readers are entered with the parser on their
 * element's START_TAG and are written to leave it on that element's END_TAG, so each caller can
 * loop on next() until its own END_TAG. Unknown elements go to skip, which discards the whole
 * subtree, and text leaves go through readText, readInt and readBoolean. The Context is used only
 * to turn drawable names into resource ids. Errors inside a single device or configuration are
 * logged so the rest of the list still loads.
 */
package com.ixvoza.callplus.utils.devices;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DevicesParser {

	/**
	 * Element names are compared with equalsIgnoreCase throughout, so <Device> and <DEVICE> match
	 * the same way as <device>.
	 */
	protected static final String DEVICES_TAG = "devices";
	protected static final String DEVICE_TAG = "device";
	protected static final String MODEL_TAG = "model";
	private static final String MANUFACTURER_TAG = "manufacturer";
	private static final String BRAND_TAG = "brand";
	private static final String TCT_PHONE_TRICK_TAG = "tct-phone-trick";
	private static final String CONFIGURATIONS_TAG = "configurations";
	private static final String CONFIGURATION_TAG = "configuration";
	private static final String POSITIONS_TAG = "positions";
	private static final String DRAWABLES_TAG = "drawables";
	private static final String COMPOSER_MARGIN_TAG = "composer-margin";
	private static final String TOP_TAG = "top";
	private static final String LEFT_TAG = "left";
	private static final String RIGHT_TAG = "right";
	private static final String BOTTOM_TAG = "bottom";
	private static final String GRAVITY_TAG = "gravity";
	private static final String PRIVILEGES_TAG = "privileges";
	private static final String MMI_TAG = "mmi";
	private static final String END_CALL_TAG = "end-call";
	private static final String MUTE_CALL_TAG = "mute-call";
	private static final String CALL_PRIVILEGED_TAG = "call_privileged";
	private static final String LOUDSPEAKER_SPECIFIC_TAG = "loudspeaker_specific";
	private static final String ALTERNATIVE_UX_TAG = "alternative_ux";
	private static final String ALTERNATIVE_SETTINGS_TAG = "alternative_settings";
	private static final String PRECISE_STATE_TAG = "precise-state";
	private static final String CONSTRAINTS_TAG = "constraints";
	private static final String MIN_ANDROID_VERSION_TAG = "min-android-version";
	private static final String MAX_ANDROID_VERSION_TAG = "max-android-version";
	private static final String EMBEDDED_TAG = "embedded";
	private static final String DEFAULT_PHONE_APP_TAG = "default-phone-app";

	/**
	 * Log tag for Logger calls: the fully qualified class name.
	 */
	private static final String LOGCAT = DevicesParser.class.getName();

	/**
	 * Opens the compiled XML resource devicesXmlRes and delegates to the parser-based overload.
	 * Any Throwable, from a missing resource or malformed XML, is caught without logging, so the
	 * caller receives null rather than a partial list. The finally block closes the resource
	 * parser on every path.
	 */
	public static List<Device> parseDevices(Context context, Resources res,
			int devicesXmlRes) {
		List<Device> devices = null;
		XmlResourceParser parser = null;
		try {
			parser = res.getXml(devicesXmlRes);
			devices = parseDevices(context, parser);
		} catch (Throwable e) {
		} finally {
			if (parser != null)
				parser.close();
		}
		return devices;
	}

	public static List<Device> parseDevices(Context context, File devicesXmlFile) {
		return null;
	}

	/**
	 * Walks top-level events until it finds a devices element, then builds a fresh list from that
	 * element's device children. Returns null when no devices element appears. A second devices
	 * element would replace the first list, since a new LinkedList is created each time.
	 */
	public static List<Device> parseDevices(Context context,
			XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Device> devices = null;
		// At the end of input next() keeps returning END_DOCUMENT, so the END_DOCUMENT breaks in
		// these loops end them when no matching END_TAG remains.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (DEVICES_TAG.equalsIgnoreCase(parser.getName())) {
					devices = new LinkedList<>();
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (DEVICE_TAG.equalsIgnoreCase(parser.getName())) {
								// A device that throws while parsing is logged and left out, so
								// one bad entry does not lose the whole list.
								try {
									Device device = parseDevice(context, parser);
									if (device != null)
										devices.add(device);
								} catch (Throwable e) {
									Logger.w(LOGCAT, "Error parsing device", e);
								}
							} else {
								// Non-device children of devices are discarded whole by skip.
								skip(parser);
							}
						} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				} else {
					skip(parser);
				}
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return devices;
	}

	/**
	 * Returns null unless the parser is on a device START_TAG. Recognised children set the Device
	 * fields directly, and a repeated child overwrites the earlier value. A field whose element is
	 * absent keeps whatever Device sets by default.
	 */
	public static Device parseDevice(Context context, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if ((parser.getEventType() == XmlPullParser.START_TAG)
				&& DEVICE_TAG.equalsIgnoreCase(parser.getName())) {
			Device device = new Device();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (MODEL_TAG.equalsIgnoreCase(parser.getName())) {
						device.mModel = readText(parser);
					} else if (BRAND_TAG.equalsIgnoreCase(parser.getName())) {
						device.mBrand = readText(parser);
					} else if (MANUFACTURER_TAG
							.equalsIgnoreCase(parser.getName())) {
						device.mManufacturer = readText(parser);
					} else if (TCT_PHONE_TRICK_TAG.equalsIgnoreCase(parser
							.getName())) {
						// readBoolean yields null for empty text and false for any text other than
						// a case-insensitive "true".
						device.mTctTrick = readBoolean(parser);
					} else if (CONFIGURATIONS_TAG.equalsIgnoreCase(parser
							.getName())) {
						device.mConfigurations = parseConfigurations(context,
								parser);
					} else {
						skip(parser);
					}
				} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return device;
		}
		return null;
	}

	/**
	 * Each child of positions is a named position. Its tag name, kept in its original case,
	 * becomes the map key, and its own children fill a Position. For example,
	 * <incoming><top>10</top><gravity>left</gravity></incoming> maps "incoming" to a Position with
	 * mTop 10 and mGravity "left". A non-positions element is skipped and null is returned.
	 */
	public static Map<String, Device.Position> parsePositions(
			XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, Device.Position> mapping = null;
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (POSITIONS_TAG.equalsIgnoreCase(parser.getName())) {
				mapping = new HashMap<String, Device.Position>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String positionName = parser.getName();
						// An element without a name is discarded via skip instead of being stored.
						if (TextUtils.isEmpty(positionName)) {
							skip(parser);
						} else {
							Device.Position position = new Device.Position();
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() == XmlPullParser.START_TAG) {
									if (COMPOSER_MARGIN_TAG
											.equalsIgnoreCase(parser.getName())) {
										// readInt gives null for text that Integer.parseInt
										// rejects, so a value like "10dp" leaves the field null.
										position.mComposerMargin = readInt(parser);
									} else if (TOP_TAG.equalsIgnoreCase(parser.getName())) {
										position.mTop = readInt(parser);
									} else if (LEFT_TAG.equalsIgnoreCase(parser.getName())) {
										position.mLeft = readInt(parser);
									} else if (RIGHT_TAG.equalsIgnoreCase(parser.getName())) {
										position.mRight = readInt(parser);
									} else if (BOTTOM_TAG.equalsIgnoreCase(parser.getName())) {
										position.mBottom = readInt(parser);
									} else if (GRAVITY_TAG
											.equalsIgnoreCase(parser.getName())) {
										position.mGravity = readText(parser);
									} else {
										skip(parser);
									}
								}
							}
							// Positions that Position.isEmpty() reports as empty are not put in
							// the map.
							if (!position.isEmpty()) {
								mapping.put(positionName, position);
							}
						}
					} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} else {
				skip(parser);
			}
		}
		return mapping;
	}

	/**
	 * Maps each child element of privileges to a boolean, keyed by the tag name in lower case, so
	 * <End-Call>true</End-Call> becomes "end-call" -> true. Children with empty text give null and
	 * are left out, so to callers a missing key and an empty element look the same.
	 */
	public static Map<String, Boolean> parsePrivileges(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Map<String, Boolean> privileges = null;
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (PRIVILEGES_TAG.equalsIgnoreCase(parser.getName())) {
				privileges = new HashMap<>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String privilegeTag = parser.getName();
						if (TextUtils.isEmpty(privilegeTag)) {
							skip(parser);
						} else {
							Boolean enabled = readBoolean(parser);
							if (enabled != null)
								privileges.put(privilegeTag.toLowerCase(), enabled);
						}
					} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} else {
				skip(parser);
			}
		}
		return privileges;
	}

	/**
	 * Treats each child's text as a drawable resource name in the app's own package and stores the
	 * resolved id under the lowercased tag name. getIdentifier returns 0 when no such resource
	 * exists. Such names are logged and left out, as are empty texts, so the map holds only ids
	 * that resolved.
	 */
	public static Map<String, Integer> parseDrawables(Context context,
			XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, Integer> drawables = null;
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (DRAWABLES_TAG.equalsIgnoreCase(parser.getName())) {
				drawables = new HashMap<>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String drawableTag = parser.getName();
						if (TextUtils.isEmpty(drawableTag)) {
							skip(parser);
						} else {
							String drawable = readText(parser);
							if (!TextUtils.isEmpty(drawable))
								try {
									// The lookup is by string name, so a drawable named only in
									// this XML must exist in the package under exactly that name.
									int drawableId = context.getResources()
											.getIdentifier(drawable, "drawable",
													context.getPackageName());
									if (drawableId == 0) {
										Logger.d(LOGCAT, "Drawable " + drawable
												+ " not found in res");
									} else {
										drawables.put(drawableTag.toLowerCase(),
												drawableId);
									}
								} catch (Throwable e) {
									Logger.d(LOGCAT, "Error parsing drawable "
											+ drawable, e);
								}
						}
					} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} else {
				skip(parser);
			}
		}
		return drawables;
	}

	/**
	 * Returns, in document order, the configurations read from the configuration children of a
	 * configurations element. Any other element is skipped and null is returned. A configuration
	 * that throws is logged and dropped while the others are kept.
	 */
	public static List<Device.Configuration> parseConfigurations(
			Context context, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		List<Device.Configuration> configurations = null;
		if (CONFIGURATIONS_TAG.equalsIgnoreCase(parser.getName())) {
			configurations = new LinkedList<>();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (CONFIGURATION_TAG.equalsIgnoreCase(parser.getName())) {
						try {
							Device.Configuration configuration = parseConfiguration(
									context, parser);
							if (configuration != null) {
								configurations.add(configuration);
							}
						} catch (Throwable e) {
							Logger.w(LOGCAT, "Error parsing configuration", e);
						}

					} else {
						skip(parser);
					}
				} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} else {
			skip(parser);
		}
		return configurations;
	}

	/**
	 * Returns null unless the parser is on a configuration START_TAG. Each section child goes to
	 * its own reader, which consumes the section through its END_TAG, and a repeated section
	 * replaces the earlier one.
	 */
	public static Device.Configuration parseConfiguration(Context context,
			XmlPullParser parser) throws XmlPullParserException, IOException {
		if ((parser.getEventType() == XmlPullParser.START_TAG)
				&& CONFIGURATION_TAG.equalsIgnoreCase(parser.getName())) {
			Device.Configuration configuration = new Device.Configuration();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (CONSTRAINTS_TAG.equalsIgnoreCase(parser.getName())) {
						configuration.mConstraints = parseConstraints(parser);
					} else if (PRIVILEGES_TAG.equalsIgnoreCase(parser.getName())) {
						configuration.mPrivileges = parsePrivileges(parser);
					} else if (POSITIONS_TAG.equalsIgnoreCase(parser.getName())) {
						configuration.mPositions = parsePositions(parser);
					} else if (DRAWABLES_TAG.equalsIgnoreCase(parser.getName())) {
						configuration.mDrawables = parseDrawables(context,
								parser);
					} else {
						skip(parser);
					}
				} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return configuration;
		}
		return null;
	}

	/**
	 * Reads the Android version bounds as integers and the embedded and default-phone-app flags as
	 * booleans. An empty or unparseable value leaves its field null instead of failing the
	 * configuration.
	 */
	public static Device.Constraints parseConstraints(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Device.Constraints constraints = null;
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (CONSTRAINTS_TAG.equalsIgnoreCase(parser.getName())) {
				constraints = new Device.Constraints();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (MIN_ANDROID_VERSION_TAG
								.equalsIgnoreCase(parser.getName())) {
							constraints.mMinAndroidVersion = readInt(parser);
						} else if (MAX_ANDROID_VERSION_TAG.equalsIgnoreCase(parser
								.getName())) {
							constraints.mMaxAndroidVersion = readInt(parser);
						} else if (EMBEDDED_TAG.equalsIgnoreCase(parser.getName())) {
							constraints.mEmbedded = readBoolean(parser);
						} else if (DEFAULT_PHONE_APP_TAG.equalsIgnoreCase(parser
								.getName())) {
							constraints.mDefaultPhoneApp = readBoolean(parser);
						} else {
							skip(parser);
						}
					} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} else {
				skip(parser);
			}
		}
		return constraints;
	}

	/**
	 * Expects the parser on a START_TAG. If the next event is text, line breaks are removed and
	 * outer whitespace trimmed, so "Nexus" followed by a line break and " 5" becomes "Nexus 5";
	 * skip then consumes everything up to the element's END_TAG. For an empty element such as
	 * <model/> the next event is already the END_TAG, so null is returned with the element fully
	 * consumed.
	 */
	public static String readText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int event;
		String result = null;
		event = parser.next();
		if (event == XmlPullParser.TEXT) {
			result = parser.getText();
			if (result != null)
				result = StringUtils.replace(result, "\n", "").trim();
			skip(parser);
		}
		return result;
	}

	public static final Integer readInt(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Integer ret = null;
		try {
			// Integer.parseInt throws on null and on non-numeric text, and the catch turns both
			// into null, so "21" gives 21 and "abc" gives null.
			ret = Integer.parseInt(readText(parser));
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * Returns null for missing or empty text, otherwise the result of Boolean.parseBoolean. That
	 * result is true only for "true" in any case, so "yes" or "1" read as false.
	 */
	public static final Boolean readBoolean(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Boolean ret = null;
		try {
			String boolString = readText(parser);
			if (!TextUtils.isEmpty(boolString))
				ret = Boolean.parseBoolean(boolString);
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * Depth starts at 1 for the element the parser is already inside and tracks nesting until that
	 * element's END_TAG brings it to 0. Entered at <a> in <a><b/></a>: <b> raises depth to 2, </b>
	 * lowers it to 1 and </a> to 0. readText calls it after the text event, where depth 1 still
	 * means inside the element. END_DOCUMENT stops the loop at once, so cut-off input cannot loop
	 * forever.
	 */
	public static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_DOCUMENT:
				depth = 0;
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
