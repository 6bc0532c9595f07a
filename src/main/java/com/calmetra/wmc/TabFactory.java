package com.calmetra.wmc;

public class TabFactory {
}
