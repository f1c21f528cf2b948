/*
 * Declares the services a common-space backend supplies to the action framework: shared
 * persistence and its space name, thread pool choice and availability, per-account application
 * templates and a queue stop signal.
 */
package com.calvodex.wsmfw.apf.acf.interfaces;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

public interface APFACFInterface {

    String getCommonSpaceName();

    Persistence getCommonDBPersistence();

    String getThreadPoolName(String executionType);

    boolean isThreadAvailable();

    JSONObject getApplicationsTemplates(Long accountId, String clientScopeName);

    boolean stopQueue(boolean isReset);

}
