package com.dortatra.wcl.sdk.utils.reflection;

import java.lang.reflect.Method;

/**
 * Class for storing method params.
 * 
 * Note: this class isn't platform dependent.
 */
public class MethodParams {

	// ----------------------------------------------------------------------
	// - Attributes Definition - Method
	// ----------------------------------------------------------------------
	private Method method = null;
	/**
	 * arrayType and arrayPosition only take effect together. ReflectionUtils applies the array
	 * lookup only when arrayType is non-empty and arrayPosition is zero or more. The defaults
	 * (null and -1) keep the invoked method's return value as it is.
	 */
	private String arrayType = null;
	private int arrayPosition = -1;
	/**
	 * ReflectionUtils reads only method, arrayType and arrayPosition. The fields from here down
	 * are only stored.
	 */
	private Class<?> classSlot = null;
	private Object classInstance = null;
	private Class<?> classObject = null;
	private Method classInstanceRetriever = null;

	/**
	 * Gets the method to be called.
	 * 
	 * @return The method that will be invoked
	 */
	public Method getMethod() {
		return method;
	}

	/**
	 * Sets the method that will be called. 
	 * 
	 * @param method The method to be set
	 */
	public void setMethod(Method method) {
		this.method = method;
	}

	/**
	 * Gets the class slot.
	 * 
	 * @return The class slot
	 */
	public Class<?> getClassSlot() {
		return classSlot;
	}

	/**
	 * Sets the class slot.
	 * 
	 * @param classSlot The class slot
	 */
	public void setClassSlot(Class<?> classSlot) {
		this.classSlot = classSlot;
	}

	/**
	 * Gets the class instance.
	 * 
	 * @return The class instance
	 */
	public Object getClassInstance() {
		return classInstance;
	}

	/**
	 * Sets the class instance.
	 * 
	 * @param classInstance The class instance
	 */
	public void setClassInstance(Object classInstance) {
		this.classInstance = classInstance;
	}
	
	/**
	 * Gets the specified class for which the method will be retrieved.
	 *  
	 * @return The class object
	 */
	public Class<?> getClassObject() {
		return classObject;
	}
	
	/**
	 * Sets the class for which the method will be retrieved.
	 * 
	 * @param classObject The class object
	 */
	public void setClassObject(Class<?> classObject) {
		this.classObject = classObject;
	}

	/**
	 * Gets the array position that will be used to get the final return value.
	 *  
	 * @return The array position
	 */
	public int getArrayPosition() {
		return arrayPosition;
	}

	/**
	 * Sets the position in the array to be used to get the final return value.
	 *  
	 * @param arrayPosition The position in the array to be used
	 */
	public void setArrayPosition(int arrayPosition) {
		// A negative position turns the array lookup off. A position past the end of the returned
		// array yields null rather than an exception.
		this.arrayPosition = arrayPosition;
	}

	/**
	 * Gets the array type to be transformed.
	 *  
	 * @return The array type
	 */
	public String getArrayType() {
		return arrayType;
	}
	
	/**
	 * Sets the array type to be transformed.
	 * 
	 * @param arrayType The array type
	 */
	public void setArrayType(String arrayType) {
		// A primitive name such as "int" or "byte" picks the matching typed Array getter. Any
		// other non-empty name reads the element with Array.get.
		this.arrayType = arrayType;
	}

	/**
	 * Gets the method that will retrieve the class instance.
	 * 
	 * @return The method to retrieve the class instance
	 */
	public Method getClassInstanceRetriever() {
		return classInstanceRetriever;
	}

	/**
	 * Sets the method that will retrieve the class instance.
	 * 
	 * @param classInstanceRetriever The method to retrieve the class instance
	 */
	public void setClassInstanceRetriever(Method classInstanceRetriever) {
		this.classInstanceRetriever = classInstanceRetriever;
	}

}
