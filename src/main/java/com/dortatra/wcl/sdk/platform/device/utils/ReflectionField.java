package com.dortatra.wcl.sdk.platform.device.utils;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helper class for using reflection on Fields.
 * */
public class ReflectionField {

    /**
     * Returns the value of a static field of the given class, or null if it does not exist or can not be read.
     * @param classObject the class declaring the field.
     * @param fieldName the name of the field.
     * @param returnType the return type.
     * @return the field value or null if it does not exist.
     * */
    public static<C, T> T loadOptionalStaticFieldValue(@NonNull final Class<C> classObject,
                                                       @NonNull final String fieldName,
                                                       @NonNull final Class<T> returnType) {
        // Load field
        Field field = null;
        try {
            // getField only sees public fields, inherited ones included, so a non-public field
            // counts as absent.
            field = classObject.getField( fieldName );
        } catch (final NoSuchFieldException ex) {
            return null;
        }

        // Check field modifiers
        if( !Modifier.isStatic( field.getModifiers() ) ) {
            return null;
        }

        // Return value
        try {
            final Object value = field.get( null );
            // Only an exact class match passes, so a subclass value yields null, and so does a
            // primitive returnType such as int.class against the boxed value. A field that holds
            // null cannot be told apart from a missing one.
            return value == null ? null : returnType.equals( value.getClass() ) ? (T) value : null;
        } catch (final IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Returns the value of a static field of the given class.
     * @param classObject the class declaring the field.
     * @param fieldName the name of the field.
     * @param returnType the return type.
     * @return the field value or null.
     * @throws Exception if the field can not be loaded.
     * */
    public static<C, T> T loadStaticFieldValue(@NonNull final Class<C> classObject,
                                               @NonNull final String fieldName,
                                               @NonNull final Class<T> returnType) throws Exception {
        // Load field
        final Field field = classObject.getField( fieldName );

        // Check field modifiers
        if( !Modifier.isStatic( field.getModifiers() ) ) {
            throw new Exception( "Field is not static: " + field );
        }

        // Return value
        final Object value = field.get( null );
        if( value == null ) {
            // A null value is returned as is, before the type check, because it has no class to
            // test.
            return null;
        } else if ( returnType.equals( value.getClass() ) ) {
            return (T) value;
        } else {
            throw new Exception( "Invalid return type. Expected: " + returnType + ", detected: " + value.getClass() );
        }
    }
}
