package com.calvodex.idmf.fw.user;

import org.json.JSONObject;

/**
 * IDMUserHandler obtains its implementation once from IDMAPIFactory.getUserImpl. A null
 * getCurrentUser result is treated as no logged-in user. getUserDetails must carry a ROLE string
 * that IDMUserRole.getRole can parse.
 */
public interface IDMUserInterface {

	/**
	 * This method adds the given user IDM in database and returns a JSONObject with the specified details
	 * @param userObject
	 * @return
	 */
	public JSONObject addUsers(JSONObject userObject);
	
	/**
	 * This method updates the user provided with data
	 * @param attributes
	 * @return
	 */
	public JSONObject updateUser(JSONObject attributes);
	
	/**
	 * This method deletes the user
	 * @param userId
	 * @return
	 */
	public JSONObject deleteUser(Long userId);
	
	/**
	 * This method fetches list of users
	 * @param requestData
	 * @return
	 */
	public JSONObject getUsers(JSONObject requestData);
	
	/**
	 * This method gets minimal users data such as email,first_name,last_name,id
	 * @param userId
	 * @return
	 */
	public IDMUser getUser(Long userId);
	
	/**
	 * This method gets detailed user data 
	 * @param userId
	 * @return
	 */
	public JSONObject getUserDetails(Long userId);
	
	/**
	 * This method sets some more IDM specific attributes to the user who has IDM account
	 * @param userId
	 * @param userDetails
	 */
	public void setAdditionalAttributes(Long userId, JSONObject userDetails);
	
	/**
	 * This method provides currently logged in user details
	 * @return
	 */
	public IDMUser getCurrentUser();
	
	/**
	 * This method provides super admin details
	 * @return
	 */
	public IDMUser getSuperAdmin();
}
