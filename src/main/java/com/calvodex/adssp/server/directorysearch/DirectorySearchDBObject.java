package com.calvodex.adssp.server.directorysearch;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The directory objects of one class that the search queue writes in one go: their GUIDs and, per
 * table, the rows of their single-valued (tableMap) and multi-valued (multipleMap) attributes.
 * The class decides the base table (ADSM&lt;Class&gt;GeneralDetails) and the table that lists a
 * search's results (ADSM&lt;Class&gt;ReportResult).
 */
public class DirectorySearchDBObject
{
	private final String objectClass;
	private final ArrayList guidList = new ArrayList();
	private final Hashtable tableMap = new Hashtable();
	private final Hashtable multipleMap = new Hashtable();

	public DirectorySearchDBObject(String objectClass)
	{
		this.objectClass = objectClass;
	}

	/** Adds an object: its GUID and the rows (lists of rows by table name) of its attributes. */
	public void add(String guid, Hashtable rowMap, Hashtable relationalRowMap)
	{
		if (!guidList.contains(guid)) {
			guidList.add(guid);
		}
		merge(tableMap, rowMap);
		merge(multipleMap, relationalRowMap);
	}

	private static void merge(Hashtable target, Hashtable rows)
	{
		if (rows == null) {
			return;
		}
		for (Enumeration e = rows.keys(); e.hasMoreElements();) {
			Object table = e.nextElement();
			ArrayList list = (ArrayList) target.get(table);
			if (list == null) {
				list = new ArrayList();
				target.put(table, list);
			}
			list.addAll((ArrayList) rows.get(table));
		}
	}

	public ArrayList getGuidList()
	{
		return guidList;
	}

	public Hashtable getTableMap()
	{
		return tableMap;
	}

	public Hashtable getMultipleMap()
	{
		return multipleMap;
	}

	public String getBaseTable()
	{
		return "ADSM" + getClassName() + "GeneralDetails";
	}

	public String getResultTable()
	{
		return "ADSM" + getClassName() + "ReportResult";
	}

	private String getClassName()
	{
		return objectClass.isEmpty() ? objectClass : Character.toUpperCase(objectClass.charAt(0)) + objectClass.substring(1).toLowerCase();
	}
}
