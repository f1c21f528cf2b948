/*
 * Reads group rows from a domain's group table through the persistence layer, and resolves a
 * user's group memberships. getGroupMemebers takes the user's memberOf list and adds the DN that
 * getPrimaryGroup finds by matching the user's primaryGroupID against group SID strings. Errors
 * are printed, and the methods return what they had built, or null.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GroupUtil 
{
		/**
		 * Returns the requested columns of the first row whose OBJECT_GUID matches. It returns
		 * empty Properties when no row matches.
		 */
		public static Properties getGroupPropsFromGUID(String groupGUID, String domainName, String[] columns)
		{
			Properties prop =new Properties();
			try
			{
			
				String DomainGroupTable = DomainUtil.getDomainGroupTableName(domainName);
				Criteria crit = new Criteria(Column.getColumn(DomainGroupTable, "OBJECT_GUID"),groupGUID , 12);

				DataObject dataObj = CommonUtil.getPersistence().get(DomainGroupTable,crit);
				if(!dataObj.isEmpty())
				{
					Row r = dataObj.getFirstRow(DomainGroupTable);
					String value = null;
					for(String col : columns)
					{
						value = null;
						if(col.equalsIgnoreCase("primaryGroupToken"))
						{
							// The primary group token is the RID, the last part of the SID
							String SID =(String)r.get("SID_STRING");
							// For example, a SID ending in "-513" gives "513". A null SID_STRING
							// throws, and the catch returns the properties gathered so far.
							value = SID.substring(SID.lastIndexOf('-')+1);
						}
						else
						{
							value = (String)r.get(col);
						}
						
						// Properties rejects null values, so a null column value throws here,
						// leaving only earlier columns in the result.
						prop.put(col,value);
						
						
					}
				}
				
			
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return prop;
	}
	
	public static String getPrimaryGroup(String domainName,String primaryGroupId)
	{
		String primaryGroup = null;
		try 
		{
			if(primaryGroupId==null)
			{
				return null;
			}
			String userGrptable = DomainUtil.getDomainGroupTableName(domainName);
			// The RID is prefixed with "-" because, in a SID string, it follows the last dash.
			DataObject primaryGroupObj = CommonUtil.getPersistence().get(userGrptable, new Criteria(Column.getColumn(userGrptable, "SID_STRING"), "-"+primaryGroupId, 11));
			if(!primaryGroupObj.isEmpty())
			{
				Row primaryGroupRow = primaryGroupObj.getFirstRow(userGrptable);
				// The group's distinguished name is returned, so it can join the DN list built in
				// getGroupMemebers.
				primaryGroup = (String)primaryGroupRow.get("DN_STRING");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return primaryGroup;
	}
	
	public static ArrayList getGroupMemebers(String samAccountName,String domainName) 
	{
		ArrayList userGroups =new ArrayList();;
		try 
		{
			//	GET THE SINGLE USER PROPROTIES
			List<String> attributes = new ArrayList(Arrays.asList("samAccountName","distinguishedName","objectGUID","memberOf","primaryGroupID","objectSID"));
			Properties userPro = UserUtil.getUserObjectDetails(samAccountName,domainName,(String[])attributes.toArray(new String[attributes.size()]), true);
			// The list from the user properties is changed in place. If the user has no memberOf
			// value, userGroups becomes null, and null is returned.
			userGroups = (ArrayList) userPro.get("memberOf");
			// Only the first primaryGroupID value is used.
			String primaryGroup = getPrimaryGroup(domainName, (String)((ArrayList)userPro.get("primaryGroupID")).get(0));
			if(primaryGroup != null)
			{
				userGroups.add(primaryGroup);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return userGroups;
	}
	
	public static ArrayList<String> getGroupsGUIDListFromDN(ArrayList groupsDN,String domainName)
	{
		ArrayList objGUIDList = new ArrayList();
		try 
		{
			String DomainGroupTable = DomainUtil.getDomainGroupTableName(domainName);
			// Every given DN is matched in one query. DNs with no row are skipped, and the result
			// follows row order, not input order.
			Criteria crit = new Criteria(Column.getColumn(DomainGroupTable, "DN_STRING"),groupsDN.toArray(new String[groupsDN.size()]) , 8);
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(DomainGroupTable,crit);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows(DomainGroupTable);
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					objGUIDList.add(r.get("OBJECT_GUID"));
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return objGUIDList;
	}
}
