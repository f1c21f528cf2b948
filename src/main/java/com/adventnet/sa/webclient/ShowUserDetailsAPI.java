/*
 * Picks the view for a user-details request: it copies the ADMIN_PASSWORD_UPDATED setting from
 * SystemConfigurations into the request attribute isAdminPasswordUpdated. It then writes JVM-wide
 * demo properties and returns the view name "DemoLogin" or "showDetails".
 */
package com.adventnet.sa.webclient;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowUserDetailsAPI {
    private static final Logger LOGGER = Logger.getLogger(ShowUserDetailsAPI.class.getName());
    private static ShowUserDetailsAPI instance = null;

    private ShowUserDetailsAPI(){}

    public static ShowUserDetailsAPI getInstance(){
        if(instance == null){
            synchronized (ShowUserDetailsAPI.class){
                instance = new ShowUserDetailsAPI();
            }
        }
        return instance;
    }

    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // If the configuration lookup fails, the error is only printed, the attribute stays unset
        // and the demo check below still runs.
        try{
        	String isPasswordChanged=(String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ADMIN_PASSWORD_UPDATED");
        	request.setAttribute("isAdminPasswordUpdated",isPasswordChanged);
        }catch (Exception e){
        	e.printStackTrace();
        }

        // System properties are shared by the whole JVM, so each call overwrites them for every
        // later reader. The demo date properties are written only in the demo branch and are
        // otherwise left as they were.
        if(CommonUtil.isDemo())
        {
            System.setProperty("isDemo","true");
            System.setProperty("demoStartDate",CommonUtil.getDemoStartDate());
            System.setProperty("demoEndDate",CommonUtil.getDemoEndDate());
            System.setProperty("demo","true");
            response.addHeader("isLoginPage","true");
            return "DemoLogin";
        }
        else{
            System.setProperty("isDemo","false");
            System.setProperty("demo","false");
            return "showDetails";
        }
    }
}
