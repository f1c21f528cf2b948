/*
 * Contract for a named troubleshoot: report current state from request data, or run a repair.
 */
package com.calvodex.dsp.framework.component.troubleshoot;

import org.json.JSONObject;

public interface DspTroubleshoot {

    public JSONObject getCurrentState(JSONObject data) throws Exception;
    public JSONObject troubleshoot(JSONObject data) throws Exception;

}
