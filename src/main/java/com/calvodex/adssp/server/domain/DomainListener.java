/*
 * Each object the directory search hands to addRow becomes one row of the table, with every column
 * taken from the first value of its mapped attribute and reshaped by getColumnValue. Rows gather
 * in a DataObject and are written in batches of BATCH_SIZE. The caller must call flush once the
 * search ends, to write the last partial batch and learn how many rows were stored. A failure on
 * one object is logged and does not stop the search.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the users, groups or computers of a domain from a directory search and writes them to
 * the domain's table of that kind, a batch at a time. The column arrays describe the three tables
 * (name, description, type, length with -1 for none, nullable) and are parallel; the attribute
 * arrays name the directory attribute each column is read from.
 */
public class DomainListener implements NativeListener
{
	private static final Logger LOGGER = Logger.getLogger(DomainListener.class.getName());
	/**
	 * Rows held before one persistence add; fewer than this stay in memory until the next full
	 * batch or flush.
	 */
	private static final int BATCH_SIZE = 500;

	public static final String[] userColumns = {"OBJECT_GUID", "NAME", "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "E_MAIL", "DISTINGUISHED_NAME", "DN_STRING", "OU_NAME", "OBJECT_SID", "PRIMARY_GROUP_ID", "USER_ACCOUNT_CONTROL", "ACCOUNT_EXPIRY_DATE", "DOMAIN_NAME", "CANONICAL_NAME", "SID_STRING", "MOBILE_NUMBER", "MAIL_NICK_NAME"};
	/**
	 * The null at DOMAIN_NAME means that column is not read from the directory. distinguishedName
	 * is read for four columns, and getColumnValue derives each of them differently.
	 */
	public static final String[] userAttribs = {"objectGUID", "name", "sAMAccountName", "displayName", "userPrincipalName", "mail", "distinguishedName", "distinguishedName", "distinguishedName", "objectSid", "primaryGroupID", "userAccountControl", "accountExpires", null, "distinguishedName", "objectSid", "mobile", "mailNickname"};
	public static final String[] userDesc = {"GUID of the user", "Name", "Logon name", "Display name", "User principal name", "Mail address", "Distinguished name", "Distinguished name, lower case", "Canonical name of the OU", "SID", "RID of the primary group", "Account control flags", "Account expiry, Windows file time", "Domain", "Canonical name", "SID", "Mobile number", "Mail alias"};
	public static final String[] userDataType = {"CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "BIGINT", "BIGINT", "BIGINT", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR"};
	/**
	 * -1 marks the BIGINT columns, which take no length.
	 */
	public static final int[] userLen = {100, 255, 255, 255, 255, 255, 1000, 1000, 1000, 100, -1, -1, -1, 255, 1000, 100, 255, 255};
	public static final boolean[] userNullable = {false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};

	public static final String[] groupColumns = {"OBJECT_GUID", "NAME", "DISPLAY_NAME", "DISTINGUISHED_NAME", "DN_STRING", "OU_NAME", "OBJECT_SID", "GROUP_ID", "GROUP_TYPE", "DOMAIN_NAME", "CANONICAL_NAME", "SID_STRING"};
	/**
	 * GROUP_ID, OBJECT_SID and SID_STRING all read objectSid; for GROUP_ID only the part after the
	 * last '-' is kept.
	 */
	public static final String[] groupAttribs = {"objectGUID", "name", "cn", "distinguishedName", "distinguishedName", "distinguishedName", "objectSid", "objectSid", "groupType", null, "distinguishedName", "objectSid"};
	public static final String[] groupDesc = {"GUID of the group", "Name", "Display name", "Distinguished name", "Distinguished name, lower case", "Canonical name of the OU", "SID", "RID of the group", "Group type flags", "Domain", "Canonical name", "SID"};
	public static final String[] groupDataType = {"CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "BIGINT", "BIGINT", "CHAR", "CHAR", "CHAR"};
	public static final int[] groupLen = {100, 255, 255, 1000, 1000, 1000, 100, -1, -1, 255, 1000, 100};
	public static final boolean[] groupNullable = {false, true, true, true, true, true, true, true, true, true, true, true};

	public static final String[] computerColumns = {"OBJECT_GUID", "NAME", "DNS_NAME", "OS", "OS_VERSION", "DISTINGUISHED_NAME", "DN_STRING", "OU_NAME", "OBJECT_SID", "CANONICAL_NAME"};
	public static final String[] computerAttribs = {"objectGUID", "name", "dNSHostName", "operatingSystem", "operatingSystemVersion", "distinguishedName", "distinguishedName", "distinguishedName", "objectSid", "distinguishedName"};
	public static final String[] computerDesc = {"GUID of the computer", "Name", "DNS host name", "Operating system", "Operating system version", "Distinguished name", "Distinguished name, lower case", "Canonical name of the OU", "SID", "Canonical name"};
	public static final String[] computerDataType = {"CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR", "CHAR"};
	public static final int[] computerLen = {100, 255, 255, 255, 100, 1000, 1000, 1000, 100, 1000};
	public static final boolean[] computerNullable = {false, true, true, true, true, true, true, true, true, true};

	private final String domainName;
	private final String tableName;
	private final String[] columns;
	private final String[] attribs;
	/**
	 * Rows not yet written; replaced by a fresh DataObject after each write, so no row is added
	 * twice.
	 */
	private DataObject batch;
	private int batchCount = 0;
	/**
	 * Counts only rows that had a GUID; objects that were skipped or failed are not included.
	 */
	private int count = 0;

	public DomainListener(String domainName, String tableName, String[] columns, String[] attribs) throws Exception
	{
		this.domainName = domainName;
		this.tableName = tableName;
		this.columns = columns;
		this.attribs = attribs;
		this.batch = CommonUtil.getPersistence().constructDataObject();
	}

	@Override
	public void addRow(Properties object)
	{
		try {
			Row row = new Row(tableName);
			for (int i = 0; i < columns.length; i++) {
				// A null attribute name leaves the column null, unless the DOMAIN_NAME step below
				// sets it.
				row.set(columns[i], getColumnValue(columns[i], attribs[i] == null ? null : first(object, attribs[i])));
			}
			// User and group tables have DOMAIN_NAME; the computer table does not, so this step is
			// skipped for it.
			if (Arrays.asList(columns).contains("DOMAIN_NAME")) {
				row.set("DOMAIN_NAME", domainName);
			}
			// OBJECT_GUID is the one non-nullable column, so an object without it is dropped and
			// not counted.
			if (row.get("OBJECT_GUID") == null) {
				return;
			}
			batch.addRow(row);
			count++;
			// The pre-increment makes the 500th row trigger the write, which resets batchCount to
			// 0.
			if (++batchCount >= BATCH_SIZE) {
				flush();
			}
		} catch (Exception e) {
			// For example, a non-numeric value for a Long column lands here; only that object is
			// lost.
			LOGGER.log(Level.WARNING, "Object of " + domainName + " not stored in " + tableName, e);
		}
	}

	/** Writes the rows not yet written; gives the number of objects received. */
	public int flush() throws Exception
	{
		// With nothing pending no write happens, so a second call only gives the same count again.
		if (batchCount > 0) {
			CommonUtil.getPersistence().add(batch);
			batch = CommonUtil.getPersistence().constructDataObject();
			batchCount = 0;
		}
		return count;
	}

	/** The column's value from the attribute's value: DN_STRING lower case, CANONICAL_NAME the canonical name, OU_NAME the parent's, GROUP_ID the RID, numbers as Long. */
	static Object getColumnValue(String column, String value)
	{
		if (value == null) {
			return null;
		}
		if ("DN_STRING".equals(column)) {
			return value.toLowerCase();
		}
		if ("CANONICAL_NAME".equals(column)) {
			return getCanonicalName(value);
		}
		if ("OU_NAME".equals(column)) {
			// The first RDN, the object's own, is cut off first: CN=Ann,OU=Sales,DC=x,DC=com gives
			// x.com/Sales. A value without a comma is used whole, since indexOf gives -1 and the
			// cut starts at 0.
			return getCanonicalName(value.substring(value.indexOf(',') + 1));
		}
		if ("GROUP_ID".equals(column)) {
			// S-1-5-21-…-1105 gives 1105; text that is not a number throws NumberFormatException,
			// which addRow catches.
			return Long.valueOf(value.substring(value.lastIndexOf('-') + 1));
		}
		if ("PRIMARY_GROUP_ID".equals(column) || "USER_ACCOUNT_CONTROL".equals(column) || "ACCOUNT_EXPIRY_DATE".equals(column) || "GROUP_TYPE".equals(column)) {
			return Long.valueOf(value.trim());
		}
		return value;
	}

	/** The canonical name of a distinguished name: OU=b,OU=a,DC=x,DC=com gives x.com/a/b. */
	static String getCanonicalName(String distinguishedName)
	{
		StringBuilder domain = new StringBuilder();
		StringBuilder path = new StringBuilder();
		// Commas escaped with a backslash belong to a name, so they do not split the RDN.
		for (String rdn : distinguishedName.split("(?<!\\\\),")) {
			// The limit of 2 keeps any further '=' inside the value.
			String[] typeValue = rdn.trim().split("=", 2);
			if (typeValue.length < 2) {
				continue;
			}
			if ("DC".equalsIgnoreCase(typeValue[0])) {
				// DC parts are joined with dots in the order they appear. Every other RDN is put
				// in front, so the path runs from the root outwards. CN=Smith\,
				// Ann,OU=Staff,DC=corp,DC=local gives corp.local/Staff/Smith, Ann.
				domain.append(domain.length() > 0 ? "." : "").append(typeValue[1]);
			} else {
				path.insert(0, "/" + typeValue[1].replace("\\,", ","));
			}
		}
		// A DN with no DC parts gives only the path, which starts with "/".
		return domain.toString() + path;
	}

	private static String first(Properties object, String attribute)
	{
		Object values = object.get(attribute);
		// Multi-valued attributes give their first value and a String is used as it is; any other
		// type, or an empty list, gives null.
		if (values instanceof List && !((List) values).isEmpty()) {
			Object value = ((List) values).get(0);
			return value == null ? null : value.toString();
		}
		return values instanceof String ? (String) values : null;
	}
}
