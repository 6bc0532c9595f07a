package com.calmetra.wmc.components;

public class SerialAsyncTask {
}
