/* Stand-in for SAP JCo's parameter list of a function. */
package com.sap.conn.jco;

public interface JCoParameterList {

    void setValue(String name, Object value);

    JCoStructure getStructure(String name);

    JCoTable getTable(String name);
}
