/*
 * Runs an echo server as a MIDlet: it listens on a pipe, logs each chunk of bytes a client sends
 * into an on-screen text box, and writes the same bytes back to that client. startApp builds the
 * log screen and opens the pipe server before starting the Accepter thread, so both exist before
 * any handler touches them. The Accepter accepts clients and starts a ConnectionHandler thread for
 * each, keeping them in a Vector so it can join them at shutdown. The volatile endWork flag, set
 * by destroyApp, is shared by all threads to end their loops.
 */
package com.sun.mt.midp3.imc;

import com.sun.midp.io.pipe.PipeConnection;
import com.sun.midp.io.pipe.PipeServerConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Server extends MIDlet implements CommandListener {
    /**
     * Written on the UI thread by destroyApp and read by the Accepter and every handler, so
     * volatile makes the change visible to those loops.
     */
    private volatile boolean endWork = false;
    private Accepter ac;
    private TextBox logText;
    private String error = "";
    private Display display;
    private PipeServerConnection srvConnection;
    private Command cmdExit = new Command("Exit", Command.EXIT, 0);    

    private static final String IMC_SERVER_CONNECTION_STRING =
        "imc://:com.sun.mt.midp3.imc:1.0;authmode=false";

    private static final String SOCKET_SERVER_CONNECTION_STRING =
        "socket://:12345";
    
    private static final String PIPE_SERVER_CONNECTION_STRING =
        "pipe://:com.sun.mt.midp3.imc:1.0;";
    
    public Server() {
	display = Display.getDisplay(this);
    }

    public void startApp() {
        // Starts with room for 100 characters; handlers raise the limit as text arrives rather
        // than truncating it.
        logText = new TextBox("Server log", "", 100, TextField.UNEDITABLE); 
        logText.addCommand(cmdExit);
        logText.setCommandListener(this);

        display.setCurrent(logText);
 
        try {
            // Using srvConnection to accept only PipeConnection connections
            srvConnection = (PipeServerConnection)
                Connector.open(PIPE_SERVER_CONNECTION_STRING);
        } catch (Exception e) {
            // On failure the exception text is kept and no Accepter is started, so no client is
            // ever served.
            error = e.toString();
            return;
        }

        ac = new Accepter(this);
        ac.start();
    }

    // The implementation of the Midlet's abstract methods

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Both the accept loop and every handler loop test endWork, so setting it is what stops
        // them. Closing the pipe server wakes the Accepter from acceptAndOpen.
        endWork = true;
        try {
            srvConnection.close();
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    static class Accepter extends Thread {

        final private Server server;
        Vector handlers;
        Accepter(Server srv) {
            server = srv;
            handlers = new Vector();
        }

        public void run() {
            // Any exception from acceptAndOpen, including the one raised once destroyApp closes
            // the server, is swallowed and the flag is retested, so only endWork ends this loop.
            while(!server.endWork) {
                try {
                    PipeConnection c = (PipeConnection) server.srvConnection.
                        acceptAndOpen();

                    ConnectionHandler h = new ConnectionHandler(server, c);
                    handlers.addElement(h);
                    h.start();
                } catch(Exception e) {
                }
            }

            try {
                server.srvConnection.close();
            }  catch(Exception e) {
            }

            // Waiting for each handler to finish
            for(int i = 0; i < handlers.size(); i++) {
                try {
                    ConnectionHandler h = (ConnectionHandler)handlers.
                        elementAt(i);
                    if(h.isAlive()) {
                        h.join();
                    }
                } catch(Exception e) {                    
                }
            }
            handlers.removeAllElements();

            try {
                notifyAll();
            } catch(Exception e) {
            }
        }
    }

    static class ConnectionHandler extends Thread {
        private final Server server;
        private PipeConnection conn;    

        public ConnectionHandler(Server srv, PipeConnection con) {
            server = srv;
            conn = con;
        }

        public void run() {
            boolean error = false;
            DataInputStream inp = null;
            DataOutputStream out = null;

            try {
                inp = conn.openDataInputStream();
                out = conn.openDataOutputStream();
            } catch(Exception e) {
                error = true;
            }

            // Receiving data from the client and sending it back
            // to the client
            byte[] buf = new byte[128];

            // Stops on shutdown or on any exception, including a failed stream open, in which case
            // the loop body never runs.
            while (!server.endWork && !error) {
                try {
                    if (inp.available() > 0) {
                        // len is at most 128, the buffer size, so a longer message arrives as
                        // several chunks, each logged and echoed separately.
                        int len = inp.read(buf, 0, buf.length);

                        // Adding received from the client string to the Server's
                        // text log
                        synchronized(server.logText) {
                            int size = server.logText.size();
                            // While fewer than len characters are free, capacity grows by 100. For
                            // example, a maximum of 100 with 30 used and a 128-byte chunk becomes 200.
                            while (server.logText.getMaxSize() - size < len) {
                                server.logText.setMaxSize(server.logText.
                                    getMaxSize() + 100);
                            } 
                            // Inserting at the current size appends the chunk to the end of the
                            // log.
                            server.logText.insert(new String(buf, 0, len), size);
                        }

                        // Write back the received data to the client
                        out.write(buf, 0, len);
                        out.flush();
                    }
                    // The stream is polled rather than blocked on, so endWork is rechecked about
                    // every 100 ms even when the client is silent.
                    Thread.sleep(100); 
                } catch (Exception e) {
                    error = true;
                }
            }

            // Each close has its own try so one failure, or a null stream left by a failed open,
            // does not skip the rest.
            try {
                inp.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (Exception e) {
            }

            try {
                notifyAll();
            } catch(Exception e) {
            }
        }
    }

}
