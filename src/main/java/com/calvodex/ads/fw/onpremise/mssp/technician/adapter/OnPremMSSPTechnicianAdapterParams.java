/*
 * Extends the base technician adapter params with three per-request values: an executor service, a
 * response builder and a locale. Each value is set and read through a plain setter and getter.
 * Each stays null until its setter is called, so readers must cope with null.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.adapter;

import com.calvodex.ads.fw.common.mssp.adapter.MSSPTechnicianAdapterParams;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * This class stores the additional important info needed for on-prem MSSP Login and operations
 *
 */
public class OnPremMSSPTechnicianAdapterParams  extends MSSPTechnicianAdapterParams {
	
	private ExecutorService executorService = null;
	private ResponseBuilder responseBuilder = null;
	private Locale locale = null;
	
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	public ExecutorService getExecutorService() {
		return this.executorService;
	}
	
	public void setResponseBuilder(ResponseBuilder responseBuilder) {
		this.responseBuilder = responseBuilder;
	}
	
	public ResponseBuilder getResponseBuilder() {
		return this.responseBuilder;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public Locale getLocale() {
		return this.locale;
	}
	
}
