package com.dortatra.wcl.sdk.sms.entities;

public class WhitelistItem {
	String name;
	String originatorRegex;
	String textRegEx;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginator() {
		return originatorRegex;
	}

	public void setOriginator(String originator) {
		this.originatorRegex = originator;
	}

	public String getText() {
		return textRegEx;
	}

	public void setText(String text) {
		this.textRegEx = text;
	}

	public String toString() {
		return "WhitelistItem [name=" + name + ", originator=" + originatorRegex + ", text=" + textRegEx + "]";
	}

	/**
	 * Returns false when either argument is null; each regex must match the whole string, because
	 * String.matches anchors at both ends.
	 */
	public boolean match(String originator, String text) {
		return (null != originator && null != text && originator.matches(originatorRegex) && text.matches(textRegEx));
	}
}
