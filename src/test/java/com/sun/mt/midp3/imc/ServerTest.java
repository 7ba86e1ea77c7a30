/*
 * Runs the Server MIDlet in a headless MicroEmulator and drives it through in-VM pipe clients,
 * checking what comes back and what appears in its TextBox log. The server and its screen are kept
 * in static fields. test1 starts and destroys its own instance. test2 starts the instance that
 * test3 to test5 reuse, so those steps only pass after test2 in the same run. test5 then closes
 * the MIDlet through its Exit command.
 */
package com.sun.mt.midp3.imc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// One MIDlet runs at a time in a VM, so the steps run in the order of their names.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    /**
     * The "*" before the name opens a client end of pipe com.sun.mt.midp3.imc:1.0. The same URL
     * without "*", as in test1, takes the serving side.
     */
    private static final String CLIENT = "pipe://*:com.sun.mt.midp3.imc:1.0;";

    /**
     * Set by startServer and read by later tests.
     */
    private static Server server;
    private static TextBox screen;

    /**
     * Each test fails after 10 seconds, so a blocked read or the wait in startServer cannot hang
     * the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    private static void startServer() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "com.sun.mt.midp3.imc.Server"});
        server = (Server) MIDletBridge.getCurrentMIDlet();
        // Polls every 20 ms until the MIDlet has set a current displayable. The cast below then
        // assumes it is a TextBox.
        while (Display.getDisplay(server).getCurrent() == null) {
            Thread.sleep(20);
        }
        screen = (TextBox) Display.getDisplay(server).getCurrent();
    }

    private static StreamConnection client() throws Exception {
        return (StreamConnection) Connector.open(CLIENT);
    }

    // Sends text on the client and returns what comes back.
    private static String echo(StreamConnection client, String text) throws Exception {
        OutputStream out = client.openOutputStream();
        out.write(text.getBytes());
        out.flush();
        // Sized in chars, so this only matches for single-byte text such as "bye" (3 bytes).
        // readFully blocks until that many bytes arrive, so a short echo ends in a timeout.
        byte[] back = new byte[text.length()];
        new DataInputStream(client.openInputStream()).readFully(back);
        return new String(back);
    }

    @Test
    public void test1PipeAlreadyServedServesNoClient() throws Exception {
        // Takes the serving side of the pipe name before the MIDlet starts. The client then
        // reaches this endpoint, which never reads or answers.
        Connection taken = Connector.open("pipe://:com.sun.mt.midp3.imc:1.0;");
        startServer();
        StreamConnection client = client();
        client.openOutputStream().write("unserved".getBytes());
        // Gives any server thread time to reply before checking that nothing arrived.
        Thread.sleep(300);
        assertEquals(0, client.openInputStream().available());
        assertEquals("", screen.getString());
        // Frees the name and stops this MIDlet so test2 can start a fresh one.
        taken.close();
        server.destroyApp(true);
    }

    @Test
    public void test2StartShowsEmptyLog() throws Exception {
        startServer();
        assertEquals("Server log", screen.getTitle());
        assertEquals("", screen.getString());
        assertEquals(100, screen.getMaxSize());
    }

    @Test
    public void test3FirstChunkOf128BytesIsEchoedAndLogged() throws Exception {
        // new char[128] holds only '\0', so this yields 128 'x' characters.
        String chunk = new String(new char[128]).replace('\0', 'x');
        assertEquals(chunk, echo(client(), chunk));
        assertEquals(chunk, screen.getString());
    }

    @Test
    public void test4ClientsOpenAtOnceGetTheirOwnEcho() throws Exception {
        // Stays silent while a second client is echoed first, showing that one idle client does
        // not block another.
        StreamConnection first = client();
        assertEquals("second", echo(client(), "second"));
        assertEquals("first", echo(first, "first"));
        assertTrue(screen.getString().endsWith("secondfirst"));
    }

    @Test
    public void test5ExitEndsMidletAndItsConnections() throws Exception {
        StreamConnection client = client();
        echo(client, "bye");
        // getCommands is not public, so it is reached by reflection. Element 0 is assumed to be
        // Exit, which the label check confirms.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command exit = (Command) ((Vector) commands.invoke(screen)).elementAt(0);
        assertEquals("Exit", exit.getLabel());
        server.commandAction(exit, screen);
        // -1 means end of stream: the exit closed this connection.
        assertEquals(-1, client.openInputStream().read());
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
