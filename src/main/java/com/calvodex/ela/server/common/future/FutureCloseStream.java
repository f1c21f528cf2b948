/*
 * Collects close actions for streams and runs them together later. Each call to
 * closeStreamInFuture wraps one stream in a FutureTask, and closeStream runs those tasks in the
 * order they were registered.
 */
package com.calvodex.ela.server.common.future;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FutureCloseStream {
    private static final Logger LOGGER = Logger.getLogger(FutureCloseStream.class.getName());
    List<FutureTask<?>> futureCloseStreamTaskList = null;

    public FutureCloseStream() {
        futureCloseStreamTaskList = new ArrayList<FutureTask<?>>();
    }

    public void closeStreamInFuture(Closeable stream) {
        futureCloseStreamTaskList.add(new FutureTask<>(() -> {
            // Null streams may be registered; their tasks simply do nothing.
            if(stream != null) {
                stream.close();
            }
            return null;
        }));
    }

    public void closeStream() {
        for (FutureTask<?> futureCloseStreamTask : futureCloseStreamTaskList) {
            try {
                // FutureTask.run stores an exception thrown by close inside the task instead of
                // throwing it, so one failing close does not stop the rest. A task runs only once,
                // so a second closeStream call closes nothing again.
                futureCloseStreamTask.run();
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception occurred while closing the stream {0}",e);
            }
        }
    }
}
