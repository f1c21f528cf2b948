/*
 * Builds transformers from stored configurations, caches one per transform ID, and applies each
 * one by reflection. The base constructor loads the class name, method name and default arguments,
 * and the overridden setter turns the argument strings into table columns. transform then puts
 * those columns into the caller's map and calls the configured method, falling back to the input
 * value.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

public class RowDataTransformer extends TransformerDataCollector implements DataConverter<Column, Object> {

	private final static Logger LOGGER = Logger.getLogger(RowDataTransformer.class.getName());
	private final static Cache<Long, DataConverter<Column, Object>> CACHE = new Cache<Long, DataConverter<Column, Object>>();

	/**
	 * A missing entry creates one database-backed instance, which then serves every later call for
	 * that ID.
	 */
	public static DataConverter<Column, Object> getTransformer(final Long transformerID) throws BaseStatusCode {
		DataConverter<Column, Object> transformer = CACHE.get(transformerID);
		if(transformer == null) {
			transformer = new RowDataTransformer(transformerID);
			CACHE.put(transformerID, transformer);
		}
		return transformer;
	}
	private RowDataTransformer(final Long transformId) throws BaseStatusCode{
		super(transformId);

	}
	
	@Override
	public Object transform(final Object value, Map<Column, Object> data, Map<Object, Object> additionalArgs) {
		if (transFormerDefaultArguments != null) {
			// The caller's map is changed in place so that the target can read the columns under
			// DEFAULT_ARGS.
			additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
		}
		Class<?> dynamicClass = null;
		Method dynamicMethod = null;
		if ((super.getClassName() != null) && (super.getMethodName() != null)) {
			try {
				dynamicClass = Class.forName(super.getClassName());
				dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), new Class[] { Object.class, Map.class, Map.class });

				return dynamicMethod.invoke(dynamicClass.newInstance(), new Object[] { value, data, additionalArgs });
			} 
			catch (Exception exp) {
				LOGGER.fine("Exception in transformer : " + exp.getMessage());
				return value;
			}
		} 
		else {
			return value;
		}
	}

	@Override
	protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
		this.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
	}

	/**
	 * Each entry must be TABLE.COLUMN with exactly one dot: "Resources.STATUS" gives a column,
	 * while "STATUS" or "a.b.c" is dropped, which shifts the positions that handlers index.
	 */
	private static Column[] getColumns(final String[] strings) {
		ArrayList<Column> columns = new ArrayList<Column>();
		Column column=null;
		String[] parts=null;
		for(String s : strings) {
			parts = s.split("\\.",-1);
			if(parts.length == 2) {
				column = Column.getColumn(parts[0], parts[1]);
				columns.add(column);
			}
		}
		return columns.toArray(new Column[0]);
	}
}
