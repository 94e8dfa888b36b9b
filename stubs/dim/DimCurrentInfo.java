package dim;

/**
 * Stand-in for the DIM client library's one-off read of a service, not the real library: the
 * stand-in name server answers for the servers it knows.
 */
public class DimCurrentInfo {
    private String service;
    private int timeout;

    /** timeout is in seconds; zero or less waits without limit. */
    public DimCurrentInfo(String name, int time) {
        service = name;
        timeout = time;
    }

    /** The service's value, or "" when the name server can't be reached. */
    public String getString() {
        String value = DimClient.ask("VALUE " + service, timeout, false);
        return value == null ? "" : value;
    }
}
