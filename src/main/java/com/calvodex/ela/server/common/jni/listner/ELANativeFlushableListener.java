package com.calvodex.ela.server.common.jni.listner;

import java.io.IOException;

/**
 * A native listener that buffers its rows; flush writes those still pending.
 */
public interface ELANativeFlushableListener extends ELANativeListner {

    void flush() throws IOException;
}
