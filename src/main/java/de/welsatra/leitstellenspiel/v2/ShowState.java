package de.welsatra.leitstellenspiel.v2;

/**
 * A video error that still has to be shown to the user.
 */
public enum ShowState {
    None,
    Error
}
