package com.dortatra.wcl.sdk.utils.reflection;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Utilities related to the reflection process.
 */
public class ReflectionUtils {

	// ----------------------------------------------------------------------
	// - Attributes Definition - Other
	// ----------------------------------------------------------------------
	private static final String TAG = "COMLib.ReflectionUtils";


	// ----------------------------------------------------------------------
	// - Methods Definition - Reflection methods
	// ----------------------------------------------------------------------
	/**
	 * Verifies if the specified class exists.
	 * 
	 * @param className The class name that would be checked for existence
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean existsClass(String className) {
		// Declare variables
		boolean isSuccess = false;


		// Check the class exists
		if ((className == null) || (className.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for existsClass: className = " + className);
		} else {
			try {
				// Class.forName also initializes the class and runs its static initializers.
				// Errors thrown there are not caught here and propagate to the caller.
				Class.forName(className);
			} catch (ClassNotFoundException exception) {
				ReportManagerAPI.debug(TAG, "class not found: className = " + className);
				return isSuccess;
			}
			isSuccess = true;
			ReportManagerAPI.debug(TAG, "class found: className = " + className);
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Verifies if the specified constructor exists.
	 * 
	 * @param classObject The class object
	 * @param parameters The parameters object
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean existsConstructor(Class<?> classObject, Class<?>[] parameters) {
		// Declare variables
		boolean isSuccess = false;


		// Check the class exists
		if (classObject == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for existsConstructor: classObject = " + classObject);
		} else {
			try {
				// Only public constructors are found. A null parameters array is treated as an
				// empty one, which means the no-argument constructor.
				classObject.getConstructor(parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "constructor not found: className = " + classObject.getName() + 
						", parameters = " + parameters);
				return isSuccess;
			}
			isSuccess = true;
			ReportManagerAPI.debug(TAG, "constructor found: className = " + classObject.getName() + 
					", parameters = " + parameters);
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Verifies if the specified field exists and if it's assignable from the specified type (if required).
	 * 
	 * @param classObject The class object
	 * @param fieldName The field name of the specified field
	 * @param fieldType The field type, if it's null the check won't be executed
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean existsField(Class<?> classObject, String fieldName, Class<?> fieldType) {
		// Declare variables
		boolean isSuccess = false;
		Field field = null;


		// Check the class exists
		if (classObject == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for existsField: classObject = " + classObject);
		} else {
			try {
				// getDeclaredField searches only this class, not its superclasses, but does
				// include non-public fields. A null fieldName throws rather than returning false.
				field = classObject.getDeclaredField(fieldName);
			} catch (NoSuchFieldException exception) {
				ReportManagerAPI.debug(TAG, "field not found: className = " + classObject.getName() + 
						", fieldName = " + fieldName + ", fieldType = " + fieldType);
				return isSuccess;
			}


			// Check the class fields
			if ((field != null) && (fieldType != null)) {
				// The check runs from the field's side. A field declared as Object accepts
				// fieldType String, but a String field with fieldType Object fails. A primitive
				// int field does not accept Integer.class.
				isSuccess = (field.getType()).isAssignableFrom(fieldType);
			} else {
				// A successful getDeclaredField never yields null, so only a null fieldType
				// reaches this branch, and then the type is not checked.
				isSuccess = true;
			}
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Verifies if the specified method exists.
	 * 
	 * @param classObject The class object
	 * @param methodName The method name
	 * @param parameters The parameters
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean existsMethod(Class<?> classObject, String methodName, Class<?>[] parameters) {
		// Declare variables
		boolean isSuccess = false;


		// Check the class exists
		if ((classObject == null) || (methodName == null) || (methodName.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for existsMethod: baseClass = " + 
					(classObject == null ? null : classObject.getName()) + 
					", methodName = " + methodName);
		} else {
			try {
				// getMethod finds only public methods, including inherited ones. The parameter
				// types must match exactly.
				classObject.getMethod(methodName, parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "method not found: baseClass = " + classObject.getName() + ", methodName = " + methodName);
				return isSuccess;
			}
			isSuccess = true;
			ReportManagerAPI.debug(TAG, "method found: baseClass = " + classObject.getName() + ", methodName = " + methodName);
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Verifies if the specified public method exists and is static.
	 * 
	 * @param classObject The class object
	 * @param methodName The method name
	 * @param parameters The parameters
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean existsStaticMethod(Class<?> classObject, String methodName, Class<?>[] parameters) {
		// Declare variables
		boolean isSuccess = false;


		// Check the class exists
		if ((classObject == null) || (methodName == null) || (methodName.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for existsStaticMethod: baseClass = " + 
					(classObject == null ? null : classObject.getName()) + 
					", methodName = " + methodName);
		} else {
			Method method = null;
			try {
				method = classObject.getMethod(methodName, parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "static method not found: baseClass = " + classObject.getName() + ", methodName = " + methodName);
				return isSuccess;
			}


			// The method must be static
			if (!Modifier.isStatic(method.getModifiers())) {
				ReportManagerAPI.debug(TAG, "static method not found: baseClass = " + classObject.getName() + ", methodName = " + methodName);
				return isSuccess;
			}
			isSuccess = true;
			ReportManagerAPI.debug(TAG, "static method found: baseClass = " + classObject.getName() + ", methodName = " + methodName);
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Gets the class for the specified class name.
	 * 
	 * @param className The class name
	 * @return The class object, or {@code null} if not found
	 */
	public static Class<?> getClass(String className) {
		Class<?> classObject = null;


		// Get the class by name
		if ((className == null) || (className.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getClass: className = " + className);
		} else {
			try {
				// Loading the class also initializes it, as in existsClass.
				classObject = Class.forName(className);
			} catch (ClassNotFoundException exception) {
				ReportManagerAPI.debug(TAG, "class not retrieved: className = " + className);
				return classObject;
			}
			ReportManagerAPI.debug(TAG, "class retrieved: className = " + className);
		}
		

		return classObject;
	}

	/**
	 * Gets the public constructor of the specified class for the specified parameters.
	 * 
	 * @param classObject The class object
	 * @param parameters The constructor parameter types
	 * @return The constructor, or {@code null} if not found
	 */
	public static Constructor<?> getConstructor(Class<?> classObject, Class<?>[] parameters) {
		// Declare variables
		Constructor<?> constructor = null;


		// Check the class exists
		if (classObject == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getConstructor: classObject = " + classObject);
		} else {
			try {
				constructor = classObject.getConstructor(parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "constructor not retrieved: className = " + classObject.getName() + 
						", parameters = " + parameters);
				return constructor;
			}
			ReportManagerAPI.debug(TAG, "constructor retrieved: className = " + classObject.getName() + 
					", parameters = " + parameters);
		}


		// Return the constructor
		return constructor;
	}

	/**
	 * Creates a new instance with the specified constructor.
	 * 
	 * @param constructor The constructor
	 * @param parameters The constructor arguments
	 * @return The new instance, or {@code null} on failure
	 */
	public static Object getConstructorValue(Constructor<?> constructor, Object... parameters) {
		Object value = null;


		// Check the constructor object
		if (constructor == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getConstructorValue: constructor = " + constructor);
		} else {
			try {
				// A wrong argument count or wrong argument types throws IllegalArgumentException.
				// That exception is not caught here and reaches the caller.
				value = constructor.newInstance(parameters);
				return value;
			} catch (InvocationTargetException exception) {
				ReportManagerAPI.debug(TAG, "constructor value not retrieved: constructor = " + constructor + ", parameters = " + parameters);
				return value;
			} catch (InstantiationException exception) {
				// An abstract class or an inaccessible constructor ends up here. Execution falls
				// through to the log below and returns null.
				exception.printStackTrace();
			} catch (IllegalAccessException exception) {
				exception.printStackTrace();
			}
			ReportManagerAPI.debug(TAG, "constructor value not retrieved: constructor = " + constructor + ", parameters = " + parameters);
		}


		// Return the value
		return value;
	}

	/**
	 * Gets the field object for the specified parameters.
	 * 
	 * @param classObject The class object
	 * @param fieldName The field name to get the object from
	 * @param fieldType The field type
	 * @return The field object
	 */
	public static Field getField(Class<?> classObject, String fieldName, Class<?> fieldType) {
		// Declare variables
		Field field = null;


		// Check the class exists
		if (classObject == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getField: classObject = " + classObject);
		} else {
			try {
				// As in existsField, only this class's own fields are searched, whatever their
				// visibility.
				field = classObject.getDeclaredField(fieldName);
			} catch (NoSuchFieldException exception) {
				ReportManagerAPI.debug(TAG, "field not retrieved: className = " + classObject.getName() + 
						", fieldName = " + fieldName + ", fieldType = " + fieldType);
				return field;
			}


			// Check the class fields
			if ((field == null) || (fieldType == null)) {
				return field;
			}
			// A declared type that does not accept fieldType discards the field, so the caller
			// gets null, the same as for a missing field.
			if (!((field.getType()).isAssignableFrom(fieldType))) {
				field = null;
			}
		}


		// Return the field object
		return field;
	}

	/**
	 * Gets the field object value for the specified field and class instance.
	 * 
	 * @param field The field
	 * @param classInstance The class instance
	 * @return The field object value
	 */
	public static Object getFieldObjectValue(Field field, Object classInstance) {
		// Declare variables
		Object value = null;


		// Retrieve the field object value
		if (field == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getFieldObjectValue: field = " + field);
		} else {
			try {
				// For a static field, classInstance is ignored and may be null. Primitive values
				// come back boxed. A null result can mean either a null field value or an access
				// failure.
				field.setAccessible(true);
				value = field.get(classInstance);
				return value;
			} catch (IllegalAccessException exception) {
				ReportManagerAPI.debug(TAG, "field object value not retrieved: field = " + field + 
						", classInstance = " + classInstance);
			}
		}


		// Return the field object value
		return value;
	}

	/**
	 * Gets the method object for the specified parameters.
	 * 
	 * @param classObject The class object
	 * @param methodName The method name to get the object from
	 * @param parameters The method parameters
	 * @return The method object
	 */
	public static Method getMethod(Class<?> classObject, String methodName, Class<?>[] parameters) {
		// Declare variables
		Method method = null;


		// Check the class exists
		if ((classObject == null) || (methodName == null) || (methodName.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getMethod: baseClass = " + 
					(classObject == null ? null : classObject.getName()) + 
					", methodName = " + methodName);
		} else {
			try {
				method = classObject.getMethod(methodName, parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "method not retrieved: baseClass = " + classObject.getName() + 
						", methodName = " + methodName);
				return method;
			}
			ReportManagerAPI.debug(TAG, "method retrieved: baseClass = " + classObject.getName() + 
					", methodName = " + methodName);
		}


		// Return the method object
		return method;
	}

	/**
	 * Gets the public static method for the specified parameters.
	 * 
	 * @param classObject The class object
	 * @param methodName The method name
	 * @param parameters The method parameters
	 * @return The method object, or {@code null} if not found or not static
	 */
	public static Method getStaticMethod(Class<?> classObject, String methodName, Class<?>[] parameters) {
		// Declare variables
		Method method = null;


		// Check the class exists
		if ((classObject == null) || (methodName == null) || (methodName.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getStaticMethod: baseClass = " + 
					(classObject == null ? null : classObject.getName()) + 
					", methodName = " + methodName);
		} else {
			try {
				method = classObject.getMethod(methodName, parameters);
			} catch (NoSuchMethodException exception) {
				ReportManagerAPI.debug(TAG, "static method not retrieved: baseClass = " + classObject.getName() + ", methodName = " + methodName);
				// A missing method and a non-static method both give null, so callers cannot tell
				// the two cases apart.
				return null;
			}


			// The method must be static
			if (!Modifier.isStatic(method.getModifiers())) {
				ReportManagerAPI.debug(TAG, "static method not retrieved: baseClass = " + classObject.getName() + ", methodName = " + methodName);
				method = null;
			} else {
				ReportManagerAPI.debug(TAG, "static method retrieved: baseClass = " + classObject.getName() + ", methodName = " + methodName);
			}
		}


		// Return the method object
		return method;
	}

	/**
	 * Gets the method parameters found in the specified class for the specified method name.
	 * 
	 * @param classObject The class object
	 * @param methodName The method name
	 * @return The classes of parameters that were used to define the method
	 */
	public static Class<?>[] getMethodParameters(Class<?> classObject, String methodName) {
		// Declare variables
		Class<?>[] parameters = null;


		// Check the class exists
		if ((classObject == null) || (methodName == null) || (methodName.trim().isEmpty())) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getMethodParameters: baseClass = " + 
					(classObject == null ? null : classObject.getName()) + 
					", methodName = " + methodName);
			return null;
		} else {
			// getDeclaredMethods covers this class only, at any visibility. The order of the
			// returned methods is unspecified, so with overloads the parameters of an arbitrary
			// one are returned. An empty array means a no-argument method was found, while null
			// means none was found.
			Method[] methods = classObject.getDeclaredMethods();
			if ((methods != null) && (methods.length != 0)) {
				for (int j = 0; j < methods.length; j++) {
					if (methods[j].getName().equals(methodName)) {
						return methods[j].getParameterTypes();
					}
				}


				// The method wasn't found
				ReportManagerAPI.debug(TAG, "method parameters not retrieved: baseClass = " + classObject.getName() + 
						", methodName = " + methodName);
			} else {
				ReportManagerAPI.debug(TAG, "no methods retrieved from class: baseClass = " + classObject.getName() + 
						", methodName = " + methodName);
			}
		}


		// Return the method parameters
		return parameters;
	}

	/**
	 * Executes the specified method with the specified values.
	 * 
	 * @param classInstance The class instance
	 * @param method The method to be retrieved
	 * @param parameters The parameters to the executed method
	 * @return The retrieved object
	 */
	public static Object executeMethodValue(Object classInstance, Method method, Object... parameters) {
		// Declare variables
		Object value = null;


		// Retrieve the method object value
		if (method == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getMethodObjectValue: method = " + method);
		} else {
			try {
				// For static methods classInstance is ignored. Primitive results are boxed, and
				// void methods yield null.
				value = method.invoke(classInstance, parameters);
				// A returned String equal to "null" is mapped to a real null. Callers therefore
				// cannot get that literal string back.
				if ("null".equals(value)) {
					value = null;
				}
			} catch (IllegalAccessException | InvocationTargetException exception) {
				ReportManagerAPI.debug(TAG, "method object value not retrieved: method = " + method + ", classInstance = " + classInstance);
			} catch (Exception exception) {
				ReportManagerAPI.debug(TAG, "method object value not retrieved: method = " + method + ", classInstance = " + classInstance, exception);
			}
		}


		// Return the method object value
		return value;
	}

	/**
	 * Executes the specified method with the specified values.
	 * 
	 * @param classInstance The class instance
	 * @param method The method to be retrieved
	 * @param parameters The parameters to the executed method
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean executeMethodVoid(Object classInstance, Method method, Object... parameters) {
		// Declare variables
		boolean isSuccess = false;


		// Retrieve the method object value
		if (method == null) {
			ReportManagerAPI.warn(TAG, "Invalid parameters for getMethodObjectValue: method = " + method);
		} else {
			try {
				// Success only means the call returned without throwing. Any return value is
				// dropped.
				method.invoke(classInstance, parameters);
				isSuccess = true;
			} catch (IllegalAccessException | InvocationTargetException exception) {
				ReportManagerAPI.debug(TAG, "method void not executed: method = " + method + ", classInstance = " + classInstance);
			} catch (Exception exception) {
				ReportManagerAPI.debug(TAG, "method void value not retrieved: method = " + method + ", classInstance = " + classInstance, exception);
			}
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Maps the Java primitive keywords, which Class.forName cannot resolve, to their primitive
	 * Class objects. Any other name yields null, and a null className throws.
	 */
	public static final Class<?> getPrimitiveClass(String className) {
		if (className.equals("byte")) {
			return Byte.TYPE;
		} else if (className.equals("short")) {
			return Short.TYPE;
		} else if (className.equals("int")) {
			return Integer.TYPE;
		} else if (className.equals("long")) {
			return Long.TYPE;
		} else if (className.equals("char")) {
			return Character.TYPE;
		} else if (className.equals("float")) {
			return Float.TYPE;
		} else if (className.equals("double")) {
			return Double.TYPE;
		} else if (className.equals("boolean")) {
			return Boolean.TYPE;
		} else if (className.equals("void")) {
			return Void.TYPE;
		} else {
			return null;
		}
	}

	/**
	 * Reads one element from an array result. For example, with className "int", array {4, 7} and
	 * index 1, the result is Integer 7. With index 2 the result is null, and a negative index
	 * throws.
	 */
	public static final Object getIndexOnArray(String className, Object array, int index) {
		if (array == null) {
			return null;
		} else if (array.getClass().isArray()) {
			if (Array.getLength(array) <= index) {
				return null;
			}
			if (className.equals("byte")) {
				// The typed getters widen where Java allows: "int" on a byte array works, but
				// "int" on a long array throws.
				return Array.getByte(array, index);
			} else if (className.equals("short")) {
				return Array.getShort(array, index);
			} else if (className.equals("int")) {
				return Array.getInt(array, index);
			} else if (className.equals("long")) {
				return Array.getLong(array, index);
			} else if (className.equals("char")) {
				return Array.getChar(array, index);
			} else if (className.equals("float")) {
				return Array.getFloat(array, index);
			} else if (className.equals("double")) {
				return Array.getDouble(array, index);
			} else if (className.equals("boolean")) {
				return Array.getBoolean(array, index);
			} else {
				return Array.get(array, index);
			}
		} else {
			// A value that is not an array is returned unchanged whatever the index, so single
			// results pass through.
			return array;
		}
	}

	/**
	 * Invokes the method referenced by the specified method parameters user to retrieve a single value.
	 * 
	 * @param methodParams The method parameters
	 * @param classInstance The class instance
	 * @param parameters The parameters to the executed method
	 * @return The retrieved object
	 */
	public static Object invokeMethodValue(MethodParams methodParams, Object classInstance, Object... parameters) {
		// Declare variables
		Object value = null;


		// Execute the method to retrieve the value
		if ((methodParams == null) || (methodParams.getMethod() == null)) {
			ReportManagerAPI.debug(TAG, "Trying to pass null parameter or null method for invoking parameter method: " + 
					"methodParam = " + methodParams + ", method = " + (methodParams == null ? null : methodParams.getMethod()));
		} else {
			// The array conversion applies only when both array settings are active. Otherwise the
			// raw return value is passed back.
			value = (TextUtils.isEmpty(methodParams.getArrayType()) || (methodParams.getArrayPosition() < 0)) ? 
					executeMethodValue(classInstance, methodParams.getMethod(), parameters) : 
					convertMethodValue(methodParams, executeMethodValue(classInstance, methodParams.getMethod(), parameters));
		}
		return value;
	}

	/**
	 * Invokes the void method referenced by the specified method parameters.
	 * 
	 * @param methodParams The method parameters
	 * @param classInstance The class instance
	 * @param parameters The parameters to the executed method
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean invokeMethodVoid(MethodParams methodParams, Object classInstance, Object... parameters) {
		// Declare variables
		boolean isSuccess = false;


		// Execute the method
		if ((methodParams == null) || (methodParams.getMethod() == null)) {
			ReportManagerAPI.debug(TAG, "Trying to pass null parameter or null method for invoking void method: " + 
					"methodParam = " + methodParams + ", method = " + (methodParams == null ? null : methodParams.getMethod()));
		} else {
			// The array settings in methodParams are ignored for void invocations.
			isSuccess = executeMethodVoid(classInstance, methodParams.getMethod(), parameters);
		}
		return isSuccess;
	}

	/**
	 * Returns the value of the method converted to a single value.
	 * 
	 * @param methodParams The method parameters
	 * @param arrayValue The array value
	 * @return The converted value
	 */
	private static Object convertMethodValue(MethodParams methodParams, Object arrayValue) {
		// Declare variables
		Object value = null;


		// Get the value from the array
		value = (TextUtils.isEmpty(methodParams.getArrayType()) || (methodParams.getArrayPosition() < 0)) ? 
				arrayValue : 
				getIndexOnArray(methodParams.getArrayType(), arrayValue, methodParams.getArrayPosition());
		return value;
	}

}
