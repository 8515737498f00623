/*
 * Names the five behaviours a caller picks through SafeWalkSettings.setMode.
 */
package ru.welrevex.core.config;

public enum SafeWalkMode {
    SCAFFOLD,
    FORWARD,
    SNEAK,
    NODELAY,
    BREEZLY
}
