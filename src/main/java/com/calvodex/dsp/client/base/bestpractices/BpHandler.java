/*
 * Reports which best practices are met. It walks the BpEnum entries and reflectively calls the
 * static no-argument BpManager method each entry names. It returns a JSON object whose
 * "bestpractices" array holds, for each entry, the Boolean result, the feature name and the id.
 * The instance is created lazily and holds no other state.
 */
package com.calvodex.dsp.client.base.bestpractices;

import com.calvodex.dsp.framework.component.bestpractices.BpEnum;
import com.calvodex.dsp.framework.component.bestpractices.BpManager;
import com.calvodex.fap.api.JsonResponse;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BpHandler {

    protected static Logger logger = Logger.getLogger("com.adventnet");
    private static volatile BpHandler instance = null;

    public static BpHandler getInstance() {
        if (instance == null) {
            synchronized (BpHandler.class) {
                if (instance == null) {
                    instance = new BpHandler();
                }
            }
        }
        return instance;
    }

    //Constructor made private to create object of this class only through method.
    private BpHandler() {
    }

    public void getBestPractices(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray jsonArray = new JSONArray();
        // Iteration covers indices 1 through BpEnum.getsize() - 1.
        for (int i = 1; i < BpEnum.getsize(); i++) {
            JSONObject jsonData = new JSONObject();
            BpEnum bestpractices = BpEnum.getenumvalues(i);
            // Each best practice names a static check method on BpManager
            Class cls = BpManager.class;
            // Passing no parameter types finds only a zero-argument method. An unknown name throws
            // NoSuchMethodException, which escapes before any response is sent.
            Method method = cls.getDeclaredMethod(bestpractices.getmethodname());
            // The null receiver works only for static methods, and the cast below needs the method
            // to return a Boolean.
            Object value = method.invoke(null);
            jsonData.put("value", (Boolean) value);
            jsonData.put("featureName", bestpractices.getfeaturename());
            jsonData.put("id", bestpractices.getid());
            jsonArray.put(jsonData);
        }
        JSONObject returnData = new JSONObject();
        returnData.put("bestpractices", jsonArray);
        // Only sending is guarded. A send failure is logged at INFO and swallowed, while
        // reflection errors above reach the caller.
        try {
            JsonResponse.getInstance().sendResponse(response, returnData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while collecting Data From getBestPractices Call ", e);
        }
    }
}
