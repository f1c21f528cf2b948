/*
 * Names under which ObjectFactory supplies the client and technician adapter implementations.
 */
package com.calvodex.ads.fw.common.mssp.constants;

public class MSSPConstants {
    public static final String CLIENT_ADAPTER_NAME ="MSSP_CLIENT_ADAPTER";
    public static final String TECHNICIAN_ADAPTER_NAME ="MSSP_TECHNICIAN_ADAPTER";
}
