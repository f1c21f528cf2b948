/*
 * Accepts a local or FTP file name when it equals a newly generated target name or sorts strictly
 * after a previous name and before that target. The constructor gets a handler for the pattern
 * from PatternUtils and builds the handler's file-name regex, then derives newName. Every accept
 * overload reduces to the string form, which asks the handler's compare for the ordering.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.filter;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.handler.PatternHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * Its a file name filter that passes all the files follows the dynamic pattern.
 */
public class DynamicFileNameFilter implements FilenameFilter, FTPFileFilter
{
    private static final Logger LOGGER = Logger.getLogger (DynamicFileNameFilter.class.getName ());
    /**
     * Bounds of the accepted window: oldName is exclusive and newName is inclusive.
     */
    private final String newName, oldName;
    private final DynamicPattern dynamicPattern;
    private final PatternHandler patternHandler;

    public DynamicFileNameFilter (String oldName, DynamicPattern dynamicPattern, Locale locale) throws Exception
    {
        this.dynamicPattern = dynamicPattern;
        this.patternHandler = PatternUtils.getHandler (dynamicPattern);
        // The regex is built before generateNewFileName receives the handler, so that call gets a
        // handler already set up for this pattern.
        patternHandler.setRegexPattern (dynamicPattern);
        newName = PatternUtils.generateNewFileName (dynamicPattern, oldName, locale, patternHandler);
        this.oldName = oldName;
    }

    public PatternHandler getPatternHandler ()
    {
        return patternHandler;
    }

    public DynamicPattern getDynamicPattern ()
    {
        return dynamicPattern;
    }

    @Override
    public boolean accept (File dir, String fileName)
    {
        // The directory is not consulted; only the name decides.
        return accept (fileName);
    }
    
    public boolean accept (FTPFile ftpFile)
    {
        return accept (ftpFile.getName ());
    }

    public boolean accept (String fileName)
    {
        try
        {
            // && binds tighter than ||, so the test is "equal to newName, or strictly between the
            // bounds". With the increment handler, oldName 5.log and newName 8.log: 6.log compares
            // 1 against 5 and -2 against 8 and passes, 8.log passes as equal, and 5.log fails.
            if (patternHandler.compare (dynamicPattern, fileName, newName) == 0 ||
                    patternHandler.compare (dynamicPattern, fileName, oldName) > 0 &&
                    patternHandler.compare (dynamicPattern, fileName, newName) < 0)
            {
                LOGGER.log (Level.INFO, "IMPORT: File passed the Dynamic pattern: FileName -> {0}, oldName -> {1} , newName -> {2}",
                        new Object[]
                {
                    fileName, oldName, newName
                });
                return true;
            }
        }
        catch (Exception e)
        {
            // A failed comparison rejects only this file and does not stop the listing.
            LOGGER.log (Level.SEVERE, "Exception occurred while comparing files ", e);
        }
        return false;
    }
}
