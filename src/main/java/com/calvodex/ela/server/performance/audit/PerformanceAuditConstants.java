/*
 * Shared names for the performance logger, the CPU-load method names, and a PowerShell service
 * query.
 */
package com.calvodex.ela.server.performance.audit;

public class PerformanceAuditConstants {

    public static final String PROCESS_CPU_LOAD_METHOD = "getProcessCpuLoad";
    public static final String SYSTEM_CPU_LOAD_METHOD = "getSystemCpuLoad";
    public static final String PERFORMANCE_AUDIT_LOGGER_NAME = "PerformanceStats";
    public static final String POWERSHELL_CMD = "powershell.exe" ;
    /**
     * Lists the display name and status of each service whose display name matches the pattern.
     */
    public static final String GET_INSTALLED_ME_SERVICE_ARGS = "Get-Service | where-Object {$_.displayname -like 'CalvoDex*'} | format-List DisplayName,Status";
}
