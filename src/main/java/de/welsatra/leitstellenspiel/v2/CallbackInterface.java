package de.welsatra.leitstellenspiel.v2;

/**
 * Result of an asynchronous call: the result, or null and the error.
 */
public interface CallbackInterface<T> {
    void callback(T result, Exception error);
}
