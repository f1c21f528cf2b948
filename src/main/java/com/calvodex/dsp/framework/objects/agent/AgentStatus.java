/*
 * Status record of agent install, connection, driver and sync flags plus text status and severity;
 * Lombok makes the all-args constructor private and setters package-private, so outside code
 * builds it through the builder.
 */
package com.calvodex.dsp.framework.objects.agent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

@Builder @Data @Setter(AccessLevel.PACKAGE) @AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AgentStatus {

      	private Boolean isInstalled;
    	private Boolean isRunning;
    	private Boolean isRPCConnectionOK;
    	private Boolean isHTTPConnectionOK;
    	private Boolean isDriverInstalled;
    	private Boolean isDriverRunning;
    	private Boolean isRegEditSync;
    	private String status;
    	private int severity;
}
