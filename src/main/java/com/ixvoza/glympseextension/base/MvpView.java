package com.ixvoza.glympseextension.base;

/**
 * Marker interface for MVP views. Allows to have basic type hierarchy.
 */
public interface MvpView {
}
