package com.garvivan.extension.library.parser;

/**
 * Action
 */
public class Action implements Cloneable {
	/**
	 * Expected values of type. ExtensionInfo looks actions up by exact type match.
	 */
	public static final String CLOSE_A_SESSION = "CLOSE_SESSION";
	public static final String DELETE = "DELETE";
	public static final String DELETE_ALL_USER_CONTENT = "DELETE_ALL_USER_CONTENT";
	public static final String DIAL = "DIAL";
	public static final String OBJECT_RECEIVED = "OBJECT_RECEIVED";
	public static final String CREATE_OBJECT = "CREATE_OBJECT";
	public static final String SETTINGS = "SETTINGS";
	public static final String SHARE = "SHARE";
	public static final String VIEW = "VIEW";
	public static final String INIT = "INIT";
	public static final String GET_REMOTE_VIEW = "GET_REMOTE_VIEW";
	
	/**
	 * Class name
	 */
	public String name;

	/**
	 * Type
	 */
	public String type;

	/**
	 * Label
	 */
	public String label;

	/**
	 * Icon
	 */
	public int icon;

	/**
	 * Mimetypes
	 */
	public String[] mimetypes;

	/**
	 * Text regex
	 */
	public String textRegexp;
	
	/**
	 * Context
	 */
	public Context[] contexts;

	/**
	 * Constructor
	 * 
	 * @param name Class name
	 * @param type Type
	 * @param label Label
	 * @param icon Icon
	 * @param mimetypes Mimetypes
	 * @param textRegexp Text regex
	 */
	public Action(String name, String type, String label, int icon, String[] mimetypes, String textRegexp) {
		this.name = name;
		this.type = type;
		this.label = label;
		this.icon = icon;
		// The arrays are kept by reference. contexts stays null until it is assigned.
		this.mimetypes = mimetypes;
		this.textRegexp = textRegexp;
	}

	/**
	 * Is empty object ?
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty() {
		// icon, mimetypes, textRegexp and contexts are ignored when testing for emptiness.
		return (name == null && type == null && label == null);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone() shares the arrays, so they are copied to keep the clone independent. A
		// null entry in contexts throws here.
		Action n = (Action)super.clone();
		if (mimetypes != null) {
			n.mimetypes = new String[mimetypes.length];
			System.arraycopy(mimetypes, 0, n.mimetypes, 0, mimetypes.length);
		}
		if (contexts != null) {
			n.contexts = new Context[contexts.length];
			for (int i=0; i < contexts.length; i++) {
				n.contexts[i] = (Context)contexts[i].clone();
			}
		}
		return n;
	}
}
