/*
 * Builds an in-memory security descriptor record in one of three ways: from a persistence Row,
 * from a HashMap of column values, or from just a unique key. The Row and map constructors fill
 * the same fields but read them from partly different column keys. Both also resolve the owner's
 * display name: they look up the server object for serverId and ask the object cache to translate
 * the owner SID within that server's domain. ownerName stays null when no server object is found
 * or the SID is null, and department is set only by the Row constructor.
 */
package com.calvodex.dsp.fileanalysis.objects.security;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;

import java.util.HashMap;

public class SecurityDescriptor
{
	public Long securityId;
	public String driveLetter;
	public String securityUniqueKey;
	public Long serverId;
	public String ownerSid;
	public String ownerName;
	public Boolean isExcessive;
	public Boolean isInheritanceBlocked;
	public String department;
	public SecurityDescriptor(Row securityDescriptorRow)
	{
		// The Row constructor casts column values directly, so SECURITY_ID and SERVER_ID must
		// already be Long and the text columns String, or a ClassCastException is thrown.
		this.securityId = (Long) securityDescriptorRow.get("SECURITY_ID");
		this.driveLetter = (String) securityDescriptorRow.get("DRIVE_LETTER");
		this.securityUniqueKey = (String) securityDescriptorRow.get("SECURITY_UNIQUE_KEY");
		this.serverId = (Long) securityDescriptorRow.get("SERVER_ID");
		this.ownerSid = (String) securityDescriptorRow.get("OWNER_SID");
		this.department = (String) securityDescriptorRow.get("OWNER_DEPARTMENT");
		FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(this.serverId);
		if(cObj != null && this.ownerSid != null)
		{
			// The lookup returns an array, and only its first element is used as the owner name.
			Object[] userObj = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(cObj.getDomainID(), ownerSid, null, false);
			this.ownerName = (String) userObj[0];
		}
		// Calling toString means a null EXCESSIVE_SD or IS_INHERITANCE_BLOCKED value throws
		// NullPointerException; parseBoolean gives true only for "true" in any letter case.
		this.isExcessive = Boolean.parseBoolean(securityDescriptorRow.get("EXCESSIVE_SD").toString());
		this.isInheritanceBlocked = Boolean.parseBoolean(securityDescriptorRow.get("IS_INHERITANCE_BLOCKED").toString());
	}
	public SecurityDescriptor(HashMap<String, Object> securityDescripRow)
	{
		// Parsing through toString accepts any numeric type or numeric string, so Integer 7 or "7"
		// both become 7L; a missing key throws NullPointerException.
		this.securityId = Long.parseLong(securityDescripRow.get("SECURITY_ID").toString());
		this.driveLetter = (String) securityDescripRow.get("DRIVE_LETTER");
		this.securityUniqueKey = (String) securityDescripRow.get("SECURITY_UNIQUE_KEY");
		this.serverId = Long.parseLong(securityDescripRow.get("SERVER_ID").toString());
		this.ownerSid = (String) securityDescripRow.get("OWNER_SID");
		FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(this.serverId);
		if(cObj != null && this.ownerSid != null)
		{
			Object[] userObj = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(cObj.getDomainID(), ownerSid, null, false);
			this.ownerName = (String) userObj[0];
		}
		// The map uses the keys IS_EXCESSIVE and BLOCKED_INHERITANCE rather than the Row's
		// EXCESSIVE_SD and IS_INHERITANCE_BLOCKED.
		this.isExcessive = Boolean.parseBoolean(securityDescripRow.get("IS_EXCESSIVE").toString());
		this.isInheritanceBlocked = Boolean.parseBoolean(securityDescripRow.get("BLOCKED_INHERITANCE").toString());
	}
	/**
	 * Only the unique key is set; every other field stays null.
	 */
	public SecurityDescriptor(String securityUniqueId)
	{
		this.securityUniqueKey = securityUniqueId;
	}
}
