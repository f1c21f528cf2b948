/*
 * Accepts every offered patch by returning the given list unchanged.
 */
package com.calvodex.ela.server.common.deltaagent;

import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInfoValidator;

import java.util.List;

public class ELAPatchInfoValidator implements PatchInfoValidator {

	@Override
	public List<PatchInfo> getValidPatches(List<PatchInfo> patchList) {
		return patchList;
	}

}
