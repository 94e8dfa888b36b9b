package cern.dip.Browser;

import dim.DimBrowser;

/**
 * Finds, through the DIM name server, the DIM server that publishes a DIP publication.
 * The look-up runs on its own thread, so the caller polls getServer().
 */
public class DimServerInfo implements Runnable {

    private String publication;
    /**
     * Volatile, so the caller's poll sees the value that the look-up thread writes.
     */
    private volatile String server;

    public DimServerInfo(String pubName) {
        publication = pubName;
        Thread lookup = new Thread(this);
        // Daemon, so a pending look-up never holds the JVM open.
        lookup.setDaemon(true);
        lookup.start();
    }

    public void run() {
        server = DimBrowser.getServer(publication);
    }

    /**
     * The server as TASK@node, or null before it is known or when no server publishes the publication.
     */
    public String getServer() {
        return server;
    }
}
