package com.adventnet.sym.winaccess;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Java side of the native library; every operation below is a native method.
 */
public class AgentInstaller
{
	private static Logger log = Logger.getLogger(AgentInstaller.class.getName());
	/**
	 * This logger has a fixed name rather than the class name, so it is configured separately from
	 * log.
	 */
	public static Logger agentLogger = Logger.getLogger("AgentInstallerLogger");
	private static AgentInstaller agentInstall = null;
	/**
	 * System.loadLibrary maps this plain name to the platform file, AgentInstaller.dll on Windows.
	 */
	private static final String LIBRARY_NAME = "AgentInstaller";
	static 
	{
		// Runs when the class is first initialized. If the library is not on java.library.path, an
		// UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary(LIBRARY_NAME);
    }
	private AgentInstaller() 
	{
		
	}
	/**
	 * The instance is created on first call. The static native methods can be called without it.
	 */
	public static AgentInstaller getInstance()
	{
		if (agentInstall == null)
		{
			agentInstall = new AgentInstaller();
		}
		return agentInstall;
	}
	
	
	/*
	 * This method will Install/UnInstall Agent in Windows
	 */
	
	public native int ManageAgent(boolean option,boolean silent,
			String server, String domainName, String userName, String password,
			String Agent, String agentVersion, String Trgtdir, String srvcName, String logDir,String configFile,String proxyHost,String proxyPort,String proxyUser, String proxyPwd,String agentId,String tempDir) throws SyMException;
	
	/*
	 * This method will Check for Agent is already Installed or not in the given directory.if it is already installed it will return true
	 * Otherwise, it will return false
	 */
	
	public native boolean CheckAgentAlreadyInstalled(String server, String domainName, String userName, String password, String Agent, String Trgtdir) throws SyMException;
	
	/*
	 * This will copy given Source Directory to target Destination in target Server
	 */
	
	public native void CopyAgentLogDirectory(String sourcePath,String destinationPath, String server, String domainName, String userName, String password);
	
	/*
	 * This method will get the patch File name and it will copy this File to target server using given user credentials.
	 * It will return int value.
	 */
	
	public native int CopyPatchToAgentDirectory(String patchName,String server, String domainName,String userName, String password, String Installationdir, String Agent) throws SyMException;
	
	/*
	 * This method will check for whether the Agent Service is running or not.
	 * It will return an Integer type value.
	 */
	
	public native int GetServiceStatus(String server, String domainName,String userName,String serviceName) throws SyMException;
	
	/*
	 * This method will Start the Agent Service 
	 */
	
	
	public static native boolean StartService(String server, String domainName,String userName,String serviceName) throws SyMException;
	
	/*
	 * This method will Stop the Agent Service
	 */
	
	public static native boolean StopService(String server, String domainName,String userName,String serviceName) throws SyMException;
	
	/**
	 * Like StartService and StopService, this takes no password, unlike the install and copy
	 * methods.
	 */
	public static native boolean RestartService(String server, String domainName, String userName, String serviceName) throws SyMException;
	
	/*
	 * This Method will get the Windows Directory details of the given server.
	 * It will return Hashtable. 
	 */
	
	public static native Hashtable getWindowsDirectory(String server, String domainName, String userName, String password) throws SyMException;
	
	/**
	 * Returns a long, where the other calls return int or boolean; the meaning is set by the
	 * native side.
	 */
	public static native long UpdateAgent(String server, String domainName, String userName, String password, String AgentID, String agentVersion, String patchName) throws SyMException; 
	
	/**
	 * All parameters are Strings, so a swapped argument still compiles. Order must match the
	 * native signature exactly, and agentId and agentID_temp are distinct arguments.
	 */
	public static native int UpgradeAgent(String server, String domainName,String userName, String password, String agentInstallDir, String agentId, String configFile, String proxyHostName, String proxyPort,
                                    String proxyUserName, String proxyPasswd, String agentVersion, String logDir, String tempDir, String agentID_temp,String buildNumber, String additionalParam ) throws SyMException;

}
