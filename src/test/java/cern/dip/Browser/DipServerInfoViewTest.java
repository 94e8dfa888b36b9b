/*
 * Tests drive DipServerInfoView against a DIM name server that runs in-process on port 2506 and
 * knows two servers, SRV_A and SRV_B, with two publications each. Each test builds a view, waits
 * until its last-update field shows text, and then reads the private Swing components by
 * reflection. The name server and its list of clients are static, so every test shares them.
 */
package cern.dip.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dim.DimNameServer;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the view against the stand-in name server on this machine, port 2506; the build sets
 * DIPNS to localhost for the tests.
 */
public class DipServerInfoViewTest {

    @BeforeClass
    public static void startNameServer() throws Exception {
        // The name server's main blocks in its accept loop, so it runs on a daemon thread that
        // does not keep the JVM alive after the tests.
        Thread ns = new Thread(() -> {
            try {
                DimNameServer.main(new String[] { "2506", "SRV_A@test=dip/a1,dip/a2", "SRV_B@test=dip/b1,dip/b2" });
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the exception is wrapped; it ends
                // only this thread.
                throw new RuntimeException(e);
            }
        });
        ns.setDaemon(true);
        ns.start();
        // Polls with test connections until the listener accepts one; waitFor gives up silently
        // after about ten seconds, and the later assertions then fail instead.
        waitFor(() -> { try (Socket s = new Socket("localhost", 2506)) { return true; } catch (Exception e) { return false; } });
    }

    @Test(timeout = 10000)
    public void startShowsServerAndClientsOfTheNamedNameServer() throws Exception {
        // main creates the view itself, so the test finds it among the open frames by its title;
        // the loop spins until that frame exists, bounded by the 10000 ms timeout.
        DipServerInfoView.main(new String[] { "dip/b1", "localhost" });
        DipServerInfoView view = null;
        while (view == null)
            for (Frame f : Frame.getFrames())
                if (f.getTitle().equals("Server Info for dip/b1")) view = (DipServerInfoView) f;
        waitForFetch(view);
        assertEquals("SRV_B@test", text(view, "serverNameField"));
        // Expects a four-digit year and two-digit month and day separated by dots, then a space
        // and a colon-separated hh:mm:ss time.
        assertTrue(text(view, "lastUpdateField").matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The client list comes as "|pid@host": the empty name before the '|' is dropped.
        String me = ProcessHandle.current().pid() + "@" + InetAddress.getLocalHost().getHostName();
        assertEquals(me + "\n", text(view, "clientsTextArea"));
        assertEquals(" Clients connected: 1", text(view, "clientsLabel"));
    }

    @Test
    public void defaultNameServerIsTakenFromDipns() throws Exception {
        // "<defaultDNS>" makes the view take its node from DIPNS, which points at localhost here.
        DipServerInfoView view = start("dip/a2", "<defaultDNS>");
        assertEquals("SRV_A@test", text(view, "serverNameField"));
    }

    @Test
    public void updateShowsAClientThatConnectedSince() throws Exception {
        DipServerInfoView view = start("dip/a1", "localhost");
        try (Socket other = new Socket("localhost", 2506)) {
            // Sends a SERVER request by hand, so 4242@elsewhere counts as a client of SRV_A for as
            // long as this socket stays open.
            new PrintStream(other.getOutputStream(), true).println("SERVER dip/a2 4242@elsewhere");
            // Waits for the answer, so the client is registered before Update is clicked.
            other.getInputStream().read();
            JButton update = (JButton) field(view, "updateInfoButton");
            SwingUtilities.invokeAndWait(update::doClick);
            // The update runs asynchronously, so the test waits for the button to be re-enabled
            // and for the count to reach 2.
            waitFor(() -> update.isEnabled() && text(view, "clientsLabel").endsWith("2"));
            assertEquals(" Clients connected: 2", text(view, "clientsLabel"));
            assertTrue(text(view, "clientsTextArea").contains("4242@elsewhere\n"));
            assertTrue(update.isEnabled());
        }
    }

    @Test
    public void unservedPublicationEndsNotConnectedWithUpdateEnabled() throws Exception {
        DipServerInfoView view = start("dip/none", "localhost");
        assertNotConnected(view);
        JButton update = (JButton) field(view, "updateInfoButton");
        assertTrue(update.isEnabled());
        // invokeLater returns at once, so after one second the test expects the lookup for the
        // unserved publication to still hold the button disabled.
        SwingUtilities.invokeLater(update::doClick);
        Thread.sleep(1000);
        assertFalse(update.isEnabled());
        waitFor(update::isEnabled);
        assertNotConnected(view);
    }

    @Test
    public void unreachableNameServerReachesTheErrorHandler() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The error handler prints to standard output; DimClient reports an unreachable name
        // server to each handler with severity 2.
        System.setOut(new PrintStream(printed, true));
        try {
            DipServerInfoView view = start("dip/a1", "nowhere.invalid");
            assertNotConnected(view);
            assertTrue(printed.toString(), printed.toString().matches("(?s)Error: .*nowhere\\.invalid.* sev: 2\n.*"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void setNotConnectedDisablesUpdate() throws Exception {
        DipServerInfoView view = start("dip/b2", "localhost");
        view.setNotConnected();
        assertNotConnected(view);
        assertFalse(((JButton) field(view, "updateInfoButton")).isEnabled());
    }

    private static DipServerInfoView start(String publication, String node) throws Exception {
        DipServerInfoView view = new DipServerInfoView(publication, node);
        // The view is Runnable; its fetch runs on this new thread.
        new Thread(view).start();
        waitForFetch(view);
        return view;
    }

    private static void waitForFetch(DipServerInfoView view) throws Exception {
        // The field stays empty until the first fetch completes.
        waitFor(() -> !text(view, "lastUpdateField").isEmpty());
    }

    private static void assertNotConnected(DipServerInfoView view) {
        assertEquals("NOT CONNECTED", text(view, "serverNameField"));
        assertEquals("NOT CONNECTED", text(view, "clientsTextArea"));
        assertEquals(" Clients connected: 0", text(view, "clientsLabel"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds; it returns without error if the
        // condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    private static Object field(DipServerInfoView view, String name) {
        try {
            // Fields are looked up by name, so renaming one in the view breaks these tests with a
            // RuntimeException.
            Field f = DipServerInfoView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(DipServerInfoView view, String name) {
        Object component = field(view, name);
        // Handles only labels and text components; any other type throws ClassCastException.
        return component instanceof JLabel ? ((JLabel) component).getText() : ((JTextComponent) component).getText();
    }
}
