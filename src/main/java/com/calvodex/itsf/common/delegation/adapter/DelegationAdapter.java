/*
 * Declares the product-specific hooks the delegation code relies on: installation criteria, the
 * fixed administrator, operator and guest role IDs, a test for non-default roles, translated text,
 * and the JSON lists of tabs and routes a role may open. getDefaultViewID picks a view from the
 * client request.
 */
package com.calvodex.itsf.common.delegation.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;

import org.json.JSONArray;

public interface DelegationAdapter {
    public Criteria getInstallationCriteria();

    public String getActionVsUITableName();

    public long getAdministratorRoleId();

    public long getOperatorRoleId();

    public long getGuestRoleId();

    public boolean isNonDefaultRole(Long roleid);

    public String getTranslatedText(String key, Locale locale);

    public JSONArray getAllowedTabs(Long roleID) throws DataAccessException,BaseStatusCode;

    public JSONArray getAllowedEmberPaths(Long roleID) throws DataAccessException;

	public Long getDefaultViewID(ClientRequestHandler reqhandler);
}
