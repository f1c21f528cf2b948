/* Stand-in for SAP JCo's destination (none is ever handed out: the SAP connector is not available). */
package com.sap.conn.jco;

public interface JCoDestination {

    void ping() throws JCoException;

    JCoRepository getRepository() throws JCoException;
}
