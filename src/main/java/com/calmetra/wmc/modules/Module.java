package com.calmetra.wmc.modules;

public class Module {
}
