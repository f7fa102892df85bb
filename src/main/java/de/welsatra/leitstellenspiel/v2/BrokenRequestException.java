package de.welsatra.leitstellenspiel.v2;

/**
 * A request to the game server failed.
 */
public class BrokenRequestException extends Exception {
}
