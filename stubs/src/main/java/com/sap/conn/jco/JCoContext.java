/* Stand-in for SAP JCo's stateful call scope; it holds nothing because no destination can be reached. */
package com.sap.conn.jco;

public class JCoContext {

    public static void begin(JCoDestination destination) {
    }

    public static void end(JCoDestination destination) {
    }
}
