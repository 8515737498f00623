package ru.welrevex.core.config;

/**
 * VANILLA builds scaffoldRange cells ahead; SINGLE builds one whatever the range.
 */
public enum ScaffoldMode {
    VANILLA,
    SINGLE
}
