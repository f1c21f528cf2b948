/*
 * Callback contract that receives a module id with a list of AD object details.
 */
package com.calvodex.dsp.framework.component.base;

import java.util.ArrayList;

public interface ADObjectsUpdateNotifier {

    public void updateADObjects(Long moduleId, ArrayList adObjectDetails);
}
