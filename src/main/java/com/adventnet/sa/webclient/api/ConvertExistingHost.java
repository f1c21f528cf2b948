/*
 * Handles a host conversion request and writes its JSON result straight to the response. When
 * CHANGETO_INHERITED is given, InheritedDeviceUtil.switchHost fills the response object; otherwise
 * a failure object with sSTATUS FAILED and ERROR "Unknown Action" is written. The singleton uses
 * double-checked locking on a volatile field, so concurrent first calls to getInstance still
 * create one instance.
 */
package com.adventnet.sa.webclient.api;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConvertExistingHost{

    private static final Logger LOGGER = Logger.getLogger(ConvertExistingHost.class.getName());
    private static volatile ConvertExistingHost instance = null;

    private ConvertExistingHost(){}

    public static ConvertExistingHost getInstance(){
        if(instance == null){
            synchronized (ConvertExistingHost.class){
                if(instance == null){
                    instance = new ConvertExistingHost();
                }
            }
        }
        return instance;
    }

    public String switchHostAndInheritedHost(HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject responseObj = new JSONObject();
        String is_inherited = request.getParameter("CHANGETO_INHERITED");
        // The literal text "null", in any letter case, is handled like a missing parameter, so
        // only a real value reaches switchHost.
        if(is_inherited != null && !is_inherited.equalsIgnoreCase("null")){
            InheritedDeviceUtil.switchHost(responseObj,request);
        }else{
            String reqSource_seqNumber = request.getParameter("SEQUENCE_ID");
            String hostName = request.getParameter("HOST_NAME");
            LOGGER.log(Level.INFO,"Request recived from  : {0}  with {1} for unknown Action",new Object[]{reqSource_seqNumber,hostName});
            responseObj.put("sSTATUS","FAILED");
            responseObj.put("ERROR","Unknown Action");
        }
        LOGGER.log(Level.INFO,"ConvertExistingHost responseObj : {0}" ,responseObj);
        CommonUtil.setResponseText(response,responseObj.toString());
        // The result is already written to the response, so the method returns null.
        return null;
    }
}
