package com.calmetra.wmc.utils;

public class AppUtils {
}
