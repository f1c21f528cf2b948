/*
 * Two suggestion lookups for a search key, environment and default domains, each returning a
 * String.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

public interface AdapterCpAppManagerUtilBase {

    String suggestEnvDomains(String searchKey) throws Exception;

    String suggestDefaultDomains(String searchKey) throws Exception;

}
