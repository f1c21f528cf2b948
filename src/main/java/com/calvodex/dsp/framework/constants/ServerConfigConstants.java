package com.calvodex.dsp.framework.constants;

/**
 * Machine type ids. Besides the named types, the combination methods also return the literal ids
 * 6, 34, 51 and 102.
 */
public class ServerConfigConstants {
	// Machine Type Id
	public static final int FILE_SERVER = 2;
	public static final int CLUSTER_NODE = 3;
	public static final int CLUSTER_CAP_SERVER = 5;
	public static final int WORKGROUP_SERVER = 7;
	public static final int WORKSTATION_SERVER = 11;
	public static final int NETAPP_SERVER = 13;
	public static final int NETAPP_COLLECTOR_NODE = 17;	

	/**
	 * <p>Returns the possible combination for non configured correlative types
	 *
	 * @param machineType type of the server
	 * @return  array of options
	 *
	 */
	public static int[] getPossibleCombinationForNonConfiguredServers(int machineType)
	{
		// Each call builds a new array, so callers may modify the result. An unrecognized type
		// gives {0}.
		int[] result;
		if (machineType == FILE_SERVER)
		{
			result = new int[] {CLUSTER_NODE,NETAPP_COLLECTOR_NODE,51};
		}
		else if (machineType == CLUSTER_NODE)
		{
			result = new int[] {FILE_SERVER,NETAPP_COLLECTOR_NODE,34};
		}
		else if (machineType == NETAPP_COLLECTOR_NODE)
		{
			// This is the only list here that includes its own machine type.
			result = new int[] { CLUSTER_NODE,FILE_SERVER, NETAPP_COLLECTOR_NODE, 6,51,34,102};
		}

		else{
			result = new int[] {0};
		}
		return result;
	}

	/**
	 * <p>Returns the possible combination for configured correlative types
	 *
	 * @param machineType type of the server
	 * @return  array of options
	 *
	 */
	public static int[] getPossibleCombinationForConfiguredServers(int machineType)
	{
		// Each list starts with the input type. An unrecognized type returns just itself.
		int[] result;
		if (machineType == FILE_SERVER)
		{
			result = new int[] {FILE_SERVER,34,6,102};
		}
		else if (machineType == CLUSTER_NODE)
		{
			result = new int[] { CLUSTER_NODE, 51, 6,102};
		}
		else if (machineType == NETAPP_COLLECTOR_NODE)
		{
			result = new int[] {  NETAPP_COLLECTOR_NODE,51,34,102};
		}
		else{
			result = new int[] { machineType };// other types map only to themselves
		}
		return result;
	}

	/**
	 * <p>Returns the possible node machine types
	 *
	 * @return  array of options
	 *
	 */
	public static int[] getPossibleNodeMachineTypes()
	{
		int[] result = new int[] { CLUSTER_NODE, NETAPP_COLLECTOR_NODE, 51};
		return result;
	}

	/**
	 * <p>Returns the possible file server machine types
	 *
	 * @return  array of options
	 *
	 */
	public static int[] getPossibleFileServerMachineTypes()
	{
		int[] result = new int[] {FILE_SERVER,34,6};
		return result;
	}

	/**
	 * <p>Used to distinguish logical combination
	 *
	 * @param machineType type of the server
	 * @return  boolean
	 *
	 */
	public static Boolean isLogicalServerMachineType(int machineType)
	{
		// Only CLUSTER_CAP_SERVER and NETAPP_SERVER are logical. This never returns null.
		if(machineType == CLUSTER_CAP_SERVER || machineType == NETAPP_SERVER)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * <p>Used to find the node type alone
	 *
	 * @param machineType type of the server
	 * @return  boolean
	 *
	 */
	public static Boolean isPhysicalNodeServer(int machineType)
	{
		// 51 is also treated as a physical node
		if(machineType == CLUSTER_NODE || machineType == NETAPP_COLLECTOR_NODE || machineType == 51)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * <p>Used to fetch machine types of the physical servers alone
	 *
	 * @return  array of values
	 */
	public static int[] getAllPhysicalServerMachineTypes()
	{
		// The values here are not unique, so callers that count or dedupe them must allow for
		// repeats.
		int[] temp =  {FILE_SERVER,WORKGROUP_SERVER,CLUSTER_NODE,NETAPP_COLLECTOR_NODE,3};
		return temp;
	}

	/**
	 * <p>Used to fetch machine types of the logical servers
	 *
	 * @return  array of values
	 */
	public static int[] getAllLogicalServerMachineTypes() {
		int[] temp = { CLUSTER_CAP_SERVER,NETAPP_SERVER};
		return temp;
	}

}
