/*
 * Supplies the import source to parsers: getfileLoc() gives the path of the XML file that
 * XMLCommonDetailsParser opens.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.data;

import java.util.Hashtable;

public interface XMLImportData {
    String getfileLoc();
    String getAppTypeName();
    void getFieldDetails(Hashtable<String, Object> emailRecord);
    void setLogEndsTime(Long logEnd);
    void setLogStartsTime(Long logStart);
}
