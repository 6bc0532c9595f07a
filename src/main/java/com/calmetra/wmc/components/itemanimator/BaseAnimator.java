package com.calmetra.wmc.components.itemanimator;

public class BaseAnimator {
}
