/*
 * Groups the names used for CASB sources: a lookup for the CASB source type identifier, and a set
 * of string keys for source settings such as proxy, MITM, authentication, TLS versions,
 * certificate trust and CA details. The lookup goes through CasbQueryUtil on each call. The keys
 * are compile-time constants, so code that reads and writes the same map or form field must use
 * the same constant.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.casb.utils.CasbQueryUtil;

public class CasbSourceConstants {

    public static class SourceType {
        /**
         * Passes the DspSourceTypes table name, together with a key built from that table, a
         * column and the value 3, to CasbQueryUtil.getUVHValues and returns its Long as is; this
         * class caches nothing.
         */
        public static Long getCasbSource() {
            return CasbQueryUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:3");
        }

    }

    /**
     * Almost every key equals its own constant name, so the stored string reads the same as the
     * Java identifier; the exceptions are noted below.
     */
    public static class CASBSourceUIConstants {

        public static final String IS_DOMAIN_AUTH_REQ = "IS_DOMAIN_AUTH_REQ";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String DOMAIN_ID = "DOMAIN_ID";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String SOURCE_NAME = "SOURCE_NAME";
        public static final String ALIAS = "ALIAS";
        public static final String PROXY_PORT = "PROXY_PORT";
        public static final String HOST_OS = "HOST_OS";
        public static final String MITM = "MITM";
        public static final String PROXY_TYPE = "PROXY_TYPE";
        public static final String PROXY_VALUE = "PROXY_VALUE";
        public static final String AUTH_TYPE = "AUTH_TYPE";
        public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
        public static final String USER_NAME = "USER_NAME";
        public static final String PASSWORD = "PASSWORD";
        public static final String STATUS = "STATUS";
        public static final String ERROR = "ERROR";
        public static final String OBJECT_GUID = "OBJECT_GUID";
        public static final String IS_DEFAULT_CASB_SOURCE = "IS_DEFAULT_CASB_SOURCE";
        public static final String OTHER_INFO = "OTHER_INFO";
        /**
         * CERT_PATH holds CA_CERT_NAME, the same string as the CA_CERT_NAME constant further down,
         * so both address the same entry in any map keyed by them.
         */
        public static final String CERT_PATH = "CA_CERT_NAME";
        public static final String CERT_EXPIRY_DATE_MONTHCOUNT = "CERT_EXPIRY_DATE_MONTHCOUNT";
        public static final String CERT_SIGNATURE_ALGO = "CERT_SIGNATURE_ALGO";
        public static final String CERT_KEYSIZE = "CERT_KEYSIZE";
        public static final String CERT_EXPIRY_DATE_MONTH = "CERT_EXPIRY_DATE_MONTH";
        public static final String CERT_EXPIRY_DATE_YEAR = "CERT_EXPIRY_DATE_YEAR";

        public static final String CA_EXPIRY_DATE_MONTH = "CA_EXPIRY_DATE_MONTH";
        public static final String CA_EXPIRY_DATE_YEAR = "CA_EXPIRY_DATE_YEAR";
        public static final String CA_EXPIRY_DATE_MONTHCOUNT = "CA_EXPIRY_DATE_MONTHCOUNT";
        /**
         * The value here is caID in mixed case, unlike the upper-case pattern of the other keys,
         * so it must be matched exactly as written.
         */
        public static final String CA_ID = "caID";
        public static final String CA_NAME = "CA_NAME";
        public static final String CA_KEYSIZE = "CA_KEYSIZE";
        public static final String CA_CERT_NAME = "CA_CERT_NAME";
        public static final String CA_LIST = "CA_LIST";
        public static final String TRUST_CA = "TRUST_CA";
        public static final String TRUST_CERT_EXPIRY = "TRUST_CERT_EXPIRY";
        public static final String TRUST_HOSTNAME = "TRUST_HOSTNAME";
        /**
         * These TLS and trust keys carry the same strings as the like-named constants in
         * CasbSyncConstants, so a value stored under one can be read with the other.
         */
        public static final String TLSV1_0 = "TLSV1_0";
        public static final String TLSV1_1 = "TLSV1_1";
        public static final String TLSV1_2 = "TLSV1_2";
        public static final String TLSV1_3 = "TLSV1_3";
        public static final String IS_MITM_ENABLED_OR_MIXED = "IS_MITM_ENABLED_OR_MIXED";

        public static final String CERT_EXPIRY = "CERT_EXPIRY";

        public static final String TRUST_HOSTNAME_OBJ = "TRUST_HOSTNAME_OBJ";
        public static final String TRUST_CERT_EXPIRY_OBJ = "TRUST_CERT_EXPIRY_OBJ";
        public static final String TRUST_CA_OBJ = "TRUST_CA_OBJ";
        public static final String CA_CERT_OBJ = "CA_CERT_OBJ";
        public static final String PROXY_TYPE_OBJ = "PROXY_TYPE_OBJ";
        public static final String MITM_TYPE_OBJ = "MITM_TYPE_OBJ";
        public static final String OBJECT_NAME = "OBJECT_NAME";
    }
}
