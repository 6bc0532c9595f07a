/*
 * Stand-in for an animation library that the code imports under obfuscated names (com.a.a.*):
 * a thin stand-in that hands on to the served com.nineoldandroids:library. Called members only.
 */
package com.a.a;

import com.nineoldandroids.animation.ArgbEvaluator;

/**
 * Evaluates colours between two ARGB values (nineoldandroids ArgbEvaluator).
 */
public class c extends ArgbEvaluator {
}
