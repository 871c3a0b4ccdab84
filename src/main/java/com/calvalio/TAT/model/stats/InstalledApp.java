/*
 * Pairs each app this one hands over to with its Android package name.
 */
package com.calvalio.TAT.model.stats;

/**
 * Other apps this one hands over to.
 */
public enum InstalledApp {
    UBER("com.ubercab");

    private final String packageName;

    InstalledApp(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
