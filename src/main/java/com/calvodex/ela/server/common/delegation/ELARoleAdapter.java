/*
 * Customises the on-prem role adapter's queries and role rules. Both finalize methods join
 * ADSActions through the installation mapping to the OS, license and server type tables and apply
 * the installation criteria inherited by DelegationUtil. The action query also filters by priority
 * and by visible and hidden action IDs, which are read from ITSSettingsAdditionalData on every
 * call. The role checks stop the administrator and guest roles from being copied and allow editing
 * and deleting only for non-default roles.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremRoleAdapterImpl;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ELARoleAdapter extends OnPremRoleAdapterImpl {

	private static final Logger LOGGER = Logger.getLogger(ELARoleAdapter.class.getName());

	/**
	 * Unlike finalizeUserDelegationSelectQuery, this replaces any criteria already set on the
	 * query instead of ANDing with them.
	 */
	@Override
	public SelectQuery finalizeActionSelectQuery(SelectQuery selectQuery) {

		// These joins chain ADSActions to the installation mapping, its three mapping tables and
		// their type tables, so the installation criteria can refer to those columns.
		selectQuery.addJoin(new Join("ADSActions","ELAActionInstallationMapping",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsOsTypesMapping",new String[]{"OS_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsLicenseTypesMapping",new String[]{"LICENSE_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsServerTypesMapping",new String[]{"SERVER_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("SettingsOsTypesMapping","ELA_OsTypes",new String[]{"OS_ID"},new String[]{"ID"},2));
		selectQuery.addJoin(new Join("SettingsLicenseTypesMapping","ELA_LicenseTypes",new String[]{"LICENSE_ID"},new String[]{"ID"},2));
		selectQuery.addJoin(new Join("SettingsServerTypesMapping","ELA_ServerTypes",new String[]{"SERVER_ID"},new String[]{"ID"},2));

		Criteria criteria = DelegationUtil.getInstallationCriteria();
		// An action passes this group if its PRIORITY meets operator 9 against the priority list
		// or its ACTION_ID meets operator 8 against the visible IDs; the group is ANDed with the
		// installation criteria.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PRIORITY"), DelegationUtil.VIEW_EXCLUDED_ACTION_PRIORITIES , 9).or(new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), visibleRoleActions(), 8)));
		// A further AND applies operator 9 between ACTION_ID and the hidden IDs.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), hiddenActions(), 9));
		selectQuery.setCriteria(criteria);

		return selectQuery;
	}

	/**
	 * Collects ACTION_ID from rows whose CONF_NAME is IS_VISIBLE_IN_CUSTOM_ROLES and CONF_VALUE is
	 * true. On DataAccessException it logs and returns an empty array, so the visible-ID condition
	 * gets no IDs.
	 */
	private Object[] visibleRoleActions(){
		SelectQuery visibleActionsQuery = new SelectQueryImpl(Table.getTable("ITSSettingsAdditionalData"));
		visibleActionsQuery.addSelectColumn(Column.getColumn("ITSSettingsAdditionalData", "ID"));
		visibleActionsQuery.addSelectColumn(Column.getColumn("ITSSettingsAdditionalData", "ACTION_ID"));
		Criteria visibleActionsCriteria = new Criteria(Column.getColumn("ITSSettingsAdditionalData", "CONF_NAME"), "IS_VISIBLE_IN_CUSTOM_ROLES", 0);
		visibleActionsCriteria = visibleActionsCriteria.and(new Criteria(Column.getColumn("ITSSettingsAdditionalData", "CONF_VALUE"), true, 0));
		visibleActionsQuery.setCriteria(visibleActionsCriteria);
		Object[] visibileActionIDs = new Object[0];
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(visibleActionsQuery);
			visibileActionIDs = DBUtil.getValuesFromDO(dataObject,"ITSSettingsAdditionalData","ACTION_ID");
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO,"Exception in retrieving visibleRoleActions method: ",e);
		}
		return visibileActionIDs;

	}

	/**
	 * Mirrors visibleRoleActions with CONF_VALUE false, and likewise returns an empty array after
	 * logging a DataAccessException.
	 */
	private Object[] hiddenActions(){
		SelectQuery hiddenActionsQuery = new SelectQueryImpl(Table.getTable("ITSSettingsAdditionalData"));
		hiddenActionsQuery.addSelectColumn(Column.getColumn("ITSSettingsAdditionalData", "ID"));
		hiddenActionsQuery.addSelectColumn(Column.getColumn("ITSSettingsAdditionalData", "ACTION_ID"));
		Criteria hiddenActionsCriteria = new Criteria(Column.getColumn("ITSSettingsAdditionalData", "CONF_NAME"), "IS_VISIBLE_IN_CUSTOM_ROLES", 0);
		hiddenActionsCriteria = hiddenActionsCriteria.and(new Criteria(Column.getColumn("ITSSettingsAdditionalData", "CONF_VALUE"), false, 0));
		hiddenActionsQuery.setCriteria(hiddenActionsCriteria);
		Object[] hiddenActionIDs = new Object[0];
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(hiddenActionsQuery);
			hiddenActionIDs = DBUtil.getValuesFromDO(dataObject,"ITSSettingsAdditionalData","ACTION_ID");
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO,"Exception in retrieving hiddenActions method: ",e);
		}
		return hiddenActionIDs;
	}
	@Override
	public boolean canCopyThisRole(Long roleId) {
		// Copying is refused for the administrator and guest role IDs and allowed for any other
		// role.
		return (roleId != RoleInfoUtil.getAdministratorRoleId()) && (roleId != RoleInfoUtil.getGuestRoleId());
	}

	@Override
	public boolean canDeleteThisRole(Long roleId) {
		// Deleting and editing share the same non-default-role rule.
		return RoleInfoUtil.isNonDefaultRole(roleId);
	}

	@Override
	public boolean canEditThisRole(Long roleId) {
		return RoleInfoUtil.isNonDefaultRole(roleId);
	}
	// Restricts delegated actions to those mapped to the current installation
	@Override
	public SelectQuery finalizeUserDelegationSelectQuery(SelectQuery selectQuery) {

		selectQuery.addJoin(new Join("ADSActions","ELAActionInstallationMapping",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsOsTypesMapping",new String[]{"OS_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsLicenseTypesMapping",new String[]{"LICENSE_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("ELAActionInstallationMapping","SettingsServerTypesMapping",new String[]{"SERVER_MAP_ID"},new String[]{"MAP_ID"},2));
		selectQuery.addJoin(new Join("SettingsOsTypesMapping","ELA_OsTypes",new String[]{"OS_ID"},new String[]{"ID"},2));
		selectQuery.addJoin(new Join("SettingsLicenseTypesMapping","ELA_LicenseTypes",new String[]{"LICENSE_ID"},new String[]{"ID"},2));
		selectQuery.addJoin(new Join("SettingsServerTypesMapping","ELA_ServerTypes",new String[]{"SERVER_ID"},new String[]{"ID"},2));
		Criteria installationCriteria = DelegationUtil.getInstallationCriteria();
		// A null criteria means the query had no filter, so the installation criteria is used
		// alone; otherwise both must hold.
		Criteria criteria = selectQuery.getCriteria();
		if(criteria != null) {
			criteria = criteria.and(installationCriteria);
		} else {
			criteria = installationCriteria;
		}
		selectQuery.setCriteria(criteria);
		return selectQuery;

	}
}
