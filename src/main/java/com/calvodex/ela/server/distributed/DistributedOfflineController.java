/*
 * Runs one offline operation from the command line, chosen by the first argument. For the only
 * handled flag, AUTO_UPDATE, the second argument is turned into an error type, with UNKNOWN used
 * when unrecognised. That type's status code goes to the admin server as a GET request, and the
 * outcome is printed. Errors are printed rather than thrown, and the process exits with status 1
 * only when there are no arguments.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.ModuleException;

import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class DistributedOfflineController {
    
    
    /**
     * Captured once at class load, so all messages go to the stream System.out referred to at that
     * time.
     */
    private static final PrintStream CONSOLE_OUT = System.out;
    
    /**
     * Entry point for offline operations. The first argument names the operation flag,
     * the following arguments are specific to that operation.
     *
     *  example
     *  DistributedOfflineController AUTO_UPDATE UNKNOWN
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // System.exit ends the process here, so processArguments never sees an empty array.
        if (args == null || args.length == 0) {
            CONSOLE_OUT.println("DistributedOfflineController: Usage - No Command Line argument ");
            System.exit(1);
        }
        processArguments(args);
    }
    
    private static void processArguments(String[] args)
    {
        
        try {
            // valueOf matches the exact constant name; an unknown first argument throws
            // IllegalArgumentException, caught at the end of this method.
            DistributedSystemConstants.OfflineControllerFlag flag = DistributedSystemConstants.OfflineControllerFlag
                    .valueOf(args[0]);
            switch (flag) {
            case AUTO_UPDATE:
                DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE errorType = null;
                try
                {
                    try {
                        // A missing second argument throws ArrayIndexOutOfBoundsException, which
                        // the outer catch reports with errorType still null.
                        errorType = DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE.valueOf(args[1]);
                    }
                    catch (IllegalArgumentException e)
                    {
                        CONSOLE_OUT.printf("%s auto update error type not found. Replacing with %s error type\n",args[1],DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE.UNKNOWN);
                        errorType = DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE.UNKNOWN;
                    }
                    // The error type's short status code is what reaches the admin server, not its
                    // name.
                    int statusCode = updateAutoUpdateStatus(errorType.getStatusCode());
                    // Only HTTP 200 counts as delivered; any other code is printed.
                    if(statusCode == 200)
                    {
                        CONSOLE_OUT.println(errorType + " auto update status message sent to admin server");
                    }
                    else
                    {
                        CONSOLE_OUT.printf("%s auto update status sent to admin server unsuccessful with status code %d\n",errorType,statusCode);
                    }
                }
                catch(Exception e)
                {
                    CONSOLE_OUT.printf("Error occurred while sending %s status to Admin server due to: %s\n",errorType, e.getMessage());
                    e.printStackTrace(CONSOLE_OUT);
                }
                break;
           
           
            // Reached by any other flag constant, which is reported without action.
            default:
                CONSOLE_OUT.println("No proper operation found for flag : " + flag);
                break;
            }
        } catch (IllegalArgumentException e) {
            CONSOLE_OUT.println("No enum found for flag : " + args[0]);
            e.printStackTrace(CONSOLE_OUT);
        }
    }
    /**
     * Sends a GET to the admin server with process 12 and ERROR_TYPE set to the given status. The
     * startID read from file goes as a name-value pair, and the method returns the HTTP status
     * code of the response.
     */
    private static int updateAutoUpdateStatus(short status) throws DistributedSystemException.ManagedServerNotReachableException, EnterpriseException, DistributedSystemException.UnknownManagedServerException, IOException, ModuleException {
    	
    	// process code 12: auto update status request
    	DistributedSystemServletHandler.HttpParameter process = new DistributedSystemServletHandler.HttpParameter("process",String.valueOf((short) 12));
        DistributedSystemServletHandler.HttpParameter errorType = new DistributedSystemServletHandler.HttpParameter("ERROR_TYPE",status);
        ArrayList<DistributedSystemServletHandler.HttpParameter> additionalParams = new ArrayList<>();
        additionalParams.add(process);
        additionalParams.add(errorType);
        return DistributedSystemServletHandler.adminServerGetRequest(additionalParams, DistributedSystemUtil.createSingleNVPairArray("startID", DistributedSystemUtil.ManagedServerUtil.getStartIDFromFile()), false).getStatusCode();
    }
}
