package com.calmetra.wmc.config;

public class Base642 {
}
