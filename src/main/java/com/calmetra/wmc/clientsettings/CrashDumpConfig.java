package com.calmetra.wmc.clientsettings;

/*
 * WRAPPER CLASS TO GET VALUES FROM CLIENT SETTINGS XML REGARDING CRASH DUMP REPORTING FEATURE
 */
class CrashDumpConfig {
    /**
     * All values start off or zero and persist across settings updates, since one instance is
     * reused.
     */
    private boolean enabled;
    private int maxDumps;
    private int maxDumpSize;
    private int elapsedHours;

    CrashDumpConfig() {
        enabled = false;
        maxDumps = 0;
        maxDumpSize = 0;
        elapsedHours = 0;
    }

    boolean isEnabled() {
        // Also needs positive max-dumps and elapsed-hours, e.g. enabled "1" with max-dumps "0"
        // stays disabled.
        return enabled && maxDumps > 0 && elapsedHours > 0;
    }

    int getMaxDumps() {
        return maxDumps;
    }

    int getMaxDumpSize() {
        // Zero or less means no size limit when reporting.
        return maxDumpSize;
    }

    int getElapsedHours() {
        return elapsedHours;
    }

    /**
     * Unknown keys are ignored; an unparsable number keeps the previous value, which is the
     * default only until a valid one is set.
     */
    void setSetting(String key, String value) {
        if (key.equals("settings/features/crashDumpReporting/enabled")) {
            // Enabled
            try {
                // Only exactly "1" enables; "true" disables.
                enabled = value.equals("1");
            } catch (Exception e) { // Maintain default value
            }
        } else if (key.equals("settings/features/crashDumpReporting/max-dumps")) {
            // Max Dumps
            try {
                maxDumps = Integer.parseInt(value);
            } catch (Exception e) { // Maintain default value
            }
        } else if (key.equals("settings/features/crashDumpReporting/max-dump-size")) {
            // Max Dump Size
            try {
                maxDumpSize = Integer.parseInt(value);
            } catch (Exception e) { // Maintain default value
            }
        } else if (key.equals("settings/features/crashDumpReporting/elapsed-hours")) {
            // Elapsed Hours
            try {
                elapsedHours = Integer.parseInt(value);
            } catch (Exception e) { // Maintain default value
            }
        }
    }
}
