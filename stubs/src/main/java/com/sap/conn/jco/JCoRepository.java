/* Stand-in for SAP JCo's function repository of a destination. */
package com.sap.conn.jco;

public interface JCoRepository {

    /** Null when the system has no such function. */
    JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

    JCoFunction getFunction(String functionName) throws JCoException;
}
