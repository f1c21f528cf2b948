package com.calvodex.itsf.common.cache;

import com.calvodex.itsf.common.util.ITSFCommonUtil;

/**
 * Server-wide settings shared by the common modules.
 */
public class ITSFServerDetailsBean {

    private static ITSFServerDetailsBean instance = null;

    private static final String ENCODING = "UTF-8"; //No I18N

    private ITSFServerDetailsBean() {
    }

    public static synchronized ITSFServerDetailsBean getInstance() {
        if (instance == null) {
            instance = new ITSFServerDetailsBean();
        }
        return instance;
    }

    /**
     * Name of the database the product runs on (MYSQL, POSTGRES or MSSQL), as configured.
     */
    public String getCurrentDataBase() {
        return ITSFCommonUtil.getCurrentDataBaseName();
    }

    public String getURLEncoding() {
        return ENCODING;
    }

    public String getResponseEncoding() {
        return ENCODING;
    }

    /**
     * Line separator written between the rows of bulk upload files.
     */
    public static String getLineSeparator() {
        return System.lineSeparator();
    }
}
