/*
 * Machine-type codes stored in MACHINE_TYPE; each is prime, so a product can encode several roles.
 */
package com.calvodex.dsp.riskanalysis.component.server;

public class RAServerConfigConstants {
	public static final int FILE_SERVER=2;
	public static final int CLUSTER_NODE=3;
	public static final int CLUSTER_CAP_SERVER=5;
	public static final int WORKGROUP_SERVER=7;
	public static final int WORKSTATION_SERVER=11;
}
