package com.calmetra.wmc.kitkat;

public class KitKatUtils {
}
