package ru.gg.lib.utils;

public class EnvironmentSetup {

    /**
     * Runs first at start; the library needs no process-wide setup yet, so this does nothing.
     */
    public static void init() {
    }
}
