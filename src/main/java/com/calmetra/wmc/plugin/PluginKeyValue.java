package com.calmetra.wmc.plugin;

/**
 * Generic key,value,label info class
 * 
 */
public class PluginKeyValue {

	/**
	 * Public mutable fields with no defaults, so all three start as null.
	 */
	public String key;
	public String value;
	public String label;

}
