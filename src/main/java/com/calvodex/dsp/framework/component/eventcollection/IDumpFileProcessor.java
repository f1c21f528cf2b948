package com.calvodex.dsp.framework.component.eventcollection;

import java.io.File;

/**
 * Serializes queue items to files in a dump folder and reads them back.
 */
public interface IDumpFileProcessor {
    
    /**
     * 
     * @param object to be serialized
     * @param dumpDirectory The directory path to save the serialized file
     * @return the serialized file name if success, otherwise null. 
     */
    @SuppressWarnings("SameReturnValue")
    public String WriteToFile(Object object, File dumpDirectory);
    
    /**
     * 
     * @param fileName the serialized file name
     * @return De-serialized object can be null.
     */
    @SuppressWarnings("SameReturnValue")
    public Object ReadFromFile(String fileName);
    
    /**
     * Decides which files already in the dump folder are reloaded at startup.
     */
    public boolean canAcceptFile(String fileName);
}
