/*
 * Holds a server id, a category id and a user id as untyped Object values, settable through the
 * full constructor or the individual setters.
 */
package com.calvodex.dsp.schedule.objects.params;

/**
 * Nothing here checks or converts the values, so callers must agree on the runtime type stored in
 * each field.
 */
public class CategoryObjectParams {
	private Object server_id;
	private Object category_id;
	private Object user_id;

	public Object getServer_id() {
		return server_id;
	}

	public Object getCategory_id() {
		return category_id;
	}

	public Object getUser_id() {
		return user_id;
	}

	public void setServer_id(Object server_id) {
		this.server_id = server_id;
	}

	public void setCategory_id(Object category_id) {
		this.category_id = category_id;
	}

	public void setUser_id(Object user_id) {
		this.user_id = user_id;
	}

	public CategoryObjectParams(Object server_id, Object category_id, Object user_id) {
		this.server_id = server_id;
		this.category_id = category_id;
		this.user_id = user_id;
	}
	
	public CategoryObjectParams()
	{
		
	}
}
