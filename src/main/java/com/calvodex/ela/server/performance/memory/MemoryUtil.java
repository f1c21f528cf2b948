package com.calvodex.ela.server.performance.memory;

import com.calvodex.ela.server.performance.PerformanceUtil;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Heap dump handling and the low-memory listener.
 * <p>
 * Dumps written by the JVM on OutOfMemoryError are named java_pid&lt;pid&gt;.hprof and land in the
 * HeapDumpPath directory; dumps asked for from the UI go to server.dir/logs/heapDumps. At most
 * "maxHeapDumpCount" (system property, default 1) dumps are kept.
 */
public class MemoryUtil {

    private static final Logger LOGGER = Logger.getLogger(MemoryUtil.class.getName());

    public static final String HEAP_DUMP_DIR_NAME = "heapDumps";
    /** Names of the dumps the JVM writes, matched against the lower-cased file name. */
    public static final String OOM_HEAP_DUMP_REGEX = "java_pid\\d*\\.hprof";
    /** Any heap dump file, matched against the lower-cased file name. */
    public static final String HEAP_DUMP_REGEX = ".*\\.hprof";

    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    private static ELAMemoryWarning memoryWarning;

    private static int getMaxHeapDumpCount() {
        try {
            return Math.max(0, Integer.parseInt(System.getProperty("maxHeapDumpCount", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Directory the JVM writes its OutOfMemoryError dumps to: HeapDumpPath if it names a
     * directory (or the parent of a file path), otherwise ../logs/heapDumps.
     */
    private static String getOOMHeapDumpDirectory() {
        String path = getVMOption("HeapDumpPath");
        if (path != null && !path.trim().isEmpty()) {
            File file = new File(path.trim());
            if (file.isDirectory() || !file.getName().toLowerCase().endsWith(".hprof")) {
                return file.getPath();
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                return parent.getPath();
            }
        }
        return ".." + File.separator + "logs" + File.separator + HEAP_DUMP_DIR_NAME;
    }

    /** Directory for dumps taken on request: server.dir/logs/heapDumps (".." when unset). */
    private static String getHeapDumpDirectory() {
        String serverDir = System.getProperty("server.dir", "..");
        return serverDir + File.separator + "logs" + File.separator + HEAP_DUMP_DIR_NAME;
    }

    /**
     * Turns off HeapDumpOnOutOfMemoryError when the OOM dump directory already holds
     * maxHeapDumpCount dumps or more, so repeated crashes don't fill the disk.
     *
     * @return true when the option was switched off by this call
     */
    public static boolean checkAndDisableHeapDump() {
        try {
            if (!"true".equalsIgnoreCase(getVMOption("HeapDumpOnOutOfMemoryError"))) {
                return false;
            }
            int count = countDumps(new File(getOOMHeapDumpDirectory()));
            if (count >= getMaxHeapDumpCount()) {
                getHotSpotBean().setVMOption("HeapDumpOnOutOfMemoryError", "false");
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to check heap dump option", e);
        }
        return false;
    }

    /**
     * Keeps the newest maxHeapDumpCount dumps in both dump directories and deletes the rest.
     */
    public static void cleanUpOldHeapDumps() {
        int max = getMaxHeapDumpCount();
        File oomDir = new File(getOOMHeapDumpDirectory());
        if (oomDir.isDirectory()) {
            PerformanceUtil.deleteFilesBasedOnModifiedTime(OOM_HEAP_DUMP_REGEX, oomDir.getPath(), max);
        }
        File requestedDir = new File(getHeapDumpDirectory());
        if (requestedDir.isDirectory() && !sameDirectory(oomDir, requestedDir)) {
            PerformanceUtil.deleteFilesBasedOnModifiedTime(HEAP_DUMP_REGEX, requestedDir.getPath(), max);
        }
    }

    /**
     * Registers the low-memory handler on the heap pool threshold (see {@link ELAMemoryWarning}).
     * Only the first call registers.
     */
    public static synchronized void startMemoryListener() {
        if (memoryWarning != null) {
            return;
        }
        try {
            memoryWarning = new ELAMemoryWarning();
            memoryWarning.addListener(new ELALowMemoryHandling());
            LOGGER.log(Level.INFO, "Memory listener started");
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Unable to start memory listener", e);
        }
    }

    /**
     * Writes a dump of the live heap objects to server.dir/logs/heapDumps/heapDump_&lt;time&gt;.hprof.
     *
     * @return the dump file, or null when it could not be written
     */
    public static File GenerateHeapDump() {
        try {
            File dir = new File(getHeapDumpDirectory());
            if (!dir.exists() && !dir.mkdirs()) {
                LOGGER.log(Level.WARNING, "Unable to create heap dump directory {0}", dir.getAbsolutePath());
                return null;
            }
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            File file = new File(dir, "heapDump_" + stamp + ".hprof");
            if (file.exists()) {
                file = new File(dir, "heapDump_" + stamp + "_" + System.nanoTime() + ".hprof");
            }
            long start = System.currentTimeMillis();
            getHotSpotBean().dumpHeap(file.getAbsolutePath(), true);
            LOGGER.log(Level.INFO, "Heap dump written to {0} in {1} ms", new Object[]{file.getAbsolutePath(), System.currentTimeMillis() - start});
            return file;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to generate heap dump", e);
            return null;
        }
    }

    private static int countDumps(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().matches(OOM_HEAP_DUMP_REGEX)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean sameDirectory(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (Exception e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    private static String getVMOption(String name) {
        try {
            return getHotSpotBean().getVMOption(name).getValue();
        } catch (Exception e) {
            return null;
        }
    }

    private static HotSpotDiagnosticMXBean getHotSpotBean() throws java.io.IOException {
        return ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
    }
}
