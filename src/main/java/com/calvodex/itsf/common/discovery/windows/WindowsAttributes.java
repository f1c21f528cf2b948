package com.calvodex.itsf.common.discovery.windows;

import java.util.Map;

/**
 * One column of a discovery table: the directory attribute it is read from, and the method that
 * transforms the value or supplies it when the column has no attribute (for example DOMAIN_ID).
 * The method is called as {@code method(Object value, Map<String, Object> arguments,
 * Map<Object, Object> objectProperties)}.
 */
public class WindowsAttributes {

	private final String attributeName;
	private final String columnName;
	private final String transformClass;
	private final String transformMethod;
	private final Map<String, Object> arguments;

	/**
	 * @param attributeName   directory attribute, or null for a value supplied by the method
	 * @param columnName      column the value is stored in
	 * @param transformClass  class of the transform method, or null to store the value as read
	 * @param transformMethod name of the transform method
	 * @param arguments       handed to the transform method
	 */
	public WindowsAttributes(String attributeName, String columnName, String transformClass, String transformMethod, Map<String, Object> arguments) {
		this.attributeName = attributeName;
		this.columnName = columnName;
		this.transformClass = transformClass;
		this.transformMethod = transformMethod;
		this.arguments = arguments;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTransformClass() {
		return transformClass;
	}

	public String getTransformMethod() {
		return transformMethod;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return columnName + "<-" + attributeName;
	}
}
