/*
 * Loads one transform configuration row by ID and keeps its class name, method name and default
 * arguments for a subclass to use. The constructor fills them through the protected setters, so a
 * subclass override of the default-argument setter runs during construction.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

public class TransformerDataCollector {

	private String className=null;
	private String methodName=null;
	protected Object[] transFormerDefaultArguments = null;
	
	protected TransformerDataCollector(final Long transformId) throws BaseStatusCode{
		try{
			Criteria conditions = new Criteria(Column.getColumn("ElaTransformConfigurations", "TRANSFORM_ID"),
					transformId, 0);
			DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("ElaTransformConfigurations", conditions);
			// Only the first matching row is read. With no row, the class and method names stay
			// null, which RowDataTransformer.transform treats as no conversion.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ElaTransformConfigurations");
				this.setClassName(row.get("CLASS").toString());
				this.setMethodName(row.get("METHOD").toString());
				if (row.get("DEFAULT_ARGS") != null) {
					// DEFAULT_ARGS is split on commas with no trimming, so in "T.A, T.B" the
					// second entry keeps its leading space.
					this.setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(","));
				}
			}
		}
		catch(DataAccessException e){
			// A database access failure surfaces as a BaseStatusCode instead of the persistence
			// exception.
			throw BaseStatusCode.getBaseStatusCode(7430);
		}
	}
	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	protected void setClassName(final String className) {
		this.className = className;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName
	 *            the methodName to set
	 */
	protected void setMethodName(final String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the transFormerDefaultArguments
	 */
	public Object[] getTransFormerDefaultArguments() {
		return transFormerDefaultArguments;
	}

	/**
	 * @param transFormerDefaultArguments
	 *            the transFormerDefaultArguments to set
	 */
	protected void setTransFormerDefaultArguments(final String[] transFormerDefaultArguments) {
		this.transFormerDefaultArguments = transFormerDefaultArguments;
	}

	public Object[] getArguments() {
		// An empty array is reported as null, the same as having no default arguments.
		if ((transFormerDefaultArguments != null) && (transFormerDefaultArguments.length > 0)) {
			return transFormerDefaultArguments;
		}
		return null;
	}
}
