/*
 * Stand-in for an animation library that the code imports under obfuscated names (com.a.a.*):
 * a thin stand-in that hands on to the served com.nineoldandroids:library. Called members only.
 */
package com.a.a;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.Property;

/**
 * An animation of an object's property (nineoldandroids ObjectAnimator).
 */
public class j extends n {

    private j(ObjectAnimator animator) {
        super(animator);
    }

    public static j ofFloat(Object target, String propertyName, float... values) {
        return new j(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    public static <T> j ofFloat(T target, Property<T, Float> property, float... values) {
        return new j(ObjectAnimator.ofFloat(target, property, values));
    }

    public static j ofInt(Object target, String propertyName, int... values) {
        return new j(ObjectAnimator.ofInt(target, propertyName, values));
    }

    @Override
    public j setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }
}
