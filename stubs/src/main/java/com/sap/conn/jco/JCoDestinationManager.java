/* Stand-in for SAP JCo's destination lookup: the SAP connector is not available, so no destination can be reached. */
package com.sap.conn.jco;

public class JCoDestinationManager {

    /** Always fails with group 0, which the callers treat as a general connection failure. */
    public static JCoDestination getDestination(String destinationName) throws JCoException {
        throw new JCoException(0, "JCO_NOT_AVAILABLE",
                "SAP destination " + destinationName + " cannot be reached: the SAP Java Connector is not available");
    }
}
