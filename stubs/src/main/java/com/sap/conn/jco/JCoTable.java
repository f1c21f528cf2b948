/* Stand-in for SAP JCo's table parameter; values are set and read on the current row. */
package com.sap.conn.jco;

public interface JCoTable extends JCoStructure {

    void appendRow();

    int getNumRows();
}
