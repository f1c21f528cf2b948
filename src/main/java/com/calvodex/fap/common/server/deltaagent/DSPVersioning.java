/*
 * Describes the product to the versioning library: its name, its current build number from
 * ProductVersion, and how a candidate version ranks against that build.
 */
package com.calvodex.fap.common.server.deltaagent;

import com.calvodex.dsp.framework.ProductVersion;
import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class DSPVersioning implements Component {
	@Override
	public int compare(String version1, String version2) {
		// Both versions must be plain integer strings; anything else throws NumberFormatException.
		return new Integer(version1).compareTo(new Integer(version2));
	}

	@Override
	public PatchType getPatchType(String newVersion) {
		// A case-insensitive match with the current build gives SAME; otherwise both are parsed as
		// doubles and compared by value/100, then (value%100)/10, then value%10, and the first
		// test where the new value is larger decides.
		if (newVersion.equalsIgnoreCase(version()))
			return PatchType.SAME;
		else if (Double.parseDouble(newVersion) / 100 > Double.parseDouble(version()) / 100) {
			return PatchType.MAJOR;
		} else if ((Double.parseDouble(newVersion) % 100) / 10 > (Double.parseDouble(version()) % 100) / 10) {
			return PatchType.MINOR;
		} else if ((Double.parseDouble(newVersion) % 10) > (Double.parseDouble(version()) % 10)) {
			return PatchType.MAINTENANCE;
		} else {
			return PatchType.LOWER;
		}
	}

	@Override
	public String name() {
		return "CalvoDex DataSecurity Plus";
	}

	@Override
	public String version() {
		return ProductVersion.getLatestProductBuildNumber();
	}

	@Override
	public String description() {
		return "CalvoDex DataSecurity Plus";
	}

	@Override
	public String[] componentType() {
		return new String[] {};
	}

	@Override
	public String[][] dependencies() {
		// Splitting on the empty string yields single characters, so a build number such as 6101
		// becomes the dependency version 6.1.0.1.
		return new String[][] {
				{ "Versioning", String.join(".", ProductVersion.getLatestProductBuildNumber().split("")) } };
	}
}
