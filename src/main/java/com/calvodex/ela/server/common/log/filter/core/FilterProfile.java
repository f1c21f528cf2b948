/*
 * Holds one filter: a class compiled from its criteria, the device ids the filter applies to, a
 * filter type and an enabled flag. The class is generated in the constructor, and each call to
 * invokeCriteriaCheckMethod looks up the class's doFilter(Map) method and runs it on one log.
 */
package com.calvodex.ela.server.common.log.filter.core;

import com.calvodex.ads.fw.common.util.ClassGenerator;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * a class representing Filter profile
 *
 */
public class FilterProfile
{
	private static final Logger LOGGER = Logger.getLogger(FilterProfile.class.getName());

	private Class<?> classInstance = null;

	private String className = null;
	private HashSet<Long> devices = new HashSet<>();
	private String filterType = null;
	private boolean status = false;

	public FilterProfile(Long dbFilterID,JSONObject criteria,HashSet<Long> devices,String filterType,boolean status){
		// The class name comes from the database id; for example, id 42 gives FilterProfile42.
		this("FilterProfile"+dbFilterID,criteria,devices,filterType,status);
	}

	public FilterProfile(String className,JSONObject criteria,HashSet<Long> devices,String filterType,boolean status)
	{
		this.className=className;
		this.classInstance = ClassGenerator.getInstance().generateClass(new FilterClassTemplate(className, true,criteria));
		LOGGER.log(Level.INFO,"Generated class instance for : "+className);
		
		this.devices=devices;
		this.filterType=filterType;
		this.status=status;
	}
	
	public Method getCriteriaCheckMethod() throws NoSuchMethodException, SecurityException{
		return this.classInstance.getDeclaredMethod("doFilter",Map.class);
	}
	
	public boolean invokeCriteriaCheckMethod(Map<?, ?> log) throws Exception{
		Method method = getCriteriaCheckMethod();
		// doFilter is generated as static, so Method.invoke ignores the instance passed to it, yet
		// a new instance is still created on every call. The Boolean cast unboxes doFilter's
		// boolean result.
		return (Boolean) method.invoke(this.classInstance.newInstance(), log);
	}
	
	public String getClassName(){
		return this.className;
	}
	
	public HashSet<Long> getDevices()
	{
		return this.devices;
	}
	 
	public boolean isDeviceAssociated(Long deviceID) {
		return this.devices.contains(deviceID);
	}

	public String getFilterType() {
		return this.filterType;
	}

	public boolean isCollectOnly(){
		// The comparison ignores case, and a null filterType makes both checks false.
		return "collect_only".equalsIgnoreCase(this.filterType);
	}

	public boolean isExclude(){
		return "exclude".equalsIgnoreCase(this.filterType);
	}
	
	public boolean isEnabled(){
		return this.status;
	}

	public void setEnabledStatus(){
		this.status = true;
	}

	public void setDisabledStatus(){
		this.status = false;
	}
}
