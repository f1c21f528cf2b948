/*
 * Builds and runs persistence queries through PersistenceHandler. Both update overloads end in one
 * UpdateQuery that sets every given column on the rows that match. The attribute loader reads a
 * category's mappings, attribute details and category rows in one joined select. It turns each
 * mapping into a WindowsAttributes, sorts them by their stored order and hands the sorted list to
 * the discovery parameters.
 */
package com.calvodex.itsf.common.database.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Common database requests: column updates by criteria, and loading the attribute layout of a
 * discovery category.
 */
public class DataBaseReqestProcessor {

	private static final Logger LOGGER = Logger.getLogger(DataBaseReqestProcessor.class.getName());

	private DataBaseReqestProcessor() {
	}

	/**
	 * Sets one column of every row that matches the criteria (all rows for null criteria). The
	 * flags are handed to the persistence lookup.
	 */
	public static void executeUpdateQuery(String tableName, String columnName, Object value, Criteria criteria, boolean... flags) throws DataAccessException {
		// The single column is wrapped in a one-entry map so that both overloads build their query
		// in the same place.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(columnName, value);
		executeUpdateQuery(tableName, values, criteria, flags);
	}

	/**
	 * Sets the given columns of every row that matches the criteria (all rows for null criteria).
	 * A null value clears its column.
	 */
	public static void executeUpdateQuery(String tableName, Map<String, Object> values, Criteria criteria, boolean... flags) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
		}
		if (criteria != null) {
			updateQuery.setCriteria(criteria);
		}
		// When no flags are passed, flags is an empty array rather than null, so the lookup always
		// receives an array.
		PersistenceHandler.getPersistence(flags).update(updateQuery);
	}

	/**
	 * Loads the attributes of the category (ELAWindowsDiscoveryCategories.CATEGORY_NAME) in
	 * ATTRIBUTE_ORDER into the parameters. Each attribute's transform gets the domain or
	 * workgroup details under "discoverydomaindetails".
	 */
	public static void initializeWindowsAttributes(String categoryName, JSONObject details, DiscoveryParameters parameters) throws DataAccessException {
		// The inner joins keep only mapping rows whose category and attribute detail both exist,
		// and the criteria narrows them to the one category name.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ELAWindowsAttributeMapping"));
		query.addJoin(new Join("ELAWindowsAttributeMapping", "ELAWindowsDiscoveryCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ELAWindowsAttributeMapping", "ELAWindowsAttributeDetails", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ELAWindowsAttributeMapping", "*"));
		query.addSelectColumn(Column.getColumn("ELAWindowsAttributeDetails", "*"));
		query.addSelectColumn(Column.getColumn("ELAWindowsDiscoveryCategories", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ELAWindowsDiscoveryCategories", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));
		// All matching mapping, detail and category rows arrive in this one DataObject, and each
		// detail row is taken from it below.
		DataObject dataObject = PersistenceHandler.getPersistence().get(query);

		// The same arguments map instance is passed to every attribute built in the loop.
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("discoverydomaindetails", details);
		// The comparator cannot read ATTRIBUTE_ORDER from the attribute itself, so this map links
		// each attribute object to its order value.
		final Map<WindowsAttributes, Integer> order = new HashMap<WindowsAttributes, Integer>();
		List<WindowsAttributes> attributes = new ArrayList<WindowsAttributes>();
		Iterator<?> mappings = dataObject.getRows("ELAWindowsAttributeMapping");
		while (mappings.hasNext()) {
			Row mapping = (Row) mappings.next();
			// The inner join on ATTRIBUTE_ID ensures that a detail row with this ID is present in
			// the result.
			Row detail = dataObject.getRow("ELAWindowsAttributeDetails", new Criteria(Column.getColumn("ELAWindowsAttributeDetails", "ATTRIBUTE_ID"), mapping.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
			WindowsAttributes attribute = new WindowsAttributes((String) detail.get("ATTRIBUTE_NAME"), (String) detail.get("COLUMN_NAME"),
					(String) detail.get("TRANSFORM_CLASS"), (String) detail.get("TRANSFORM_METHOD"), arguments);
			Object attributeOrder = mapping.get("ATTRIBUTE_ORDER");
			// A missing order becomes Integer.MAX_VALUE, so attributes without an order sort after
			// the ordered ones: orders 2, null, 1 come out as 1, 2, null. Collections.sort is
			// stable, so equal orders keep their row order.
			order.put(attribute, attributeOrder == null ? Integer.MAX_VALUE : ((Number) attributeOrder).intValue());
			attributes.add(attribute);
		}
		Collections.sort(attributes, new Comparator<WindowsAttributes>() {
			@Override
			public int compare(WindowsAttributes first, WindowsAttributes second) {
				// Integer.compare avoids the overflow that subtracting would hit with MAX_VALUE,
				// for example MAX_VALUE minus -1.
				return Integer.compare(order.get(first), order.get(second));
			}
		});
		LOGGER.log(Level.FINE, "Attributes of {0} : {1}", new Object[]{categoryName, attributes}); //No I18N
		// The parameters receive a new list, not the local one that was sorted here.
		parameters.setAttributeDetails(new ArrayList<WindowsAttributes>(attributes));
	}
}
