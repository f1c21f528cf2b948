/*
 * Loads native libraries once when the class initializes and exposes three native calls for host
 * testing, error messages and log import. The Java testHost overload works out whether the machine
 * is the local host before calling the native version.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.la.tray.MemoryConfig;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class WinAccessProvider {
    private static final Logger LOGGER = Logger.getLogger(WinAccessProvider.class.getName());

    static{
        // A loading failure is only logged, so the class still initializes, and a native call
        // without its library then throws UnsatisfiedLinkError.
        loadLibrary();
    }

    public native int testHost(String machinename,String username,String password, boolean isLoopback);
    public native String getErrMsg(int error);
    public native String importEvt(String servername,List objects,List paths,String machinename,boolean delfile,int time,long delaytime);

    public int testHost(final String machinename,final String username,final String password) {
        boolean isLoopback = ServerDetailsBean.getInstance().isLocalHost(machinename, true);
        return testHost(machinename,username,password, isLoopback);
    }
    private static void loadLibrary(){
        try {
            String processArc = MemoryConfig.getBuildProcessorArchitecture();

            // A null architecture throws into the catch below, so no library is loaded at all.
            if(processArc==null) {
                LOGGER.info(" SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
                throw new Exception(" SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
            }
            if("64bit".equalsIgnoreCase(processArc.trim())){
                // Load the 64-bit native libraries from their bundled directory
                String[] libraryList = new String[] {"libcrypto-1_1-x64","libssh2","RemoteManagement"};
                for(String libraryName: libraryList) {
                    // The relative path resolves against the process's working directory.
                    // System.mapLibraryName adds the platform's prefix and suffix, such as ".dll"
                    // on Windows. The libraries are loaded in the order listed.
                    File libraryToLoad = new File("../lib/native/dll_64bit/" + System.mapLibraryName(libraryName));
                    System.load(libraryToLoad.getAbsolutePath());
                }
            }else{
                System.loadLibrary("RemoteManagement");
            }
            // Both branches then load these two from java.library.path.
            System.loadLibrary("SDeskWmi");
            System.loadLibrary("importLog");
        } catch (Exception e) {
            LOGGER.info("Unable to load libraries...");
            e.printStackTrace();
        }
    }
}
