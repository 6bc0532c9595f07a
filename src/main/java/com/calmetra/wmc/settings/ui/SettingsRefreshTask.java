package com.calmetra.wmc.settings.ui;

import com.dortatra.wcl.SessionAPI;

import java.util.TimerTask;

/**
 * Delayed check after the service row is toggled: unregisters the session if the service ended up
 * off, then shows the current registration state.
 */
class SettingsRefreshTask extends TimerTask {

    private final NewSettingsServiceOptionsFragment fragment;

    SettingsRefreshTask(NewSettingsServiceOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.unregisterIfDisabled();
        fragment.updateState(SessionAPI.getSessionState());
    }
}
