// Stand-in for the platform's pipe protocol: one end of an in-VM pipe (see org.microemu.cldc.pipe).
package com.sun.midp.io.pipe;

import javax.microedition.io.StreamConnection;

public interface PipeConnection extends StreamConnection {
}
