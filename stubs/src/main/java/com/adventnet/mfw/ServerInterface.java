/* Stand-in for the platform's server object that stand-alone tools obtain from Starter. */
package com.adventnet.mfw;

public interface ServerInterface {

    int restoreDB(String backupFile, String password) throws Exception;
}
