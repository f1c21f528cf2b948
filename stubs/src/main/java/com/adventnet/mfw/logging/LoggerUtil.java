/* Stand-in for the platform's logging set-up: a log file per stand-alone tool and logger levels changed at run time. */
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

    /** Loggers whose level was set are held here, so the level is not lost when a logger is collected. */
    private static final Set<Logger> CONFIGURED = ConcurrentHashMap.newKeySet();

    private LoggerUtil() {
    }

    public static void initLog(String logName) throws IOException {
        initLog(logName, 0L, true);
    }

    /**
     * Sends every log record to ${server.home}/logs/&lt;logName&gt;0.txt. A limit of 0 lets the
     * file grow without bound.
     */
    public static void initLog(String logName, long limit, boolean append) throws IOException {
        File logDir = new File(System.getProperty("server.home", "."), "logs");
        logDir.mkdirs();
        FileHandler handler = new FileHandler(new File(logDir, logName + "%g.txt").getPath(), (int) limit, 1, append);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }

    public static List<Logger> getLogger(String loggerName) {
        List<Logger> loggers = new ArrayList<Logger>();
        loggers.add(Logger.getLogger(loggerName));
        return loggers;
    }

    /**
     * Sets the level at once; with persist the level is also written to
     * ${server.home}/conf/logging.properties, when that file exists, for the next start.
     */
    public static void setLoggerLevel(String loggerName, Level level, boolean persist) throws IOException {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
        CONFIGURED.add(logger);
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "logging.properties");
        if (persist && conf.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            }
            props.setProperty(loggerName + ".level", level.getName());
            try (OutputStream out = new FileOutputStream(conf)) {
                props.store(out, null);
            }
        }
    }
}
