package de.welsatra.leitstellenspiel.v2.SDKs;

/**
 * Metadata for the support system: which game server the user plays on.
 */
public class HelpShiftImpl {

    public static final MetaData metaData = new MetaData();

    public static class MetaData {
        private String server;

        public void setServer(String server) {
            this.server = server;
        }

        public String getServer() {
            return server;
        }
    }
}
