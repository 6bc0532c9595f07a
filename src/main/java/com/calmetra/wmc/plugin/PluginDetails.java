/*
 * Holds one plugin's catalogue record, built either in full by the long constructor or with just
 * id, version name and url by the three-argument one. Getters hand the stored values back
 * unchanged; the only setters touch version name and url. isEnabled and the placeholder checks
 * combine a minVersion comparison against a caller-supplied version with the Boolean flags and the
 * pipe-separated placeholderTypes list.
 */
package com.calmetra.wmc.plugin;

import android.text.TextUtils;

import com.calmetra.wmc.utils.AppUtils;

import java.util.Date;

/**
 * Class which supports all the information of a certain plugin. This information
 * can be used to control plugin actions
 * 
 */
public class PluginDetails {

	private String pluginId;
	private String name;
	private Integer versionCode;
	private String minVersion;
	private String mimetype;
	private String pluginRegex;
	private Boolean shareExtension;
	private String fileExtension;
	private String storeTitle;
	private String placeholderTitle;
	private String storeLogo;
	private String placeholderLogo;
	private String placeholderColour;
	private String inboxIcon;
	private String playStoreUrl;
	private Boolean hasChatSupport;
	private Boolean hasGroupSupport;
	private Boolean hasSessionSupport;
	private String placeholderTypes;
	private Boolean enabledFlag;
	private Boolean installedFlag;
	private Boolean activeFlag;
	private Boolean visibleFlag;
	private String summary;
	private String description;
	private Boolean featured;
	private Date createdDate;
	private Date updatedDate;
	/**
	 * These -1 defaults only survive with the three-argument constructor; the full constructor
	 * overwrites all four with whatever is passed, null included.
	 */
	private Integer sortPriority = -1;
	private Integer maxCount = -1;
	private Integer displayOrder = -1;
	private Integer flags = -1;
	Boolean hasBubble;
	private BubbleStyle bubble;
	private Boolean allowedDuringCall;

	/**
	 * Set only by the three-argument constructor and the setters; the full constructor leaves both
	 * null, and getVersion returns this name, not versionCode or minVersion.
	 */
	private String versionName;
	private String url;

	public PluginDetails(String pluginId,
			String name,
			Integer versionCode,
			String minVersion,
			String mimetype,
			String pluginRegex,
			Boolean shareExtension,
			String fileExtension,
			String placeholderTitle,
			String storeTitle,
			String placeholderLogo,
			String storeLogo,
			String placeholderColour,
			String inboxIcon,
			String playStoreUrl,
			Boolean hasChatSupport,
			Boolean hasGroupSupport,
			Boolean hasSessionSupport,
			String placeholderTypes,
			Boolean enabledFlag,
			Boolean installedFlag,
			Boolean activeFlag,
			Boolean visibleFlag,
			String summary,
			String description,
			Boolean featured,
			Date createdDate,
			Date updatedDate,
			Integer sortPriority,
			Integer maxCount,
			Integer displayOrder,
			Integer flags,
			Boolean hasBubble,
			BubbleStyle bubble,
			Boolean allowedDuringCall) {

		this.pluginId = pluginId;
		this.name = name;
		this.versionCode = versionCode;
		this.minVersion = minVersion;
		this.mimetype = mimetype;
		this.pluginRegex = pluginRegex;
		this.shareExtension = shareExtension;
		this.fileExtension = fileExtension;
		this.storeTitle = placeholderTitle;
		this.placeholderTitle = storeTitle;
		this.storeLogo = placeholderLogo;
		this.placeholderLogo = storeLogo;
		this.placeholderColour = placeholderColour;
		this.inboxIcon = inboxIcon;
		this.playStoreUrl = playStoreUrl;
		this.hasChatSupport = hasChatSupport;
		this.hasGroupSupport = hasGroupSupport;
		this.hasSessionSupport = hasSessionSupport;
		this.placeholderTypes = placeholderTypes;
		this.enabledFlag = enabledFlag;
		this.installedFlag = installedFlag;
		this.activeFlag = activeFlag;
		this.visibleFlag = visibleFlag;
		this.summary = summary;
		this.description = description;
		this.featured = featured;
		this.createdDate = createdDate;
		this.updatedDate = updatedDate;
		this.sortPriority = sortPriority;
		this.maxCount = maxCount;
		this.displayOrder = displayOrder;
		this.flags = flags;
		this.hasBubble = hasBubble;
		this.bubble = bubble;
		this.allowedDuringCall = allowedDuringCall;
	}

	/**
	 * Every field other than these three stays null, apart from the four -1 Integer defaults.
	 */
	public PluginDetails(String pid, String version, String url) {
		this.pluginId = pid;
		this.versionName = version;
		this.url = url;
	}

	public String getId() {
		return this.pluginId;
	}

	public String getVersion() {
		return this.versionName;
	}

	public void setVersion(String version) {
		this.versionName = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String mUrl) {
		this.url = mUrl;
	}

	public String getMimetype() {
		return mimetype;
	}

	public String getPluginRegex() {
		return pluginRegex;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getStoreTitle() {
		return storeTitle;
	}

	public String getPlaceholderTitle() {
		return placeholderTitle;
	}

	public String getStoreLogo() {
		return storeLogo;
	}

	public String getPlaceholderLogo() {
		return placeholderLogo;
	}

	public String getPlaceholderColour() {
		return placeholderColour;
	}

	public String getInboxIcon() {
		return inboxIcon;
	}

	public String getPlayStoreUrl() {
		return playStoreUrl;
	}

	/**
	 * Because && binds tighter than ||, any plugin whose shareExtension is true passes regardless
	 * of version or support flags; otherwise compareVersions(minVersion, version) must be zero or
	 * negative and all three support flags true. A null Boolean reached during evaluation throws
	 * NullPointerException on unboxing, while short-circuiting skips later flags once one is
	 * false.
	 */
	private Boolean isVersionSupported(String version) {
		return AppUtils.compareVersions(this.minVersion, version) <= 0 && hasChatSupport && hasGroupSupport && hasSessionSupport || isShareExtension();

	}

	/**
	 * The "chat" token is only looked for when isVersionSupported already returned true.
	 */
	public Boolean isPlaceholderAvailableForChat(String version) {
		return isVersionSupported(version) && supportsChatPlaceholder();
	}

	public Boolean isPlaceholderAvailableForGroupChat(String version) {
		return isVersionSupported(version) && supportsGroupChatPlaceholder();
	}

	private boolean supportsChatPlaceholder() {
		boolean result = false;

		// A null or empty placeholderTypes yields false. Example: "Chat|group-chat" splits into
		// "Chat" and "group-chat", and "Chat" matches case-insensitively, so the result is true.
		if (!TextUtils.isEmpty(placeholderTypes)) {
			String[] placeholderChatRequired = placeholderTypes.split("\\|");
			for (String placeholderChat : placeholderChatRequired) {
				if (placeholderChat.equalsIgnoreCase("chat")) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean supportsGroupChatPlaceholder() {
		boolean result = false;

		// Tokens must equal "group-chat" exactly apart from case, so with "chat|groupchat" this
		// returns false while supportsChatPlaceholder returns true.
		if (!TextUtils.isEmpty(placeholderTypes)) {
			String[] placeholderGroupChatRequired = placeholderTypes.split("\\|");
			for (String placeholderGroupChat : placeholderGroupChatRequired) {
				if (placeholderGroupChat.equalsIgnoreCase("group-chat")) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike isVersionSupported there is no share-extension bypass: the version check and all
	 * three flags must hold. With the three-argument constructor these flags are null, so reaching
	 * them throws NullPointerException on unboxing.
	 */
	public Boolean isEnabled(String version) {
		return AppUtils.compareVersions(this.minVersion, version) <= 0 && enabledFlag && installedFlag && activeFlag;
	}

	/**
	 * Returns the raw Boolean, which can be null; isVersionSupported unboxes it whenever its left
	 * side is false.
	 */
	public Boolean isShareExtension() {
		return shareExtension;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getFeatured() {
		return featured;
	}

	public BubbleStyle getBubble() {
		return bubble;
	}

	public Boolean isAllowedDuringCall() {
		return allowedDuringCall;
	}
}
