/*
 * Receives the permission outcome and, when a fix exists, its coordinates.
 */
package de.welsatra.leitstellenspiel.v2;

interface LocationCallback {
    void locationReceived(Boolean permissionGranted, double latitude, double longitude);
}
