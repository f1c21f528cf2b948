/*
 * Picks a Windows or Linux FimHandler for a platform that is given by name or by ID. Each
 * constructor sets one of the two, then initPlatform looks up the other in the FIM_Platforms table
 * through AgentDBUtil. After that, initAgentHandler compares the name with the LCPlatforms names,
 * and a name that matches neither leaves fimHandler null. Only the name-only constructor first
 * applies the configured SSH timeout to SSHConnectionProvider. The constructor that takes an agent
 * ID passes that ID to the handler's constructor.
 */
package com.calvodex.ela.server.agent;

import com.adventnet.sym.linaccess.LinFimHandler;
import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.adventnet.sym.winaccess.WinFimHandler;
import com.calvodex.ela.server.agent.util.AgentDBUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.HashMap;
import java.util.Map;

public class FimHandlerFactory
{
    private Long platformID = 0L;

    private String platform = null;

    public FimHandler fimHandler = null;

    public static Map<String, String> agentVersionCache = new HashMap<String, String>();

    /**
     * The timeout is set before the platform lookup and the handler creation.
     */
    public FimHandlerFactory(String platform)
    {
        populatePrerequisites();
        this.platform = platform;
        init();
    }

    public FimHandlerFactory(long platformID)
    {
        this.platformID = platformID;
        init();
    }

    public FimHandlerFactory(String platform, long agentID)
    {
        this.platform = platform;
        initPlatform();
        initAgentHandler(agentID);
    }

    private void init()
    {
        initPlatform();
        initAgentHandler();
    }

    private void initPlatform()
    {
        // A known name takes priority and supplies the ID; otherwise the name is looked up from
        // the ID.
        if (this.platform != null)
        {
            this.platformID = AgentDBUtil.getID("FIM_Platforms", "ID", "NAME", this.platform);
        }
        else
        {
            this.platform = AgentDBUtil.getStringID("FIM_Platforms", "NAME", "ID", this.platformID);
        }
    }

    public Long getPlatformId()
    {
        return this.platformID;
    }

    public String getPlatform()
    {
        return this.platform;
    }
    
    private void initAgentHandler()
    {
    	// The match ignores case.
    	if (this.platform.equalsIgnoreCase(LCPlatforms.WINDOWS.getPlatFormName()))
        {
        	this.fimHandler = new WinFimHandler();
        }
        else if (this.platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName()))
        {
        	this.fimHandler = new LinFimHandler();
        }
    }

    private void initAgentHandler(long agentID)
    {
        if (this.platform.equalsIgnoreCase(LCPlatforms.WINDOWS.getPlatFormName()))
        {
        	this.fimHandler = new WinFimHandler(agentID);
        }
        else if (this.platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName()))
        {
        	this.fimHandler = new LinFimHandler(agentID);
        }
    }
    
    /**
     * SSHTimeOut is parsed through its string form; a missing value sets null, and a non-numeric
     * value throws NumberFormatException.
     */
    private static void populatePrerequisites()
    {
        Object sshTimeOut = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "SSHTimeOut");

        SSHConnectionProvider.setTimeOut(sshTimeOut!=null?Integer.valueOf(String.valueOf(sshTimeOut)):null);
    }
}
