package de.welsatra.leitstellenspiel.v2.InAppUtils;

/**
 * Told of the store's details and the user's purchases; success is false when the store could not
 * be asked.
 */
public interface OnQueryInventoryFinishedListener {
    void queryInventoryFinished(Inventory inventory, boolean success);
}
