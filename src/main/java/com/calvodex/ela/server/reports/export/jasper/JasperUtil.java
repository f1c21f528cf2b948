/*
 * Creates and disposes JasperReports swap-file virtualizers, which page filled report objects out
 * to disk to limit memory use. createNewJasperVitualizer first finds the swap directory under the
 * server.home system property, creating it or emptying it. It then builds a swap file there and
 * wraps it in a read-only virtualizer. Callers pass the result back to cleanupVitrualizer when
 * they are done with it.
 */
package com.calvodex.ela.server.reports.export.jasper;

import java.io.File;

import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

public class JasperUtil {
    public static void cleanupVitrualizer(JRAbstractLRUVirtualizer virtualizer) {
        if (virtualizer != null) {
            try {
                // Any failure during cleanup is printed and swallowed, so this method never throws
                // to its caller; a null virtualizer is ignored.
                virtualizer.cleanup();
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }
    }

    public static JRAbstractLRUVirtualizer createNewJasperVitualizer() {
        String tmpLoc = getSwapFileLocation();
        JRSwapFile swapFile = new JRSwapFile(tmpLoc, 1024, 1024);
        // Keeps up to 100 objects in memory; true makes the virtualizer own the swap file, so
        // cleanup also disposes it.
        JRAbstractLRUVirtualizer virtualizer = new JRSwapFileVirtualizer(100, swapFile, true);
        virtualizer.setReadOnly(true);
        return virtualizer;
    }

    private static String getSwapFileLocation() {
        String loc = System.getProperty("server.home") + File.separator + "server" + File.separator + "reports" + File.separator + "jasperSwapFile";
        File fTmpLoc = new File(loc);
        if (!fTmpLoc.exists()) {
            fTmpLoc.mkdirs();
        }else{
            try{
                // Every call deletes the files already in the directory; if listFiles returns
                // null, the resulting exception is caught and printed.
                File[] files = fTmpLoc.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
        return loc;
    }
}
