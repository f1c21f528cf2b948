/*
 * Base of the platform handlers FimHandlerFactory builds; holds a FileBrowser.
 */
package com.calvodex.ela.server.agent;

import com.calvodex.ela.server.agent.handlers.FileBrowser;

public class FimHandler
{
    
    public FileBrowser fileBrowser = null;
    
    public void initFileBrowser()
    {
    	
    }
}
