/*
 * Holds the owning action ID and one field name, shared by selectors linked to the same field.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

public class HighThroughPutFieldController implements FieldController {
	private final Long owner;
	private String fields = null;

	public HighThroughPutFieldController(Long owner) {
		super();
		this.owner = owner;
	}

	@Override
	public Long getOwner() {
		return owner;
	}

	@Override
	public String getField() {
		return fields;
	}

	@Override
	public void addField(String field) {
		// Overwrites the previous value, so getField returns only the latest key.
		this.fields = field;
	}

	@Override
	public String toString() {
		return "{ OWNER: " + owner + ", FIELD: " + fields + " }";
	}
}
