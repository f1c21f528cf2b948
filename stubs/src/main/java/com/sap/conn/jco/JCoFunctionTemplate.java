/* Stand-in for SAP JCo's function template. */
package com.sap.conn.jco;

public interface JCoFunctionTemplate {

    JCoFunction getFunction();
}
