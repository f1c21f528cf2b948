/* Stand-in for SAP JCo's remote function call. */
package com.sap.conn.jco;

public interface JCoFunction {

    JCoParameterList getImportParameterList();

    JCoParameterList getExportParameterList();

    JCoParameterList getTableParameterList();

    void execute(JCoDestination destination) throws JCoException;
}
