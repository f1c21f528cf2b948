package com.calvodex.dsp.framework.component.graph;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps each XCOLUMN value to its DspGraphColumnValueConverter row, which holds the CLASS_NAME and
 * METHOD_NAME used to build display values.
 */
public class GraphColumnTransformManager {

	private static volatile GraphColumnTransformManager instance = null;
	
	private static HashMap<String, HashMap<String, Object>> columnTransformerMap = null;
	
	@SuppressWarnings("unchecked")
	public static GraphColumnTransformManager getInstance() throws Exception 
	{
		// If the constructor throws, instance stays null and the next call retries the table load.
		if (instance == null) 
		{
			synchronized (GraphColumnTransformManager.class) 
			{
				if (instance == null) 
				{
					instance = new GraphColumnTransformManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * GraphColumnTransformManager is instantiated with a private constructor so that other classes cannot instantiate 
	 * and can use GraphColumnTransformManager with its public method.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private GraphColumnTransformManager() throws Exception
	{
		initialize();
	}
	/**
	 * Loads the DSPGRAPHCOLUMNVALUECONVERTER table into the column transformer map.
	 * @throws DataAccessException 
	 */
	@SuppressWarnings("unchecked")
	private void initialize() throws DataAccessException 
	{
		// The map is static but is assigned only here. The lock in getInstance lets this run at
		// most once per successful creation.
		columnTransformerMap = new HashMap<String, HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> columnList = DBUtils.getTableValues("DspGraphColumnValueConverter", (Criteria)null);
		if(columnList!=null) 
		{
			for (int index = 0; index < columnList.size(); index++) 
			{	
				HashMap<String,Object> columnMap = columnList.get(index); 
				// If two rows share an XCOLUMN, the row read later wins.
				columnTransformerMap.put((String)columnMap.get("XCOLUMN"),  columnMap);//mapping x column name with required details 
			}
		}
	}
	
	/**
	 * Returns the display value of the given x column value, converted through the configured
	 * transformer class and method if one is mapped for the column.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getColumnDisplayValue(String xcolumn, Object value) throws Exception
	{
		// value must not be null. Columns with no mapping return value.toString() unchanged.
		String displayvalue = value.toString();
		if(columnTransformerMap.containsKey(xcolumn)) 
		{
			HashMap<String, Object> columnMap = columnTransformerMap.get(xcolumn);
			String className = (String)columnMap.get("CLASS_NAME");
			String methodName = (String)columnMap.get("METHOD_NAME");
			// The class is loaded and a new instance is created on every call. The transformer
			// needs a public no-argument constructor and a public method named METHOD_NAME that
			// takes one Object and returns a non-null result.
			Class cl = Class.forName(className);
			Object newInstance = cl.newInstance();
			Class[] argTypes = new Class[] {};
			argTypes = new Class[] {Object.class};
			Method graphColumnTranformer = cl.getMethod(methodName, argTypes);
			displayvalue = graphColumnTranformer.invoke(newInstance, value).toString();
		}
		return displayvalue;
	}
}
