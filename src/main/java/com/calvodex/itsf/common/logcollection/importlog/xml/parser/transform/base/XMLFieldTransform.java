package com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.base;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * interface implemented by field transformer for file system xml parser
 */
public interface XMLFieldTransform {

    /**
     * Transform xml fields
     *
     * @param fieldDetails
     * @param logData
     * @throws BaseStatusCode
     */
    void transform(JSONObject fieldDetails, Hashtable<String, Object> logData) throws BaseStatusCode;

}
