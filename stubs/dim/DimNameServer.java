package dim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the DIM name server, not the real one, for running and testing on one machine. It
 * knows the servers it is started with and answers for them too:
 * <pre>java -cp target/classes dim.DimNameServer PORT TASK@node=pub1,pub2 ...</pre>
 * Each link carries one request line and gets one answer line:
 * <ul>
 * <li>SERVER publication pid@host: the TASK@node that publishes it, or an empty line. While the
 * link stays open, pid@host is a client of that server.
 * <li>VALUE TASK/CLIENT_LIST: the clients of TASK, each behind a '|'.
 * </ul>
 */
public class DimNameServer implements Runnable {
    private static Map<String, String> servers = new HashMap<String, String>();
    private static Vector<String[]> clients = new Vector<String[]>();
    private Socket socket;

    private DimNameServer(Socket link) {
        socket = link;
    }

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] server = args[i].split("=");
            for (String pub : server[1].split(","))
                servers.put(pub, server[0]);
        }
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
        while (true)
            new Thread(new DimNameServer(listener.accept())).start();
    }

    public void run() {
        try (Socket link = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
            PrintStream out = new PrintStream(link.getOutputStream(), true);
            String[] request = in.readLine().split(" ");
            if (request[0].equals("VALUE")) {
                String list = "";
                if (request[1].endsWith("/CLIENT_LIST")) {
                    String task = request[1].substring(0, request[1].indexOf('/'));
                    LinkedHashSet<String> names = new LinkedHashSet<String>();
                    for (String[] client : clients.toArray(new String[0][]))
                        if (client[0].equals(task)) names.add(client[1]);
                    for (String name : names)
                        list += "|" + name;
                }
                out.println(list);
            } else if (request[0].equals("SERVER")) {
                String server = servers.get(request[1]);
                if (server == null) {
                    out.println();
                    return;
                }
                String[] client = { server.substring(0, server.indexOf('@')), request[2] };
                clients.add(client);
                try {
                    out.println(server);
                    while (in.readLine() != null);
                } finally {
                    clients.remove(client);
                }
            }
        } catch (IOException e) {
            System.err.println("Link closed: " + e);
        }
    }
}
