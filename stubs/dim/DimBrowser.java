package dim;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the DIM client library's look-up of servers, not the real library: it asks the
 * stand-in name server, and the link stays open while the process runs, which makes the process,
 * named pid@host, a client of the server found.
 */
public class DimBrowser {
    /** The TASK@node that publishes the service, or null when none does or the name server can't be reached. */
    public static String getServer(String service) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        String server = DimClient.ask("SERVER " + service + " " + ProcessHandle.current().pid() + "@" + host, 0, true);
        return server == null || server.isEmpty() ? null : server;
    }
}
