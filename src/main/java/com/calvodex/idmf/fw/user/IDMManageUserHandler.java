package com.calvodex.idmf.fw.user;

import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * @Class Purpose : To call implementable methods of @See IdmUserInterFace.
 */
public class IDMManageUserHandler {

    /**
     * Initialising logger
     */
    private static Logger logger = Logger.getLogger(IDMManageUserHandler.class.getName());

    /**
     * Get @See IdmUserInterface implemnation
     */
    private static IDMUserInterface userImpl = IDMAPIFactory.getUserImpl();



    /**
     * To add the users
     * 
     * @param data
     */
    public static JSONObject addUsers(JSONObject data){
        JSONObject response=null;
        try {
            response=userImpl.addUsers(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception :: ",ex);
        }
        return response;
    }

    /**
     * To update User Details
     * 
     * @param data
     */
    public static JSONObject updateUser(JSONObject data){
        JSONObject response=null;
        try {
            response=userImpl.updateUser(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception :: ",ex);
        }
        return response;
    }

    /**
     * To delete the user with the given id.
     * @param data
     * @return {@link JSONObject}
     */
    public static JSONObject deleteUser(JSONObject data){
        JSONObject response=null;
        try {
            response=userImpl.deleteUser(data.getLong("id"));
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception :: ",ex);
        }
        return response;
    }

    /**
     * To generate the report of users selected
     * @param data
     */
    public static JSONObject getUsers(JSONObject data){
        JSONObject response=null;
        try {
            response=userImpl.getUsers(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception :: ",ex);
        }
        return response;
    }

}
