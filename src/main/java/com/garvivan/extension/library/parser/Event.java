package com.garvivan.extension.library.parser;

/**
 * Event
 */
public class Event implements Cloneable {
	/**
	 * Class name
	 */
	public String name;

	/**
	 * Type
	 */
	public String type;

	/**
	 * Constructor
	 * 
	 * @param name Class name
	 * @param type Type
	 */
	public Event(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Is empty object ?
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty() {
		// Empty only when both name and type are null.
		return (name == null && type == null);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Both fields are Strings, so a shallow copy is enough.
		return super.clone();
	}
}
