/*
 * Reports the heap limit and the processor architecture that the installation's settings files
 * name. Each falls back to what the running JVM reports when its file is missing, unreadable or
 * lacks the value.
 */
package com.adventnet.la.tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The memory and processor settings the server was installed with.
 */
public class MemoryConfig {

    private static final Logger LOGGER = Logger.getLogger(MemoryConfig.class.getName());

    /**
     * The most heap, in MB, the server may use: wrapper.java.maxmemory of
     * ${server.home}/server/conf/wrapper.conf, else the heap of this JVM.
     */
    public static Long getExistingMaxMemory() {
        File wrapperConf = new File(System.getProperty("server.home", "."), "server" + File.separator + "conf" + File.separator + "wrapper.conf");
        if (wrapperConf.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(wrapperConf))) {
                String line;
                Long maxMemory = null;
                while ((line = reader.readLine()) != null) {
                    // Every matching line is taken, so the last one wins;
                    // "wrapper.java.maxmemory=1024" gives 1024. A commented "#wrapper..." line
                    // does not match. A value that is no plain number, such as "1024m", makes
                    // Long.valueOf throw, and the method falls back to the JVM heap.
                    if (line.trim().startsWith("wrapper.java.maxmemory")) {
                        maxMemory = Long.valueOf(line.substring(line.indexOf('=') + 1).trim());
                    }
                }
                if (maxMemory != null) {
                    return maxMemory;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read " + wrapperConf, e);
            }
        }
        // The JVM limit is in bytes, so dividing by 1048576 gives MB; 2147483648 becomes 2048.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * 64bit or 32bit: product.architecture of ${server.home}/conf/product.conf, else that of
     * this JVM.
     */
    public static String getBuildProcessorArchitecture() {
        File productConf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "product.conf");
        if (productConf.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(productConf)) {
                props.load(in);
                if (props.getProperty("product.architecture") != null) {
                    return props.getProperty("product.architecture").trim();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read " + productConf, e);
            }
        }
        // An os.arch such as "amd64" contains 64 and gives 64bit; "x86", or no property at all,
        // gives 32bit.
        return System.getProperty("os.arch", "").contains("64") ? "64bit" : "32bit";
    }
}
