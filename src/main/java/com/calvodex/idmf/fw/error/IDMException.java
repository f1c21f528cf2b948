/*
 * Unchecked exception carrying an IDMErrorCode; getMessage reports the code string rather than any
 * cause's message, and the two JSON helpers turn the code's localized text into JSON API error
 * objects, throwing when the code has no bundle key.
 */
package com.calvodex.idmf.fw.error;

import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;

import org.json.JSONObject;

public class IDMException extends RuntimeException {

	private final IDMErrorCode errorCode;

	public IDMException(IDMErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public IDMException(IDMErrorCode errorCode, Throwable e) {
		super(e);
		this.errorCode = errorCode;
	}

	public IDMErrorCode getErrorCode() {
		return errorCode;
	}

	public JSONObject getBaseErrorObject() throws Exception {
		return JSONAPIUtil.getBaseErrorObject(errorCode.getI18nMsg());
	}

	public JSONObject getErrorObject(String attributeName) throws Exception {
		return JSONAPIUtil.getErrorObject(attributeName, errorCode.getI18nMsg());
	}

	@Override
	public String getMessage() {
		return errorCode.getMessage();
	}
}
