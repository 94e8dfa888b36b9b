package dim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the DIM client library, not the real library: it asks the stand-in name server
 * (DimNameServer) over TCP, one request line and one answer line a link.
 */
public class DimClient {
    private static String dnsNode;
    private static int dnsPort;
    private static Vector<DimErrorHandler> handlers = new Vector<DimErrorHandler>();
    // Lookups held open for the life of the process: while open, the process is a client of the server.
    private static Vector<Socket> links = new Vector<Socket>();

    public static void setDnsNode(String node, int port) {
        dnsNode = node;
        dnsPort = port;
    }

    public static void addErrorHandler(DimErrorHandler handler) {
        handlers.add(handler);
    }

    /**
     * Sends the request to the name server and returns its answer, or null, with each handler
     * told, when the name server can't be reached. With keep, a non-empty answer leaves the link open.
     */
    static String ask(String request, int timeout, boolean keep) {
        try {
            Socket socket = new Socket(dnsNode, dnsPort);
            socket.setSoTimeout(timeout > 0 ? timeout * 1000 : 0);
            new PrintStream(socket.getOutputStream(), true).println(request);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            if (keep && answer != null && !answer.isEmpty()) links.add(socket);
            else socket.close();
            return answer;
        } catch (IOException e) {
            for (DimErrorHandler handler : handlers)
                handler.errorHandler(2, 0, "DNS " + dnsNode + ":" + dnsPort + " - " + e);
            return null;
        }
    }
}
