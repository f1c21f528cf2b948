/*
 * Static entry point that routes each collector lifecycle request (install, retry, force install,
 * upgrade, cancel upgrade, uninstall, start, restart, stop) to a LogCollectorActions
 * implementation chosen by an integer flag. Each method only resolves that implementation through
 * getCollectorInstance and passes its arguments straight on, so the flag must map to an
 * implementation before any work starts.
 */
package com.calvodex.ela.server.logcollection.logcollector;

import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.util.List;
import java.util.Map;

public class LogCollectorHandler
{
	/**
	 * This is the only flag value getCollectorInstance maps, and it matches the literal case 1
	 * there, so the two must change together.
	 */
	public static final int REMOTE = 1;

	public static void install(Map<NetworkNodeInfo, HostCredential> details, int flag) throws Exception
	{
		getCollectorInstance(flag).install(details);
	}

	public static List<LCDetails> install(Map<NetworkNodeInfo, HostCredential> details, boolean isFimReq, int flag) throws Exception
	{
		return getCollectorInstance(flag).install(details, isFimReq);
	}

	/**
	 * Despite the name, this list of existing collector details goes to installTryAgain, not to
	 * install.
	 */
	public static void install(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).installTryAgain(details);
	}

	public static void forceInstall(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).forceInstall(details);
	}

	public static void cancelUpgrade(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).cancelUpgrade(details);
	}

	public static void uninstall(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).uninstall(details);
	}

	public static void upgrade(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).upgrade(details);
	}

	public static void forceUpgrade(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).forceUpgrade(details);
	}

	public static void start(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).start(details);
	}

	public static void restart(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).restart(details);
	}

	public static void stop(List<LCDetails> details, int flag) throws Exception
	{
		getCollectorInstance(flag).stop(details);
	}
	
	private static LogCollectorActions getCollectorInstance(int flag)
	{
		switch (flag)
		{
			// Flag 1 returns RLCollectorHandler.getInstance(), and any other flag falls through to
			// null, so callers must pass REMOTE.
			case 1:
				return RLCollectorHandler.getInstance();
		}
		return null;
	}
}
