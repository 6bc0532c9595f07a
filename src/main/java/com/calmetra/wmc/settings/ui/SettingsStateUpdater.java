package com.calmetra.wmc.settings.ui;

/**
 * Redraws the settings list of a settings screen after its items changed (run on the UI thread).
 */
class SettingsStateUpdater implements Runnable {

    private final SettingsListFragment fragment;

    SettingsStateUpdater(SettingsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}
