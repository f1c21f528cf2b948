/*
 * Loads dashboard header widget, body widget, client component and SQL handler data through the
 * persistence layer and turns data access failures into status code 7427. Only the SQL handler
 * lookup is cached. Its instances live in a map stored in CacheHandler under
 * SQLTYPE_VS_INSTANCE_CACHE, and on a miss the handler class name is read from
 * DashboardSQLQueryHandler and its static getInstance is invoked by reflection. The header, widget
 * and component methods query the database on every call.
 */
package com.calvodex.itsf.common.dashboard.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.dashboard.data.sql.GetDashboardData;
import com.calvodex.itsf.common.dashboard.utils.DashboardUtils;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardWidgetsCache
{
	private static final Logger LOGGER = Logger.getLogger(DashboardWidgetsCache.class.getName());
	
	public static DataObject getHeaderDetails(Long headerWidgetId) throws BaseStatusCode
	{
		return getHeaderDetailsFromDB(headerWidgetId);
	}
	
	public static DataObject getWidgetDetails(Long widgetId) throws BaseStatusCode
	{
		return getWidgetDetailsFromDB(widgetId);
	}
	
	public static String getClientComponentName(Long componentId) throws BaseStatusCode
	{
		return getComponentNameFromDB(componentId);
	}
	
	public static GetDashboardData getSQLHandlerInstance(int sqlType) throws BaseStatusCode
	{
		// The shared map is read from CacheHandler on every call; when none exists a new one is
		// made, but it is written back only after a miss.
		Map<Integer, GetDashboardData> sqlTypeCache = (Map<Integer, GetDashboardData>) CacheHandler.get("SQLTYPE_VS_INSTANCE_CACHE");
		if(sqlTypeCache == null)
		{
			sqlTypeCache = new ConcurrentHashMap<Integer, GetDashboardData>();
		}
		GetDashboardData sqlDataHandler = sqlTypeCache.get(sqlType);
		if(sqlDataHandler == null)
		{
			sqlDataHandler =  getSQLHandlerInstancefromDB(sqlType);
			// Writing the whole map back is what publishes a freshly created map, so later calls
			// find the loaded handler.
			sqlTypeCache.put(sqlType, sqlDataHandler);
			CacheHandler.put("SQLTYPE_VS_INSTANCE_CACHE", sqlTypeCache);
		}
		return sqlDataHandler;
	}

	// DBQueries.
	private static DataObject getHeaderDetailsFromDB(Long headerWidgetId) throws BaseStatusCode
	{
		try 
		{
			SelectQuery selectQuery = DashboardUtils.getHeaderWidgetsSelectQuery();
			// Filters the prebuilt header widgets query on HEADER_WIDGET_ID against the given id.
			Criteria criteria = new Criteria(Column.getColumn("DashboardHeaderWidgetDetails", "HEADER_WIDGET_ID"), headerWidgetId, 0);
			selectQuery.setCriteria(criteria);
			// The fetched DataObject is returned without an emptiness check, so callers get
			// whatever rows the query produced.
			DataObject headerObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
			return headerObject;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting from db - {0}", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	private static String getComponentNameFromDB(Long componentId) throws BaseStatusCode
	{
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("DashboardComponentClientEmberComponent", "COMPONENT_ID"), componentId, 0);
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("DashboardComponentClientEmberComponent", criteria);
			// A component with no row yields null rather than an error.
			if(dataObject.isEmpty())
			{
				return null;
			}
			// When several rows match, only the first row's name is returned.
			return (String) dataObject.getFirstValue("DashboardComponentClientEmberComponent", "CLIENT_COMPONENT_NAME");
		}
		catch(DataAccessException e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - {0}", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	private static DataObject getWidgetDetailsFromDB(Long widgetId) throws BaseStatusCode
	{
		try 
		{
			SelectQuery selectQuery = DashboardUtils.getBodyWidgetsSelectQuery();
			Criteria criteria = new Criteria(Column.getColumn("DashboardBodyWidgets", "WIDGET_ID"), widgetId, 0);
			selectQuery.setCriteria(criteria);
			DataObject headerObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
			return headerObject;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting widget details - {0}", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	private static GetDashboardData getSQLHandlerInstancefromDB(int sqlType) throws BaseStatusCode
	{
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("DashboardSQLQueryHandler", "SQL_TYPE"), sqlType, 0);
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("DashboardSQLQueryHandler", criteria);
			String className= (String) dataObject.getFirstValue("DashboardSQLQueryHandler", "HANDLER_CLASS");
			
			// Handler classes must declare a static no-argument getInstance; invoke(null) works
			// only because that method is static.
			return (GetDashboardData) Class.forName(className).getDeclaredMethod("getInstance").invoke(null);
		}
		catch(ClassNotFoundException | NoSuchMethodException e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - {0}", e);
			return null;
		}
		catch(DataAccessException | IllegalAccessException | InvocationTargetException e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - {0}", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
