/*
 * Copies directory objects into database tables, converting raw directory attribute values into
 * the column values of a report's base table. The entry points find an object by GUID (braced
 * string), by computer name or by SID. They fetch the attributes that ObjectAttributeHandler lists
 * for the object's report, then pass the attribute map to updateObjects. updateObjects converts
 * each non-relational attribute through getDBCustomizedValues, builds one Row keyed by
 * OBJECT_GUID, and either inserts it or, when asked, updates the existing row's VERSION column.
 * The SID path runs a report through ObjectUpdateHandler with a listener and polls until the
 * listener reports completion.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.ObjectClass;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class ObjectUpdateUtil {
	
	/**
	 * Shared by every method here for progress and diagnostic messages, including dumps of whole
	 * attribute maps when a step fails.
	 */
	protected static Logger reportLogger = Logger.getLogger("ReportLogger"); //No I18N
	
	/**
	 * Group-type bit flags; getDBCustomizedValues tests GROUP_SCOPE values against the global,
	 * domain-local and universal flags in that order.
	 */
	public static final int ADS_GROUP_TYPE_GLOBAL_GROUP 		= 0x2;  //No I18N
	public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP 	= 0x4;  //No I18N
	/**
	 * Same bit value as ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP; the shown code tests only the
	 * domain-local constant.
	 */
	public static final int ADS_GROUP_TYPE_LOCAL_GROUP 			= 0x4;  //No I18N
	public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP 		= 0x8;  //No I18N
	/**
	 * Equals the int sign bit (Integer.MIN_VALUE), so any negative groupType value has it set; the
	 * GROUP_TYPE branch tests the same literal.
	 */
	public static final int ADS_GROUP_TYPE_SECURITY_ENABLED 	= 0x80000000; //No I18N
	
	/**
	 * Blocks the calling thread until the started listener reports completion, checking every 200
	 * ms with no upper bound on the wait; a null objClassName throws before anything runs, and
	 * class names other than the three handled ones do nothing.
	 */
	public static void updateObjectFromSID(Long sourceID,String sid, String objClassName) throws Exception{
		reportLogger.log(Level.INFO ,"For Source [{0}], Updating [{1}] with SID [{2}]",new Object[]{sourceID,objClassName,sid}); //No I18N
		if(objClassName.equalsIgnoreCase("user")) //No I18N
		{
			UserFromSIDListener listener=new UserFromSIDListener(sid);
			// Each object class runs its own report type paired with its own SID listener; the
			// listener decides what gets updated.
			int reportType=16;
			ObjectUpdateHandler.runReport(sourceID,listener,reportType);
			while(!listener.isListenerCompleted())
			{
				try{
					// An interruption is printed and the loop keeps polling, so only listener
					// completion ends the wait.
					Thread.sleep(200);
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else if(objClassName.equalsIgnoreCase("computer")) //No I18N
		{
			ComputerFromSIDListener listener=new ComputerFromSIDListener(sid);
			int reportType=211;
			ObjectUpdateHandler.runReport(sourceID,listener,reportType);
			while(!listener.isListenerCompleted())
			{
				try{
					Thread.sleep(200);
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else if(objClassName.equalsIgnoreCase("group")) //No I18N
		{
			GroupFromSIDListener listener=new GroupFromSIDListener(sid);
			int reportType=110;
			ObjectUpdateHandler.runReport(sourceID,listener,reportType);
			while(!listener.isListenerCompleted())
			{
				try{
					Thread.sleep(200);
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else if(objClassName.equalsIgnoreCase("foreignSecurityPrincipal")) //No I18N
		{
			
		}
	}
	
	/**
	 * Returns null when the lookup throws, so callers must check the result; the exception is only
	 * printed.
	 */
	public static java.util.Properties getObjectFromGuid(Long domainId, String guid, String dcName)
	{
		java.util.Properties ht=null;
		ArrayList attributeList = new ArrayList(); 
		
		attributeList.add("dc");
		attributeList.add("cn");
		attributeList.add("canonicalName");
		attributeList.add("distinguishedName");
		try
		{
			// Strips surrounding braces, so "{1a2b}" becomes "1a2b"; a GUID without "{" is passed
			// through unchanged.
			if (guid.indexOf("{")!=-1)
			{
			  guid = guid.substring(guid.indexOf("{")+1, guid.lastIndexOf("}"));
			}
			ht = ADHandler.getObjectFromGUID(domainId, ((long)1), guid, attributeList, dcName);
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ht;
	}
		
	
	
	/**
	 * Does nothing unless the GUID contains "{", because the lookup and update sit inside the
	 * brace check; all exceptions are printed, not thrown.
	 */
	public static void updateObjectFromGUID(Long sourceID,String guid,ObjectClass object,String dcName,Boolean isNeedUpdate)
	{
		try
		{
			Integer reportId = object.getReportId();
			// The attributes requested from the directory are exactly the LDAP names configured
			// for the object's report, the same list updateObjects later walks.
			ArrayList arrayList = ObjectAttributeHandler.getInstance().getTotalColumn(reportId);
			
			ArrayList attributeList = new ArrayList();
			
			for (Object element : arrayList) 
			{
				Properties properties = (Properties) element;
				attributeList.add(properties.getProperty("ATTRIB_LDAP_NAME"));
			}
			
			if (guid.indexOf("{")!=-1)
			{
				guid = guid.substring(guid.indexOf("{")+1, guid.lastIndexOf("}"));
				reportLogger.log(Level.INFO ,"trimmed guid for [{0}] is [{1}] : ",new Object[]{object.getObjectClass(),guid}); //No I18N
				reportLogger.log(Level.INFO ,"attributeList to fetch is [{0}] ",new Object[]{attributeList}); //No I18N
				java.util.Properties ht = ADHandler.getObjectFromGUID(sourceID, ((long)1), guid, attributeList, dcName);
				// Moves the SID list from key "objectSid" to "objectSID", so later lookups under
				// "objectSID" find it; when the key is absent nothing is added.
				ArrayList listSid = (ArrayList)ht.remove("objectSid"); //No I18N
				if(listSid!=null)
				{
					ht.put("objectSID", listSid); //No I18N
				}
				
				reportLogger.log(Level.INFO ,"Properties of Objects From GUID [{0}]",new Object[]{ht}); //No I18N
				updateObjects(reportId, ht,sourceID,isNeedUpdate);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Only attributes whose RELATIONAL_TYPE is 0 become columns of the base-table row; other
	 * attributes are skipped, and resultTableName is read but not used here. If no attribute
	 * qualifies the row stays null and nothing is written.
	 */
	public static void updateObjects(Integer reportId,java.util.Properties prop,Long sourceID,Boolean isNeedUpdate) {
		try{
			// Can be null when the map holds neither GUID key; the row and the lookup criteria
			// then carry a null GUID.
			String guid =getGuid(prop);
			DataObject obj = ObjectUpdateHandler.getReportDetails(reportId);
			Row reportRow = obj.getFirstRow("DspObjectReports"); //No I18N
			String baseTableName = (String)reportRow.get("BASE_TABLE_NAME"); //No I18N
			String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME"); // No I18N
			reportLogger.log(Level.INFO ,"ReportRow [{0}]",new Object[]{reportRow}); //No I18N
			Row r = null;
			Integer relationalType = null;
			ArrayList row = new ArrayList();
			
			ArrayList attributeList = ObjectAttributeHandler.getInstance().getTotalColumn(reportId);
			reportLogger.log(Level.INFO ,"AttributeList [{0}]",new Object[]{attributeList}); //No I18N
			for(int j=0;j<attributeList.size();j++)
			{
				java.util.Properties p = (java.util.Properties)attributeList.get(j);
				String ldapName = (String)p.get("ATTRIB_LDAP_NAME"); //No I18N
				String columnName = (String)p.get("ATTRIB_COLUMN_NAME"); //No I18N
				Integer attributeId = (Integer)p.get("ATTRIB_ID");
				relationalType = (Integer)p.get("RELATIONAL_TYPE"); //No I18N
				ArrayList values = (ArrayList) prop.get(ldapName);
				// A null RELATIONAL_TYPE throws here, which ends the whole update in the catch
				// below.
				if(relationalType.equals(0))
				{
	               
					values = getDBCustomizedValues(sourceID,columnName,ldapName,prop);
					reportLogger.log(Level.INFO ,"DB Customised values [{0}]",new Object[]{values}); //No I18N

					if(r==null)
					{
						r = new Row(baseTableName);
					}
					// Only the first converted value is stored; a null or empty conversion stores
					// "-" so the column is never left unset.
					if(values!=null && !values.isEmpty())
					{
						r.set(columnName, values.get(0));
					}else{
						r.set(columnName, "-");//No I18N
					}
					
				}
			}
			reportLogger.log(Level.INFO ,"Object Row [{0}]",new Object[]{r}); //No I18N
			if(r!=null)
			{
				r.set("OBJECT_GUID", guid); //No I18N
				Criteria crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), guid, 0); //No I18N
				DataObject d = CommonUtil.getPersistence().get(baseTableName,crit);
				// No row with this GUID yet: insert through addOrUpdateRow keyed on OBJECT_GUID.
				if(d.isEmpty())
				{
					CommonUtil.addOrUpdateRow("OBJECT_GUID", guid, r, baseTableName); //No I18N
				}
				else
				{
					// For an existing row only the VERSION column is rewritten, and only when
					// isNeedUpdate is true; the other converted columns are not written. A null
					// isNeedUpdate throws on unboxing and lands in the catch.
					if(isNeedUpdate)
					{
					   UpdateQuery query = new UpdateQueryImpl(baseTableName); //No I18N
					   query.setCriteria(crit);
					   query.setUpdateColumn("VERSION", r.get("VERSION")); //No I18N
					   CommonUtil.getPersistence().update(query);
					}
				}
				
			}
			
		}
		catch(Exception e)
		{
			reportLogger.log(Level.INFO,prop.toString());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Accepts either spelling of the GUID key, checking "objectGUID" first, and returns the first
	 * list element.
	 */
	protected static String getGuid(java.util.Properties prop) {
		ArrayList guids = (ArrayList)prop.get("objectGUID"); //No I18N
		if(guids==null)
		{
			guids=(ArrayList)prop.get("objectGuid"); //No I18N
		}
		if(guids==null)
		{
			reportLogger.log(Level.INFO ,prop.toString());
			return null;
		}
		String guid = (String)guids.get(0);
		return guid;
	}
	
	/**
	 * Maps one attribute's raw string values to the list stored for a column, choosing the branch
	 * by column name or LDAP name; the first value taken is used, except where a branch loops.
	 * Returns null when there are no values and the column has no default, which updateObjects
	 * stores as "-". Parse failures outside the timestamp branch propagate to the caller.
	 */
	public static ArrayList getDBCustomizedValues(Long sourceID,String columnName,String ldapName,java.util.Properties prop)
	{
		ArrayList values = (ArrayList) prop.get(ldapName);
		ArrayList ret = new ArrayList();
		if(values == null || values.size() == 0)
		{
			// With no values these timestamp and count columns default to 0L; PASSWORD_LAST_SET,
			// MESSAGE_SIZE, LAST_ACCESS_TIME and LAST_WRITE_TIME are not in this list, so empty
			// values for them return null.
			if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") ||columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")||columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")||columnName.equalsIgnoreCase("CHANGED_ON")||columnName.equalsIgnoreCase("CREATED_ON")||columnName.equalsIgnoreCase("CREATION_TIME")||columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || columnName.equalsIgnoreCase("LOGON_COUNT")) //No I18N
			{
				ret.add(0L);
				return ret;
			}	
			else if(columnName.equalsIgnoreCase("DOMAIN_NAME")) //No I18N
			{
				// DOMAIN_NAME falls back to the source ID only when empty; with values present it
				// reaches the final branch and the raw values are returned.
				ret.add(sourceID);
			}
			else
			{
				return null;
			}
		}
		else if(ldapName.equalsIgnoreCase("objectclass") || ldapName.equalsIgnoreCase("directReports")) //No I18N
		{
			// Keeps only the last value, so objectClass "top, person, user" yields "user".
			ret.add(values.get(values.size()-1));
		}
		else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS")) //No I18N
		{
			Integer obj = (Integer.valueOf((String)values.get(0)));
			int val = obj.intValue();
			ret.add(UserAccountControl.getAccountStatus(val));
		}
		else if(columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")) //No I18N
		{
			Integer obj = (Integer.valueOf((String)values.get(0)));
			int val = obj.intValue();
			ret.add(UserAccountControl.delegationTrust(val));
		}
		else if(columnName.equalsIgnoreCase("Role")) //No I18N
		{
			Integer obj = (Integer.valueOf((String)values.get(0)));
			int val = obj.intValue();
			// The read-only bit is tested first, so 0x4001000 (both bits set) gives "Read-only
			// DomainController"; with neither bit the result is "DomainController".
			if((val & 0x4000000) == 67108864)
			{
				ret.add("Read-only DomainController"); //No I18N
			}
			else if((val & 0x1000) == 4096)
			{
				ret.add("WorkStation or Server"); //No I18N
			}
			else
			{
				ret.add("DomainController"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("GROUP_TYPE")) //No I18N
		{
			String bitwtype=(String)values.get(0);
			// Expects the signed decimal form: "-2147483646" has the sign bit and gives
			// "Security", while an unsigned form above Integer.MAX_VALUE throws
			// NumberFormatException.
			int bitopt = Integer.parseInt(bitwtype);
			if((bitopt & 0x80000000) == 0x80000000)
			{
				ret.add("Security"); //No I18N
			}
			else
			{
				ret.add("Distribution"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("GROUP_SCOPE"))
		{
			String bitws=(String)values.get(0);
			int bitops = Integer.parseInt(bitws);
			// First matching flag wins, so -2147483646 (0x80000002) gives "Global"; with no scope
			// bit set the list stays empty and the column becomes "-".
			if((bitops & ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP)
			{
				ret.add("Global"); //No I18N
			}
			else if((bitops & ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) == ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP)
			{
				ret.add("Domain Local"); //No I18N
			}
			else if((bitops & ADS_GROUP_TYPE_UNIVERSAL_GROUP) == ADS_GROUP_TYPE_UNIVERSAL_GROUP)
			{
				ret.add("Universal"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("SOURCE_ID")) //No I18N
		{
			ret.add(sourceID);
		}
		else if(columnName.equalsIgnoreCase("CANONICAL_NAME")) //No I18N
		{
			if(prop.containsKey("serverName")) //No I18N
			{
				ArrayList serverNameList=(ArrayList)prop.get("serverName"); //No I18N
				String serverName=null;
				if(serverNameList.size()>0){
					serverName=(String)serverNameList.get(0);
				}
				// Prefixes each canonical name with the first serverName value, so
				// "corp.local/Sales/PC01" under server "dc1" becomes "dc1/corp.local/Sales/PC01".
				for(int valIndex=0;valIndex<values.size();valIndex++)
				{
					String name=(String)values.get(valIndex);
					ret.add(serverName+"/"+name); //No I18N
				}
			}
			else
			{
				ret = values;
			}
		}
		else if(columnName.equalsIgnoreCase("OBJECT_SOURCE"))
		{
			// A first value of "0" maps to 2, anything else to 1.
			if(values==null || values.size()<=0 || values.get(0).toString().equals("0"))
			{
				ret.add(2L);
			}
			else
			{
				ret.add(1L);
			}
		}
		else if(columnName.equalsIgnoreCase("OU_NAME")) //No I18N
		{
			// The first value is resolved through getOUName; a null or empty result stores "-".
			String ouName = (String)ObjectAttributeHandler.getInstance().getOUName(sourceID, (String)values.get(0));
			if(ouName!=null && !(ouName.equals("")))
			{
				ret.add(ouName);
			}
			else
			{
				ret.add("-");
			}
		}
		else if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") ||columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")||columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")||columnName.equalsIgnoreCase("PASSWORD_LAST_SET")||columnName.equalsIgnoreCase("CHANGED_ON")||columnName.equalsIgnoreCase("CREATED_ON")||columnName.equalsIgnoreCase("MESSAGE_SIZE")||columnName.equalsIgnoreCase("CREATION_TIME")||columnName.equalsIgnoreCase("LAST_ACCESS_TIME")||columnName.equalsIgnoreCase("LAST_WRITE_TIME")||columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME")) //No I18N
		{
			// Unparseable values are printed and replaced by the current time rather than failing
			// the row.
			long l = System.currentTimeMillis();
			try
			{
				l = Long.valueOf((String)values.get(0));
				// Values at or above this threshold are stored as 0.
				if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && l >= 5223372036854775807L) //No I18N
				{
					// treated as "never expires"
					l=0; 
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				l = System.currentTimeMillis();
			}
			ret.add(l);
		}
		else if(columnName.equalsIgnoreCase("SIZE"))
		{
			long l = Long.parseLong((String)values.get(0));
			ret.add(l);
		}
		else if(columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) //No I18N
		{
			Long longObj = Long.valueOf((String)values.get(0));
			long noDays=-1;
			// A zero value gives -1; otherwise the day count from CommonUtil.getNoOfDays is
			// reduced by one.
			if(longObj!=0)
			{
				long l = CommonUtil.getNoOfDays(longObj);
				noDays=l-1;
			}
			ret.add(noDays);
		}
		else if(columnName.equalsIgnoreCase("LOCK_OUT_DURATION") || columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW")) //No I18N
		{
			long l = Long.parseLong((String)values.get(0));
			l=l/(600000000L); // 100-nanosecond intervals to minutes
			// Integer division truncates toward zero, so "18000000000" gives "30" and
			// "-18000000000" gives "-30"; the result is stored as a String.
			ret.add(Long.valueOf(l).toString());
		}
		else if(columnName.equalsIgnoreCase("PWD_PROPS")) //No I18N
		{
			Integer integer = Integer.parseInt((String)values.get(0));
			// Zero means "Disabled"; any other value means "Enabled".
			if(integer.equals(0))
			{
				ret.add("Disabled"); //No I18N
			}
			else
			{
				ret.add("Enabled"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("COMP_CONFIG")) //No I18N
		{
			Integer integer = Integer.parseInt((String)values.get(0));
			// Values 2 and 3 map to "Disabled"; 0, 1 and any other value map to "Enabled".
			if(integer.equals(0))
			{
				ret.add("Enabled"); //No I18N
			}
			else if(integer.equals(1))
			{
				ret.add("Enabled"); //No I18N
			}
			else if(integer.equals(2))
			{
				ret.add("Disabled"); //No I18N
			}
			else if(integer.equals(3))
			{
				ret.add("Disabled"); //No I18N
			}
			else
			{
				ret.add("Enabled"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("USER_CONFIG")) //No I18N
		{
			Integer integer = Integer.parseInt((String)values.get(0));
			// Values 1 and 3 map to "Disabled"; 0, 2 and any other value map to "Enabled".
			if(integer.equals(0))
			{
				ret.add("Enabled"); //No I18N
			}
			else if(integer.equals(1))
			{
				ret.add("Disabled"); //No I18N
			}
			else if(integer.equals(2))
			{
				ret.add("Enabled"); //No I18N
			}
			else if(integer.equals(3))
			{
				ret.add("Disabled"); //No I18N
			}
			else
			{
				ret.add("Enabled"); //No I18N
			}
		}
		else if(columnName.equalsIgnoreCase("USER_VERSION")) //No I18N
		{
			Integer integer = Integer.parseInt((String)values.get(0));
			int ver=integer.intValue();
			// Keeps the upper 16 bits: 131075 (0x20003) gives 2, while COMPUTER_VERSION keeps the
			// lower 16 bits and gives 3.
			ret.add(Integer.valueOf(ver/65536));
		}
		else if(columnName.equalsIgnoreCase("COMPUTER_VERSION")) //No I18N
		{
			Integer integer = Integer.parseInt((String)values.get(0));
			int ver=integer.intValue();
			ret.add(Integer.valueOf(ver%65536));
		}
		else if(ldapName.equalsIgnoreCase("member")) //No I18N
		{
			// Plain string members are added as they are whatever the column; map members
			// contribute only for the four column names below and are skipped otherwise.
			for(int j=0;j<values.size();j++)
			{
				String guid ="";
				if(values.get(j) instanceof String)
				{
					guid = (String)values.get(j);
					ret.add(guid);
				}
				else
				{
					java.util.Properties p = (java.util.Properties)values.get(j);
					guid = p.getProperty("objectGUID"); //No I18N
					String cn = p.getProperty("cn"); //No I18N
					if(columnName.equalsIgnoreCase("MEMBERS")) //No I18N
					{
						String dn = p.getProperty("distinguishedName"); //No I18N
						String ouName = (String)ObjectAttributeHandler.getInstance().getLocation(sourceID, dn);
						if(ouName!=null && !(ouName.equals("")))
						{
							// Formats as "cn[location]"; an unknown location gives "cn[ Users ]".
							ret.add(cn+"["+ouName+"]");
						}
						else
						{
							ret.add(cn+"[ Users ]"); //No I18N
						}
					}
					else if(columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){ //No I18N
						ret.add(cn);
					}
					else if(columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") //No I18N
							|| columnName.equalsIgnoreCase("MR_MEMBER_OBJECTGUID")) //No I18N
					{
						guid = p.getProperty("objectGUID"); //No I18N
						ret.add(guid);
					}
					
				}
			}
		}
		else if(ldapName.equalsIgnoreCase("memberOf")) //No I18N
		{
			for(int j=0;j<values.size();j++)
			{
				// Every memberOf element is treated as a property map with objectGUID, cn and
				// distinguishedName.
				java.util.Properties p = (java.util.Properties)values.get(j);
				String guid = p.getProperty("objectGUID"); //No I18N
				String cn = p.getProperty("cn"); //No I18N
				if(columnName.equalsIgnoreCase("MEMBER_OF")) //No I18N
				{
					ret.add(cn);
				}
				// This starts a separate if chain, but the column names are distinct, so each
				// column adds at most one entry per group.
				if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION")) //No I18N
				{
					String dn = p.getProperty("distinguishedName"); //No I18N
					String ouName = (String)ObjectAttributeHandler.getInstance().getLocation(sourceID, dn);
					if(ouName!=null && !(ouName.equals("")))
					{
						ret.add(cn+"["+ouName+"]");
					}
					else
					{
						ret.add(cn+"[ Users ]"); //No I18N
					}
				}
				else if(columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") //No I18N
						|| columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") //No I18N
						|| columnName.equalsIgnoreCase("MAILRECIPIENTS_GROUP_GUID") //No I18N
						|| columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") //No I18N
						|| columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")) //No I18N
				{
					ret.add(guid);
				}
			}
		}
		else
		{
			// Columns without special handling keep the raw directory values unchanged.
			ret = values;
		}

		return ret;
		
	}
	
	/**
	 * Takes the first object the search returns; when the search finds nothing, no update happens,
	 * and exceptions are only printed.
	 */
	public static void updateComputerFromName(Long sourceID, String name,Boolean isNeedUpdate)
	{
		try
		{
			ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass("computer"); //No I18N
			Integer reportId = object.getReportId();
			ArrayList arrayList = ObjectAttributeHandler.getInstance().getTotalColumn(reportId);
			
			ArrayList attributeList = new ArrayList();
			
			for (Object element : arrayList) 
			{
				Properties properties = (Properties) element;
				attributeList.add(properties.getProperty("ATTRIB_LDAP_NAME"));
			}
			
			// Escaped before being spliced into the filter, so filter characters in the name
			// cannot change the search.
			name = StrUtil.ldapEscape(name);
			// Matches either the short name or the DNS host name, so "PC01" and "PC01.corp.local"
			// both find the computer.
			String searchString="(&(objectClass=computer)(|(name="+name+")(dNSHostName="+name+")))";
			reportLogger.log(Level.INFO , "searchString : "+searchString); //No I18N
			java.util.Properties domainDetails = DomainHandler.getConfiguredValues(sourceID, 1L);
			
			System.out.println("attributeList : "+attributeList); //No I18N
			
			ArrayList objectsList = ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList, searchString); //No I18N
			
			reportLogger.log(Level.INFO , "objectsList : "+objectsList); //No I18N
			if(objectsList!=null && !objectsList.isEmpty())
			{
				java.util.Properties ht = (java.util.Properties)objectsList.get(0);
				updateObjects(reportId, ht,sourceID,isNeedUpdate);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value of the leftmost RDN, or null when the DN cannot be parsed or is empty.
	 */
	public static String getRDN(String distinguishedName )
	{
		String rdnString=null;
		try
		{
			LdapName ldapName=new LdapName(distinguishedName);
			List<Rdn> rdnList=ldapName.getRdns();
			// LdapName orders RDNs from the rightmost, so the last index is the leftmost:
			// "CN=PC01,OU=Sales,DC=corp,DC=local" gives "PC01".
			Rdn rdn=rdnList.get(rdnList.size()-1);
			rdnString=rdn.getValue().toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rdnString;
	}
	
	

}
