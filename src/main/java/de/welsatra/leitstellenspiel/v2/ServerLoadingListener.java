package de.welsatra.leitstellenspiel.v2;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

/**
 * Told once the server list is resolved; on failure success is false and the server null.
 */
public interface ServerLoadingListener {
    void serverLoaded(boolean success, GameServer preferredServer);
}
