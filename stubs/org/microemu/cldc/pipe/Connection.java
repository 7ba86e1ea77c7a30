// Stand-in for the platform's pipe protocol: MicroEmulator's Connector.open hands "pipe:" URLs here.
// "pipe://:NAME:VERSION;" serves NAME:VERSION in this VM, "pipe://*:NAME:VERSION;" connects to it.
package org.microemu.cldc.pipe;

import com.sun.midp.io.pipe.PipeConnection;
import com.sun.midp.io.pipe.PipeServerConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
    private static final Hashtable servers = new Hashtable();

    public javax.microedition.io.Connection openConnection(String url, int mode,
            boolean timeouts) throws IOException {
        int colon = url.indexOf(':', "pipe://".length());
        int end = url.indexOf(';', colon);
        String name = url.substring(colon + 1, end < 0 ? url.length() : end);
        synchronized (servers) {
            Server server = (Server) servers.get(name);
            if (colon > "pipe://".length()) {
                if (server == null) {
                    throw new ConnectionNotFoundException("No pipe server " + name);
                }
                return server.connect();
            }
            if (server != null) {
                throw new IOException("Pipe " + name + " is already served");
            }
            server = new Server(name);
            servers.put(name, server);
            return server;
        }
    }

    static class Server implements PipeServerConnection {
        private final String name;
        private final Vector waiting = new Vector();
        private boolean closed = false;

        Server(String name) {
            this.name = name;
        }

        synchronized StreamConnection connect() {
            Pipe toServer = new Pipe();
            Pipe toClient = new Pipe();
            waiting.addElement(new End(toServer, toClient));
            notifyAll();
            return new End(toClient, toServer);
        }

        public synchronized StreamConnection acceptAndOpen() throws IOException {
            while (waiting.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (closed) {
                throw new IOException("Pipe server closed");
            }
            StreamConnection c = (StreamConnection) waiting.firstElement();
            waiting.removeElementAt(0);
            return c;
        }

        public void close() {
            synchronized (servers) {
                if (servers.get(name) == this) {
                    servers.remove(name);
                }
            }
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    // One direction of a pipe: bytes written by one end wait here for the other, whichever
    // threads use them.
    static class Pipe extends InputStream {
        private byte[] data = new byte[0];
        private int pos = 0;
        private boolean closed = false;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Pipe closed");
            }
            byte[] grown = new byte[data.length - pos + len];
            System.arraycopy(data, pos, grown, 0, data.length - pos);
            System.arraycopy(b, off, grown, data.length - pos, len);
            data = grown;
            pos = 0;
            notifyAll();
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (pos == data.length && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (pos == data.length) {
                return -1;
            }
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        public synchronized int available() {
            return data.length - pos;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    static class End implements PipeConnection {
        private final Pipe in;
        private final Pipe out;

        End(Pipe in, Pipe out) {
            this.in = in;
            this.out = out;
        }

        public InputStream openInputStream() {
            return in;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(in);
        }

        public OutputStream openOutputStream() {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() {
                    out.close();
                }
            };
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
            in.close();
            out.close();
        }
    }
}
