package com.calmetra.wmc;

public class ReceivedUriProcessor {
}
