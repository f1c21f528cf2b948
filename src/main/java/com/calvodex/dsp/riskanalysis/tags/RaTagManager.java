/*
 * Holds one lazily created instance of the risk-analysis tag manager and gets tag filter data by
 * delegating to DspTagManager's shared instance.
 */
package com.calvodex.dsp.riskanalysis.tags;

import com.calvodex.dsp.framework.component.tags.DspTagManager;

import java.util.logging.Logger;

import org.json.JSONObject;

public class RaTagManager {
	private static Logger logger = Logger.getLogger(RaTagManager.class.getName());

	private static volatile RaTagManager instance = null;
	
	private RaTagManager(){}

	/**
	 * The volatile field and the second null check inside the lock stop two threads from each
	 * creating an instance.
	 */
	public static RaTagManager getInstance() {
		if(instance == null)	{
			synchronized (RaTagManager.class) {
				if (instance == null) {
					instance = new RaTagManager();    		
				}
			}
		}
		return instance;
	}
	
	public static JSONObject getTagFilterData() {
		return DspTagManager.getInstance().getTagFilterData();
	}
	

}
