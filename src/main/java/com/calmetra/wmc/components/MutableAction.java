package com.calmetra.wmc.components;

/**
 * An action bar action whose look and command change while it is shown (the chat's call action).
 */
public class MutableAction {
}
