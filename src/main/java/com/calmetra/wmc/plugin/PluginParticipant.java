/*
 * Immutable participant of a plugin session: number, alias and whether it is the local user.
 */
package com.calmetra.wmc.plugin;

/**
 * This class represents a plugin's session participant
 * 
 */
public class PluginParticipant {

	private String number;
	private String alias;
	private boolean self;

	/**
	 * This constructor always marks the participant as not being the local user.
	 */
	public PluginParticipant(String number, String alias) {
		this.number = number;
		this.alias = alias;
		self = false;
	}
	
	public PluginParticipant(String number, String alias, boolean self) {
		this.number = number;
		this.alias = alias;
		this.self = self;
	}

	public String getNumber() {
		return number;
	}

	public String getAlias() {
		return alias;
	}
	
	public boolean isSelf() {
		return self;
	}
}
