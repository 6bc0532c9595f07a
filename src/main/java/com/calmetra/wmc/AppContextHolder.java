package com.calmetra.wmc;

/**
 * The application context holder under the name some callers use; the members stand in
 * {@link WmcApplication}.
 */
public class AppContextHolder extends WmcApplication {
}
