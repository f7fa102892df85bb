package de.welsatra.leitstellenspiel.v2;

import gameserver.GameServerStub;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Test side: points the app's game URLs (https://*.game-portal.example) at a game server stand-in on
 * this machine; any other https URL fails as there is no network. The app's own URLs stay.
 */
public final class GamePortal {

    private static final String PORT = "gameportal.port";
    private static boolean installed;

    /**
     * A fresh stand-in, started; the previous one is stopped by the caller.
     */
    public static synchronized GameServerStub start() {
        if (!installed) {
            // once per JVM; the port is read per request, so every test's server is reached
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith("game-portal.example"))
                        throw new IOException("no network: " + url);
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            } : null);
            installed = true;
        }
        GameServerStub server = new GameServerStub();
        server.start();
        System.setProperty(PORT, String.valueOf(server.getPort()));
        return server;
    }
}
