/*
 * Windows variant of FimHandler in which both constructors install a WinFileBrowser as the
 * handler's fileBrowser.
 */
package com.adventnet.sym.winaccess;

import com.calvodex.ela.server.agent.FimHandler;

public class WinFimHandler extends FimHandler
{
  public WinFimHandler()
    {
        super();
        initFileBrowser();
    }

  public WinFimHandler(long agentID)
    {
        initFileBrowser();
    }

  @Override
  public void initFileBrowser()
    {
        fileBrowser = new WinFileBrowser();
    }
}
