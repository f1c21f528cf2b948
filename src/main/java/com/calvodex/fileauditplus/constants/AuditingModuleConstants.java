/*
 * Defines Long ids 1 to 14 for modules and maps each field's name to its value. A static block
 * runs through the class's declared fields by reflection and stores every one carrying the nested
 * runtime annotation, and getAuditingConstantValue looks a module up by that exact field name.
 */
package com.calvodex.fileauditplus.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

public class AuditingModuleConstants
{
	@auditingConstant public static final Long HOME_MODULE  = 1L ;
	@auditingConstant public static final Long REPORT_MODULE  = 2L ;
	@auditingConstant public static final Long ALERT_MODULE  = 3L ;
	@auditingConstant public static final Long RISK_ASS_MODULE  = 4L ;
	@auditingConstant public static final Long CONFIG_MODULE  = 5L ;
	@auditingConstant public static final Long ADMIN_MODULE  = 6L ;
	@auditingConstant public static final Long SUPPORT_MODULE  = 7L ;
	@auditingConstant public static final Long GENERAL_MODULE  = 8L ;
	@auditingConstant public static final Long LOGON_MODULE  = 9L ;
	@auditingConstant public static final Long LOGOFF_MODULE  = 10L ;
	@auditingConstant public static final Long FILE_AUDIT_MODULE  = 11L;
	@auditingConstant public static final Long ENDPOINT_MODULE  = 12L;
	@auditingConstant public static final Long CP_MODULE  = 13L;
	@auditingConstant public static final Long FILE_ANALYSIS_MODULE  = 14L;
	
	/**
	 * The Long fields are not compile-time constants, so they must be declared above the static
	 * block to be set when it reads them.
	 */
	private static final HashMap<String, Long> AUDITING_MODULE_CONSTANTS_MAP = new HashMap<>();
	
	static{
		try{
			for(Field field : AuditingModuleConstants.class.getDeclaredFields())
	    	{
	      		if(field.isAnnotationPresent(auditingConstant.class))
	      		{
	      			AUDITING_MODULE_CONSTANTS_MAP.put(field.getName(), (Long)field.get(null));
	      		}
	    	}
		}
		catch(Exception ex){
			// A failure here leaves the map partly filled, and later lookups of missing names
			// fail.
			ex.printStackTrace();
		}
	}
	
	public static long getAuditingConstantValue(String moduleName){
		// "REPORT_MODULE" returns 2; an unknown name yields null, whose unboxing to long throws
		// NullPointerException.
		return AUDITING_MODULE_CONSTANTS_MAP.get(moduleName);
}


/**
 * Runtime retention is what lets isAnnotationPresent find the mark during the reflective scan.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface auditingConstant { }}
