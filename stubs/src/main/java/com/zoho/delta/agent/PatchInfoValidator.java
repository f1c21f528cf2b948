/* Stand-in for the update agent's callback that filters the offered patches (the update service is absent). */
package com.zoho.delta.agent;

import java.util.List;

public interface PatchInfoValidator {

    List<PatchInfo> getValidPatches(List<PatchInfo> patchList);
}
