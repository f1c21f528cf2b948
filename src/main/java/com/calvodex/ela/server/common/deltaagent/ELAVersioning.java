/*
 * Describes the product to the versioning library: versions are build numbers compared as
 * integers, and the name and description are fixed while the current version is CommonUtil's build
 * number.
 */
package com.calvodex.ela.server.common.deltaagent;

import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.Versioning;

public class ELAVersioning extends Versioning {

	@Override
	public int compare(String newVersion, String currentVersion) {
		// Both strings are parsed as integers, so "9" versus "10" is negative; a non-numeric
		// version throws NumberFormatException.
		return (new Integer(newVersion)).compareTo(new Integer(currentVersion));
	}


	@Override
	public PatchType getPatchType(String newVersion) 
	{		
		// Only an exact, case-insensitive match with the current build counts as SAME; any other
		// version, older or newer, is MAJOR.
		if(newVersion.equalsIgnoreCase(version()))
		{
			return PatchType.SAME;
		}
		return PatchType.MAJOR;
	}

	@Override
	public String name() {
		return "AdventNet CalvoDex EventLog Analyzer";
	}

	@Override
	public String version() {
		return CommonUtil.getBuildNumber();
	}

	@Override
	public String description() {
		return "EVENTLOG ANALYZER PATCH";
	}
	
	
	
}
