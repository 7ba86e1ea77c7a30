// Stand-in for the platform's pipe protocol: a named in-VM pipe server (see org.microemu.cldc.pipe).
package com.sun.midp.io.pipe;

import javax.microedition.io.StreamConnectionNotifier;

public interface PipeServerConnection extends StreamConnectionNotifier {
}
