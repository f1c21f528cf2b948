package com.calvodex.adssp.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies a domain's directory data into the product's tables: OUs (ADSMOUDetails), users, groups
 * and computers (the domain's own tables), the password policy (ADSMDomainPolicies), the
 * fine-grained password policies (ADSMDomainPSObjects) and the domain object itself
 * (ADSMDomainGeneralDetails). Each fetch replaces what was stored for the domain before.
 */
public class DomainOperations implements DomainConstants
{
	private static final Logger LOGGER = Logger.getLogger(DomainOperations.class.getName());

	private static final String OU_TABLE = "ADSMOUDetails";
	private static final String POLICY_TABLE = "ADSMDomainPolicies";
	private static final String PSO_TABLE = "ADSMDomainPSObjects";
	private static final String GENERAL_TABLE = "ADSMDomainGeneralDetails";

	private static final String USER_FILTER = "(&(objectCategory=person)(objectClass=user))";
	private static final String GROUP_FILTER = "(objectClass=group)";
	private static final String COMPUTER_FILTER = "(objectClass=computer)";
	private static final String OU_FILTER = "(objectClass=organizationalUnit)";
	private static final String PSO_FILTER = "(objectClass=msDS-PasswordSettings)";

	public static int addUsers(String domainName, Long loginId, boolean replace) throws Exception
	{
		return addObjects(domainName, loginId, DomainUtil.getDomainUserTableName(domainName), DomainListener.userColumns, DomainListener.userAttribs, USER_FILTER, replace);
	}

	public static int addGroups(String domainName, Long loginId, boolean replace) throws Exception
	{
		return addObjects(domainName, loginId, DomainUtil.getDomainGroupTableName(domainName), DomainListener.groupColumns, DomainListener.groupAttribs, GROUP_FILTER, replace);
	}

	public static int addComputers(String domainName, Long loginId, boolean replace) throws Exception
	{
		return addObjects(domainName, loginId, DomainUtil.getDomainComputerTableName(domainName), DomainListener.computerColumns, DomainListener.computerAttribs, COMPUTER_FILTER, replace);
	}

	/** Fetches the objects of the filter into the table (emptied first when replace is set); gives their number. */
	private static int addObjects(String domainName, Long loginId, String tableName, String[] columns, String[] attribs, String filter, boolean replace) throws Exception
	{
		ArrayList attributes = new ArrayList();
		for (String attrib : attribs) {
			if (attrib != null && !attributes.contains(attrib)) {
				attributes.add(attrib);
			}
		}
		if (replace) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), null, QueryConstants.NOT_EQUAL));
		}
		DomainListener listener = new DomainListener(domainName, tableName, columns, attribs);
		ADHandler.getObjects(domainName, loginId, DomainHandler.getDefaultNamingContext(domainName), attributes, filter, listener, null);
		int count = listener.flush();
		LOGGER.log(Level.INFO, "{0} objects of {1} stored in {2}", new Object[] {count, domainName, tableName});
		return count;
	}

	/** Fetches the domain's OUs into ADSMOUDetails, in place of those stored; gives their number. */
	public static int addOUs(String domainName, Long loginId, boolean replace) throws Exception
	{
		Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
		ArrayList ous = ADHandler.getObjectsWithOutListener(domainDetails, DomainHandler.getDefaultNamingContext(domainName), new ArrayList(Arrays.asList("objectGUID", "name", "distinguishedName")), OU_FILTER);
		if (replace) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OU_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (Object ou : ous) {
			Properties object = (Properties) ou;
			String dn = first(object, "distinguishedName");
			Row row = new Row(OU_TABLE);
			row.set("OBJECT_GUID", first(object, "objectGUID"));
			row.set("NAME", first(object, "name"));
			row.set("DISTINGUISHED_NAME", dn);
			row.set("CANONICAL_NAME", DomainListener.getCanonicalName(dn));
			row.set("PARENT_OU_DN", dn.substring(dn.indexOf(',') + 1));
			row.set("DOMAIN_NAME", domainName);
			dataObject.addRow(row);
		}
		if (!ous.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
		return ous.size();
	}

	/**
	 * Stores the domain's password policy (the policy attributes of the domain object) and its
	 * fine-grained password policies (from the Password Settings Container), in place of those
	 * stored.
	 */
	public static void addPolicies(String domainName, Long loginId) throws Exception
	{
		String namingContext = DomainHandler.getDefaultNamingContext(domainName);
		Properties domainObject = ADHandler.getObjectProperties(domainName, loginId, namingContext, new ArrayList(Arrays.asList(PWD_POLICY_ATTRIB_LIST)));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(POLICY_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		DataObject policies = CommonUtil.getPersistence().constructDataObject();
		Row policy = new Row(POLICY_TABLE);
		policy.set("DOMAIN_NAME", domainName);
		for (int i = 0; i < PWD_POLICY_ATTRIB_LIST.length; i++) {
			policy.set(PWD_POLICY_COLUMN_NAMES[i], toDomainPolicyValue(PWD_POLICY_ATTRIB_LIST[i], toPolicyValue(first(domainObject, PWD_POLICY_ATTRIB_LIST[i]))));
		}
		policies.addRow(policy);
		CommonUtil.getPersistence().add(policies);
		Properties pwdProps = new Properties();
		for (int i = 0; i < PWD_POLICY_ATTRIB_LIST.length; i++) {
			Object value = policy.get(PWD_POLICY_COLUMN_NAMES[i]);
			if (value != null) {
				pwdProps.setProperty(PWD_POLICY_ATTRIB_LIST[i], String.valueOf(value));
			}
		}
		CustomPolicyUtil.writePwdPolicy(domainName, pwdProps);

		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(PSO_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		List<String> psoAttributes = new ArrayList<String>(Arrays.asList(PSO_ATTRIB_LIST));
		psoAttributes.add("distinguishedName");
		ArrayList psos;
		try {
			psos = ADHandler.getObjectsWithOutListener(DomainHandler.getConfiguredValues(domainName, loginId), "CN=Password Settings Container,CN=System," + namingContext, new ArrayList(psoAttributes), PSO_FILTER);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "No fine-grained password policies read for " + domainName + ": " + e);
			return;
		}
		DataObject psoObjects = CommonUtil.getPersistence().constructDataObject();
		for (Object pso : psos) {
			Row row = new Row(PSO_TABLE);
			row.set("DOMAIN_NAME", domainName);
			row.set("PSO_DIS_NAME", first((Properties) pso, "distinguishedName"));
			for (int i = 0; i < PSO_ATTRIB_LIST.length; i++) {
				row.set(PSO_COLUMN_NAMES[i], toPolicyValue(first((Properties) pso, PSO_ATTRIB_LIST[i])));
			}
			psoObjects.addRow(row);
		}
		if (!psos.isEmpty()) {
			CommonUtil.getPersistence().add(psoObjects);
		}
	}

	/**
	 * The domain policy as its readers take it: minPwdAge and maxPwdAge in days (0 for never),
	 * lockoutDuration and lockOutObservationWindow as positive 100-nanosecond counts.
	 */
	private static Long toDomainPolicyValue(String attribute, Long value)
	{
		if (value == null || !(attribute.endsWith("PwdAge") || attribute.startsWith("lockout") && !attribute.equals("lockoutThreshold") || attribute.equals("lockOutObservationWindow"))) {
			return value;
		}
		long ticks = value == Long.MIN_VALUE ? 0L : Math.abs(value);
		return attribute.endsWith("PwdAge") ? ticks / 864000000000L : ticks;
	}

	/** A policy value as a number: intervals stay negative 100-nanosecond counts, TRUE/FALSE become 1/0. */
	private static Long toPolicyValue(String value)
	{
		if (value == null) {
			return null;
		}
		if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
			return "TRUE".equalsIgnoreCase(value) ? 1L : 0L;
		}
		return Long.valueOf(value.trim());
	}

	/**
	 * Stores the domain object (NAME, DISTINGUISHED_NAME, OBJECT_GUID) in ADSMDomainGeneralDetails
	 * and gives those values with DOMAIN_NAME.
	 */
	public static Properties addDomainGeneralDetails(String domainName) throws Exception
	{
		String namingContext = DomainHandler.getDefaultNamingContext(domainName);
		Properties domainObject = ADHandler.getObjectProperties(domainName, 1L, namingContext, new ArrayList(Arrays.asList("objectGUID", "distinguishedName")));
		Properties details = new Properties();
		details.setProperty("DOMAIN_NAME", domainName);
		details.setProperty("NAME", domainName);
		details.setProperty("DISTINGUISHED_NAME", namingContext);
		details.setProperty("OBJECT_GUID", first(domainObject, "objectGUID"));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GENERAL_TABLE, "NAME"), domainName, QueryConstants.EQUAL, false));
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row(GENERAL_TABLE);
		row.set("NAME", domainName);
		row.set("DISTINGUISHED_NAME", namingContext);
		row.set("OBJECT_GUID", details.getProperty("OBJECT_GUID"));
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return details;
	}

	/** Removes everything fetched for the domain: its rows, its own tables and the values kept for it. */
	public static void deleteDomainDatas(String domainName) throws Exception
	{
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OU_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(POLICY_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(PSO_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GENERAL_TABLE, "NAME"), domainName, QueryConstants.EQUAL, false));
		for (String table : new String[] {DomainUtil.getDomainUserTableName(domainName), DomainUtil.getDomainGroupTableName(domainName), DomainUtil.getDomainComputerTableName(domainName)}) {
			if (DBUtil.isTablePresentInDB(table)) {
				DBUtil.dropTable(table);
			}
		}
		DomainDatas.getInstance().clear(domainName);
	}

	/**
	 * The state of the incremental directory sync of the object type under the naming context
	 * (COOKIE_VALUE). The fetches here always read the whole directory and keep no sync cookie,
	 * so the result is empty and every update is a full one.
	 */
	public static Hashtable getADSyncResults(String objectType, String namingContext)
	{
		return new Hashtable();
	}

	private static String first(Properties object, String attribute)
	{
		Object values = object == null ? null : object.get(attribute);
		if (values instanceof List && !((List) values).isEmpty()) {
			Object value = ((List) values).get(0);
			return value == null ? null : value.toString();
		}
		return null;
	}
}
