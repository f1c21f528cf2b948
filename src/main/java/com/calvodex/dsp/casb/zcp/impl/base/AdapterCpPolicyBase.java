/*
 * Abstract policy source that builds a JSON object and lists file upload policy names as a set.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class AdapterCpPolicyBase {

    public abstract JSONObject createXml();

    public abstract HashSet<String> getFileUploadPoliciesList() throws Exception;
}
