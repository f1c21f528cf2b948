/* Stand-in for SAP JCo's structure parameter. */
package com.sap.conn.jco;

public interface JCoStructure {

    void setValue(String name, Object value);

    String getString(String name);
}
