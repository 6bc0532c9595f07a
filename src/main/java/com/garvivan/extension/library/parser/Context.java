package com.garvivan.extension.library.parser;

/**
 * Context
 */
public class Context implements Cloneable {
	/**
	 * Name
	 */
	public String name;
	
	/**
	 * Sub-context
	 */
	public String[] subContext;
	
	/**
	 * Constructor
	 * 
	 * @param name Name
	 * @param subContext Sub-context
	 */
	public Context(String name, String[] subContext) {
		// subContext is kept by reference.
		this.name = name;
		this.subContext = subContext;
	}
	
	/**
	 * Is empty object ?
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty() {
		// An empty subContext array still counts as non-empty. Only null does not.
		return (name == null && subContext == null);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copies the array so that changing the clone leaves the original untouched.
		Context n = (Context)super.clone();
		if (subContext != null) {
			n.subContext = new String[subContext.length];
			System.arraycopy(subContext, 0, n.subContext, 0, subContext.length);
		}
		return n;
	}
}
