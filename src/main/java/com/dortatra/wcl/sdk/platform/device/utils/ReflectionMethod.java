package com.dortatra.wcl.sdk.platform.device.utils;

import androidx.annotation.NonNull;

import com.dortatra.wcl.ReportManagerAPI;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Helper class for using reflection on methods.
 * */
public class ReflectionMethod<C, T> {

    // Attributes
    private boolean mDebug;
    /**
     * Null when loaded from a class or for a static method; the receiver must then come from
     * invoke(instance, ...) or is not needed.
     */
    private final C mInstance;
    private final Method mMethod;

    /**
     * Loads a non-static method through reflection for the given class and returns its callable instance, not bound to any instance. Throws an exception if not found, invalid or if the method is static.
     * @param classObject the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * @throws Exception if the method can not be loaded.
     * */
    public static<C, T> ReflectionMethod<C, T> loadClassMethod(@NonNull final Class<C> classObject,
                                                               @NonNull final String methodName,
                                                               @NonNull final Class<T> returnType,
                                                               final Class<?> ... parameterTypes ) throws Exception {
        // Load method
        final Method method = classObject.getMethod( methodName, parameterTypes );

        // Check return type
        if( !returnType.equals( method.getReturnType() ) ) {
            // The return type check is exact: a method declared with a subtype of returnType is
            // rejected, primitive returns need int.class and the like, and void methods need
            // void.class.
            throw new Exception( "Invalid return type. Expected: " + returnType + ", detected: " + method.getReturnType() );
        }

        // Check does not have static modifiers
        if( Modifier.isStatic( method.getModifiers() ) ) {
            // Results from here have no bound receiver, so only invoke(instance, ...) can call
            // them; invoke() passes a null receiver, which fails and returns null.
            throw new Exception( "Method is static: " + method );
        }

        // Return ReflectionMethod
        return new ReflectionMethod<>( method );
    }

    /**
     * Loads a method through reflection for the given instance and returns its callable instance. Throws an exception if not found, invalid, or if the method is static.
     * @param instance the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * @throws Exception if the method can not be loaded.
     * */
    public static<C, T> ReflectionMethod<C, T> loadInstanceMethod(@NonNull final C instance,
                                                                  @NonNull final String methodName,
                                                                  @NonNull final Class<T> returnType,
                                                                  final Class<?> ... parameterTypes ) throws Exception {
        // Load method
        final Method method = ((Class<? extends C>) instance.getClass()).getMethod( methodName, parameterTypes );

        // Check return type
        if( !returnType.equals( method.getReturnType() ) ) {
            // The lookup runs on the runtime class, so a public method declared only by a subclass
            // of C is found too.
            throw new Exception( "Invalid return type. Expected: " + returnType + ", detected: " + method.getReturnType() );
        }

        // Check does not have static modifiers
        if( Modifier.isStatic( method.getModifiers() ) ) {
            throw new Exception( "Method is static: " + method );
        }

        // Return ReflectionMethod
        return new ReflectionMethod<>( instance, method );
    }

    /**
     * Loads an instance method through reflection for the given instance and returns its callable instance. Returns null if not found or invalid.
     * @param instance the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * */
    public static<C, T> ReflectionMethod<C, T> loadOptionalInstanceMethod(@NonNull final C instance,
                                                                          @NonNull final String methodName,
                                                                          @NonNull final Class<T> returnType,
                                                                          final Class<?> ... parameterTypes ) {
        // Load method
        ReflectionMethod<C, T> rMethod = null;
        try {
            // Every failure, including a wrong return type or a static method, is logged as a
            // warning and becomes a null result.
            rMethod = loadInstanceMethod( instance, methodName, returnType, parameterTypes );
        } catch (final Exception e) {
            ReportManagerAPI.warn( "ReflectionMethod", "Optional method '" + instance.getClass().getName() + "." + methodName + "' unavailable: " + e.getMessage() );
        }
        return rMethod;
    }

    /**
     * Loads an static method through reflection from the given class and returns its callable instance. Returns null if not found or invalid.
     * @param classObject the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * */
    public static<C, T> ReflectionMethod<C, T> loadOptionalStaticMethod(@NonNull final Class<C> classObject,
                                                                        @NonNull final String methodName,
                                                                        @NonNull final Class<T> returnType,
                                                                        final Class<?> ... parameterTypes ) {
        // Load method
        ReflectionMethod<C, T> rMethod = null;
        try {
            // Here a wrong return type or a non-static method leaves rMethod null with no warning;
            // only lookup exceptions are logged.
            final Method method = classObject.getMethod( methodName, parameterTypes );
            if( returnType.equals( method.getReturnType() ) ) {
                if( Modifier.isStatic( method.getModifiers() ) ) {
                    rMethod = new ReflectionMethod<C, T>( method );
                }
            }
        } catch (final Exception e) {
            ReportManagerAPI.warn( "ReflectionMethod", "Optional static method '" + classObject.getName() + "." + methodName + "' unavailable: " + e.getMessage() );
        }
        return rMethod;
    }

    /**
     * Loads a static method through reflection for the given class and returns its callable instance. Throws an exception if not found, invalid or if not static.
     * @param classObject the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * @throws Exception if the method can not be loaded.
     * */
    public static<C, T> ReflectionMethod<C, T> loadStaticMethod(@NonNull final Class<C> classObject,
                                                                @NonNull final String methodName,
                                                                @NonNull final Class<T> returnType,
                                                                final Class<?> ... parameterTypes ) throws Exception {
        // Load method
        final Method method = classObject.getMethod( methodName, parameterTypes );

        // Check return type
        if( !returnType.equals( method.getReturnType() ) ) {
            throw new Exception( "Invalid return type for method" + method + ". Expected: " + returnType + ", detected: " + method.getReturnType() );
        }

        // Check has static modifier
        if( !Modifier.isStatic( method.getModifiers() ) ) {
            throw new Exception( "Method is not static: " + method );
        }

        // Return ReflectionMethod
        return new ReflectionMethod<>( method );
    }

    /**
     * Loads a polimorphic method through reflection for the given instance or class and returns its callable instance. Throws an exception if not found or invalid.
     * @param instance the class instance.
     * @param methodName the name of the method.
     * @param returnType the return type.
     * @param parameterTypes the parameter types.
     * @return the callable method.
     * @throws Exception if the method can not be loaded.
     * */
    public static<C, T> ReflectionMethod<C, T> loadPolimorphicMethod(@NonNull final C instance,
                                                                     @NonNull final String methodName,
                                                                     @NonNull final Class<T> returnType,
                                                                     final Class<?> ... parameterTypes ) throws Exception {
        // Load method
        final Method method = ((Class<? extends C>) instance.getClass()).getMethod( methodName, parameterTypes );

        // Check return type
        if( !returnType.equals( method.getReturnType() ) ) {
            // There is no static check: a static method is kept unbound and an instance method is
            // bound to instance, so invoke() works for both.
            throw new Exception( "Invalid return type. Expected: " + returnType + ", detected: " + method.getReturnType() );
        }

        // Return ReflectionMethod
        return Modifier.isStatic( method.getModifiers() ) ? new ReflectionMethod<C, T>( method ) : new ReflectionMethod<>( instance, method );
    }

    // Constructor
    private ReflectionMethod(@NonNull final C instance, @NonNull final Method method) {
        mInstance = instance;
        mMethod = method;
    }

    // Constructor
    private ReflectionMethod(@NonNull final Method method) {
        mInstance = null;
        mMethod = method;
    }

    /**
     * Enables the debug mode.
     * */
    public void enableDebug() {
        // Once set, every successful call logs its result; nothing here turns it off again.
        mDebug = true;
    }

    /**
     * Invokes the callable reflection method.
     * @param parameters the parameters.
     * @return the returned value or null.
     * */
    public T invoke(final Object ... parameters ) {
        Object result = null;
        try {
            // Any exception is logged and swallowed, including an InvocationTargetException
            // wrapping one thrown by the target, so a null result can mean failure or a real null
            // return. For static methods Method.invoke ignores the receiver, so a null mInstance
            // is fine there.
            result = mMethod.invoke( mInstance, parameters );
            if(mDebug) {
                ReportManagerAPI.debug( "ReflectionMethod", "invoke result: " + result );
            }
        } catch (final Exception ex) {
            ReportManagerAPI.error( "ReflectionMethod", "failed to invoke method", ex );
        }
        // The cast is unchecked: primitive results arrive boxed, and a void method yields null.
        return (T) result;
    }

    /**
     * Invokes the callable reflection method
     * @param instance the class instance.
     * @param parameters the parameters.
     * @return the returned value or null.
     * */
    public T invoke(@NonNull final C instance, final Object ... parameters ) {
        Object result = null;
        try {
            // The bound instance, if any, is ignored here, and for static methods Method.invoke
            // ignores this instance argument.
            result = mMethod.invoke( instance, parameters );
            if(mDebug) {
                ReportManagerAPI.debug( "ReflectionMethod", "invoke result: " + result );
            }
        } catch (final Exception ex) {
            ReportManagerAPI.error( "ReflectionMethod", "failed to invoke method", ex );
        }
        return (T) result;
    }
}
