package de.welsatra.leitstellenspiel.v2;

/**
 * No game session id is known, so the server cannot be asked on the user's behalf.
 */
public class SessionIdException extends Exception {
}
