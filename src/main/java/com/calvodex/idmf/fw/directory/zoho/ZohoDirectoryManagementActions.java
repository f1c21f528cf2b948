/*
 * Wraps the Zoho accounts user, group and organisation APIs behind a set of directory operations,
 * each returning a JSONObject with a fixed OPERATION_ID, a SEVERITY (0 when nothing went wrong, 1
 * for a partial failure, 2 for a failure), a RESULT and, on most failures, an ERROR_MSG. The
 * single-user methods call ZohoDirectoryConstants APIs directly or write protobuf messages through
 * POSTonPUT, which first passes the URI through setAuthHeader. The bulk methods either loop over
 * the single-user methods or make one group API call. The instance fields zaid and zaaid are read
 * from the current IAM user and app account when the object is built, so an instance belongs to
 * the request context it was created in.
 */
package com.calvodex.idmf.fw.directory.zoho;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the two IDs captured at construction, so every operation on one instance
 * acts within the same account.
 */
public class ZohoDirectoryManagementActions
{
    private static final Logger LOGGER = Logger.getLogger(ZohoDirectoryManagementActions.class.toString());
    /**
     * Reads the organisation ID of the current IAM user at call time and converts its string form
     * to a Long, so a non-numeric value throws NumberFormatException to the caller.
     */
    public static Long getZOID()
    {
    	return Long.valueOf(IAMUtil.getCurrentUser().getZoid());
    }
    /**
     * Read once when the instance is constructed, not per call; a missing current user makes
     * construction itself fail.
     */
    public String zaid = IAMUtil.getCurrentUser().getZaid();
    /**
     * Kept as a string and parsed with Long.parseLong only in addBulkUsersToGroup.
     */
    public String zaaid = IAMUtil.getCurrentAppAccount().getZaaid();
    /**
     * Builds a full Account.User from firstName, emailId, password and optional userData keys,
     * then creates it in the current user's organisation. The typed casts require USERROLE to be
     * an Integer, the two date keys to be Long and NOTIFYUSER to be a Boolean; a value of another
     * type, or a null userData, throws inside the try and is reported as severity 2 with the
     * exception message.
     */
    public JSONObject createSingleZohoUser(String firstName, String emailId, String password, HashMap<String, Object> userData)
    {
    	JSONObject output = new JSONObject();
    	// OPERATION_ID 1; each public operation in this class uses its own fixed ID so callers can
    	// tell results apart.
    	output.put( "OPERATION_ID", 1);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		// The email address is the uniqueness check: an existing user with this email skips
    		// creation entirely and returns severity 2.
    		if( ZohoDirectoryConstants.USER_API.getUser( emailId) == null)
    		{
    			//Create User Extended Info
    			Account.User.UserExtendedInfo userExtendedInfo = Account.User.UserExtendedInfo.newBuilder()
    					.setEmployeeId( (String) userData.getOrDefault("EMPLOYEE_ID", null))
    					.setManagerZuid( (String) userData.getOrDefault("MANAGER_ZUID", null))
    					.build();
    			//Create User Address
    			Account.User.Address userAddress = Account.User.Address.newBuilder()
    					.setAddressType( 2)
    					.setStreetAddress( (String) userData.getOrDefault("STREET", null))
    					.setPostBox( (String) userData.getOrDefault("PO_BOX", null))
    					.setCity( (String) userData.getOrDefault("CITY", null))
    					.setState( (String) userData.getOrDefault("STATE_PROVINCE", null))
    					.setPostalCode( (String) userData.getOrDefault("ZIP_POSTAL", null))
    					.setPhone( (String) userData.getOrDefault("HOME_PHONE", null))
    					.setCountry( (String) userData.getOrDefault("COUNTRY", null))
    					.setMobile( (String) userData.getOrDefault("MOBILE", null))
    					 .build();
 
    			//Create User Location
    			Account.User.UserLocation userLocation = Account.User.UserLocation.newBuilder()
    				.setLocationNameApl( (String) userData.getOrDefault("OFFICE", null))
    				.build();
    			//Create User Work Address
    			Account.User.Address userWorkAddress = Account.User.Address.newBuilder()
    					.setAddressType( 1)
    					.setCompanyName( (String) userData.getOrDefault("COMPANY", null))
    					.setJobTitle( (String) userData.getOrDefault("TITLE", null))
    					.setSeatingLocation( (String) userData.getOrDefault("SEATING_LOCATION", null))
    					.setFax( (String) userData.getOrDefault("FAX", null))
    					.setPhone( (String) userData.getOrDefault("TELEPHONE_NUMBER", null))
    					.build();
    			//Create User Primary Email
    			Account.User.UserEmail userEmail = Account.User.UserEmail.newBuilder()
    					.setEmailId( emailId)
    					.setIsPrimary( true)
    					.build();
    			//Create User Password
    			Account.User.Password userPassword = Account.User.Password.newBuilder()
    					.setPassword( password)
    					.build();
    			//Create User
    			Account.User zohoUser = Account.User.newBuilder()
    					.setFirstName( firstName)
                        .setLastName( (String) userData.getOrDefault("LAST_NAME", null))
                        .setDisplayName( (String) userData.getOrDefault("DISPLAY_NAME", null))
                        .setUserRole( (Integer) userData.getOrDefault("USERROLE", 0))
                        .setDateOfJoining( (Long) userData.getOrDefault("DATEOFBIRTH", 0L))
                        .setDateOfJoining( (Long) userData.getOrDefault("DATEOFJOINING", 0L))
                        .setAboutMe( (String) userData.getOrDefault("DESCRIPTION", null))
                        .setGender( (String) userData.getOrDefault("GENDER", null))
                        .setLanguageCode( (String) userData.getOrDefault("LANGUAGE", null))
                        .setPassword( userPassword)
                        .addUserEmail( userEmail)
                        .addAddress( userWorkAddress)
                        .addAddress( userAddress)
                        .setUserExtendedInfo( userExtendedInfo)
                        .setUserLocation( userLocation)
                        .setUserStatus( 1)
                        .setUserType( AccountsConstants.UserType.USER.name())
    					.build();
    			
                // Missing NOTIFYUSER defaults to false, so the user is only notified when the
                // caller asks for it.
                boolean notifyUser = (Boolean) userData.getOrDefault("NOTIFYUSER", false);
    			//Add User to Organization
                List<Account.User> usersToCreate = new ArrayList<>(1);
                usersToCreate.add(zohoUser);
                // Re-reads the organisation ID from the current user rather than using getZOID, so
                // the value stays a string as createOrgUsers takes it.
                String zoid = IAMUtil.getCurrentUser().getZoid();
                // The list holds exactly one user; createOrgUsers is a batch call used here for a
                // single account.
                List<Account.User> user = ZohoDirectoryConstants.USER_API.createOrgUsers( zoid, usersToCreate, notifyUser);  
                if(user == null)
                {
                	output.put( "RESULT", "Account Created Successfully");
                	LOGGER.log(Level.SEVERE,"Account Creation successful");
                }
                else
                {
                	output.put( "RESULT", "Failed to Create New Account");
                	output.put( "SEVERITY", 2);
                }
                	
    		}
    		else 
    		{
    			// Duplicate email leaves the directory untouched; only RESULT and SEVERITY change.
    			output.put( "RESULT", "Account Already Exists...Enter a different Email ID");
    			output.put( "SEVERITY", 2);
    		}
    	}
    	catch( Exception e)
    	{
    		// The exception is both printed and logged at SEVERE, and its message goes into
    		// ERROR_MSG for the caller.
    		e.printStackTrace();
    		output.put( "SEVERITY", 2);
    		output.put( "ERROR_MSG", e.getMessage());
    		output.put( "RESULT", "Failed to Create New Account");
    		LOGGER.log(Level.SEVERE, "Error occurred while adding an user in zoho directory", e);
    	}
		return output;
    }
    
    /**
     * Applies only the keys present in userData to an existing user, identified by zuid. Keys are
     * split into three grouped updates (profile, address, extended info) sent after the loop, plus
     * keys written immediately inside the loop (SEATING_LOCATION, OFFICE, EMAIL_ID, PASSWORD,
     * DESCRIPTION). Unknown keys are ignored by the default branch.
     */
    public JSONObject updateSingleUser( Long zuid, HashMap<String, Object> userData)
    {
    	JSONObject output = new JSONObject();
        output.put( "OPERATION_ID", 2);
        output.put( "SEVERITY", 0);
        // RESULT starts as JSON null and is only replaced inside the existence check, so an
        // unknown zuid returns RESULT null with severity 0 and changes nothing.
        output.put( "RESULT", JSONObject.NULL);
        // Collects one message per failed group (plus a possible manager error) so the final
        // summary can count failures.
        JSONArray errorMessage = new JSONArray();
        JSONArray successMessage = new JSONArray();
    	try
    	{
    		// A zuid that is null throws NullPointerException here, which the catch reports as
    		// severity 2.
    		if( ZohoDirectoryConstants.USER_API.getUserFromZUID(zuid.toString()) != null)
    		{
    	        String firstName = null;
    	        String lastName = null;
                String displayName = null;
                String language = null;
                // dateOfBirth and gender are passed to changeProfile as -1 when the caller did not
                // supply them.
                long dateOfBirth = -1L;
                int gender = -1 ;
                // Each counter records how many keys fell into its group; a group whose counter
                // stays 0 is not sent at all, so an update with only address keys never touches
                // the profile.
                int userProfileAttribute = 0;
                int userAddressAttribute = 0;
                int userExtendedInfoAttribute = 0;
                // Two separate Address objects: userAddress gets the personal fields and
                // workAddress the company, title, fax and telephone fields, and both go to
                // changeAddress together.
                Address userAddress = new Address();
                Address workAddress = new Address();
                // The builder only receives the fields actually supplied, and is built once after
                // the loop.
                Account.User.UserExtendedInfo.Builder userExtnInfoBuilder = Account.User.UserExtendedInfo.newBuilder();
                
    			// userData is a HashMap, so the immediate writes inside the loop run in hash
    			// order, not in the caller's insertion order; the grouped updates always run after
    			// the loop.
    			for ( Map.Entry<String, Object> userDataEntry : userData.entrySet())
    			{
    				switch( userDataEntry.getKey())
    				{
    					case "EMPLOYEE_ID":
                            userExtnInfoBuilder.setEmployeeId((String)userDataEntry.getValue());
                            userExtendedInfoAttribute++;
                            break;

                        case "MANAGER_ZUID":
                            // The value must be a numeric string; Long.valueOf on anything else
                            // throws and aborts the whole update through the catch. A manager
                            // equal to the user itself is rejected with severity 1 and not
                            // counted, e.g. zuid 42 with MANAGER_ZUID "42".
                            if( zuid.equals(Long.valueOf(( String)userDataEntry.getValue())))
                            {
                                output.put("SEVERITY", 1);
                                errorMessage.put("Cannot update manager. Manager cannot be same as user");
                            }
                            else {
                                userExtnInfoBuilder.setManagerZuid(((String)userDataEntry.getValue()));
                                userExtendedInfoAttribute++;
                            }
                            break;

                        case "STREET":
                            userAddress.setStreetAddr(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                            
                        case "PO_BOX":
                            userAddress.setPoBox((String)userDataEntry.getValue());
                            userAddressAttribute++;
                            break;
                        case "CITY":
                            userAddress.setCity(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                             break;
                        case "STATE_PROVINCE":
                            userAddress.setState(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "ZIP_POSTAL":
                            userAddress.setPostalCode(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "HOME_PHONE":
                            userAddress.setPhone(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "COUNTRY":
                            userAddress.setCountry(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "MOBILE":
                            userAddress.setMobile(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "COMPANY":
                            workAddress.setCompanyName(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "TITLE":
                            workAddress.setJobTitle(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "SEATING_LOCATION":
                            String seatingLocation = (String)userDataEntry.getValue();
                            // Address type 1 matches the type given to the work address in
                            // createSingleZohoUser. The seating location is written at once and
                            // not counted, so a null from POSTonPUT adds nothing to either message
                            // list.
                            Accounts.AddressURI addressURI = Accounts.getAddressURI( zaid, zuid, 1);
                            POSTonPUT(addressURI, Account.User.Address.newBuilder().setSeatingLocation(seatingLocation).build());
                            break;
                        case "OFFICE":
                            Account.User.UserLocation.Builder userLocationBuilder = Account.User.UserLocation.newBuilder();
                            Account.User.UserLocation userLocation  = userLocationBuilder.setLocationNameApl((String)userDataEntry.getValue())
                                    .setZuid(zuid.toString())
                                    .build();
                            // Written at once, keyed by this account and the user's zuid; it does
                            // not affect the three counters.
                            ZohoDirectoryConstants.USER_API.upsertUserLocation(zaid, userLocation);
                            break;
                        case "FAX":
                            workAddress.setFax(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "TELEPHONE_NUMBER":
                            workAddress.setPhone(((String)userDataEntry.getValue()));
                            userAddressAttribute++;
                            break;
                        case "EMAIL_ID":
                            String EmailId= (String)userDataEntry.getValue();
                            // The primary email and the password below are changed immediately
                            // through USER_API, and their outcome is only visible through
                            // exceptions.
                            ZohoDirectoryConstants.USER_API.changePrimaryEmail(zuid, EmailId);
                            break;
                        case "FIRST_NAME":
                            firstName = (String)userDataEntry.getValue();
                            userProfileAttribute++;
                             break;
                        case "LAST_NAME":
                            lastName = (String)userDataEntry.getValue();
                            userProfileAttribute++;
                            break;
                        case "PASSWORD":
                        	String Password = (String)userDataEntry.getValue();
                            ZohoDirectoryConstants.USER_API.resetPassword(zuid, Password);
                        	break;
                        case "DISPLAY_NAME":
                        	displayName= (String)userDataEntry.getValue();
                            userProfileAttribute++;
                            break;
                        case "DESCRIPTION":
                        	Account.User.Builder userDescBuilder = Account.User.newBuilder();
                            Accounts.UserURI userUri = Accounts.getUserURI(zaid,zuid);
                            // The description is written as a partial Account.User on the user URI
                            // and, like the seating location, is not reflected in the success or
                            // error lists.
                            POSTonPUT(userUri, userDescBuilder.setAboutMe((String)userDataEntry.getValue()).build());
                            break;
                        case "DATEOFBIRTH":
                        	dateOfBirth= (Long)userDataEntry.getValue();
                            userProfileAttribute++;
                            break;
                        case "GENDER":
                        	// Any string other than "M" or "F", for example "X", becomes 2; a null
                        	// value throws here and fails the whole update.
                        	String genderStr = (String)userDataEntry.getValue();
                            // 1 = male, 0 = female, 2 = unspecified
                            gender = genderStr.equals("M") ? 1 : genderStr.equals("F") ? 0 : 2;
                            userProfileAttribute++;
                            break;
                        case "LANGUAGE":
                        	language=(String)userDataEntry.getValue();
                            userProfileAttribute++;
                            break;
    					default : break;
    				}
    					
    			}
    			
                // changeProfile reports success by returning 1; any other return value counts as a
                // failed profile update.
                if (userProfileAttribute > 0) {
                    if(ZohoDirectoryConstants.USER_API.changeProfile(zuid.toString(), firstName, lastName, displayName, gender, null,language, null,
                    		dateOfBirth, null)!=1) {
                        output.put("SEVERITY", 1);
                        errorMessage.put("Unable to update the user profile");
                    }
                    else
                    	successMessage.put("User Profile updated successfully");
    			}
    			// Both address objects are sent even when only one of them received fields.
    			if(userAddressAttribute>0)
                {
                    if( !ZohoDirectoryConstants.USER_API.changeAddress(zuid, userAddress, workAddress) )
                    {
                        output.put("SEVERITY", 1);
                        errorMessage.put("Unable to update the user address");
                    }
                    else
                    	successMessage.put("User Address updated successfully");
                    
                }
                // The builder is built here, after every EMPLOYEE_ID and MANAGER_ZUID entry has
                // been applied.
                if(userExtendedInfoAttribute>0) {
                    if (!ZohoDirectoryConstants.USER_API.updateUserExtendedInfo(zuid.toString(), userExtnInfoBuilder.build())) {
                        output.put("SEVERITY", 1);
                        errorMessage.put("Unable to update the User Extended Info");
                    }
                    else
                    	successMessage.put("User Extended Info updated successfully");
                }                    
                
                // The summary is chosen by error count: 0 gives full success, 3 or more gives
                // severity 2, and 1 or 2 keeps the severity 1 already set. For example, a
                // self-manager error plus failed profile and address updates makes 3 entries and
                // is reported as a complete failure, while a single failed address update is
                // reported as partial.
                if(errorMessage.length() == 0)
                {
                    output.put("RESULT", "User Details Updated Successfully");
                }
                else if(errorMessage.length() >= 3)
                {
                    output.put("SEVERITY", 2);
                    output.put("RESULT", "Failed to Update User Details");
                    output.put("ERROR_MSG",errorMessage);
                }
                else {
                    // The partial result string embeds both JSON arrays in their text form, and
                    // ERROR_MSG carries the error array itself.
                    output.put("RESULT",  "Some of the details failed to update:"+ errorMessage+ "and" +successMessage);
                    output.put("ERROR_MSG", errorMessage);
                }
                    
    		}	
    	}
    	catch ( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put("ERROR_MSG", e.getMessage());
    		output.put( "RESULT", "Failed to Update the User");
    		LOGGER.log(Level.SEVERE, "Error occurred while updating an user in zoho directory", e);
    	}
		return output;
    }
    
    /**
     * Clears the lock by writing lockedUntil -1 to the user's extended info. A null from POSTonPUT
     * only changes RESULT to the failure text; SEVERITY becomes 2 only when an exception is
     * thrown.
     */
    public JSONObject unlockSingleUser( Long zuid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 3);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		Accounts.UserExtendedInfoURI userExtendedInfoURI = Accounts.getUserExtendedInfoURI( zaid, zuid);
    		// POSTonPUT returns null on a ResourceException, so a non-null URI is taken as
    		// success.
    		if( POSTonPUT( userExtendedInfoURI, Account.User.UserExtendedInfo.newBuilder().setLockedUntil(-1L).build()) != null)
    			output.put( "RESULT", "UNLOCK USER OPERATION SUCCESSFUL");
    		else
    			output.put( "RESULT", "UNLOCK USER FAILED");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "UNLOCK USER FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing unlock user operation", e);
    	}
		return output;
    }
    
    /**
     * Success is assumed whenever resetPassword returns without throwing; its return value is not
     * checked.
     */
    public JSONObject resetPasswordSingleUser( Long zuid, String newPassword)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 4);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		ZohoDirectoryConstants.USER_API.resetPassword(zuid, newPassword);
    		output.put( "RESULT", "RESET PASSWORD SUCCESSFUL");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "RESET PASSWORD FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing resetPasswordSingleUser operation", e);
    	}
		return output;
    }
    
    /**
     * As with password reset, any return from deleteUser without an exception is reported as
     * success.
     */
    public JSONObject deleteSingleUser( Long zuid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 5);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		ZohoDirectoryConstants.USER_API.deleteUser( zuid);
    		output.put( "RESULT", "DELETE USER SUCCESSFUL");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "DELETE USER FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing deleteSingleUser operation", e);
    	}
		return output;
    }
    
    /**
     * Status 1 is the same status createSingleZohoUser gives new accounts, while disableSingleUser
     * writes 0.
     */
    public JSONObject enableSingleUser( Long zuid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 6);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		Accounts.UserURI userURI = Accounts.getUserURI( zaid, zuid);
    		// Only the status field is set on the message sent to the user URI.
    		if( POSTonPUT(userURI, Account.User.newBuilder().setUserStatus(1).build()) != null)
    			output.put( "RESULT", "USER STATUS SET SUCCESSFULLY");
    		else
    			output.put( "RESULT", "CHANGE USER STATUS FAILED");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "CHANGE USER STATUS FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing enableSingleUser operation", e);
    	}
		return output;
    }
    
    /**
     * Mirrors enableSingleUser with status 0; both report a null POSTonPUT result only through
     * RESULT, leaving severity at 0.
     */
    public JSONObject disableSingleUser( Long zuid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 7);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		Accounts.UserURI userURI = Accounts.getUserURI( zaid, zuid);
    		if( POSTonPUT(userURI, Account.User.newBuilder().setUserStatus(0).build()) != null)
    			output.put( "RESULT", "USER STATUS SET SUCCESSFULLY");
    		else
    			output.put( "RESULT", "CHANGE USER STATUS FAILED");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "CHANGE USER STATUS FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing disableSingleUser operation", e);
    	}
		return output;
    }
    
    /**
     * Adds one member through the group API and reports success unless that call throws.
     */
    public JSONObject addSingleUserToGroup( Long zuid, Long zgid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 8);
    	output.put( "SEVERITY", 0);
    	try
    	{
    		ZohoDirectoryConstants.GROUP_API.addMemberInGroup(zgid, zuid, false, false, true);
    			output.put( "RESULT", "USER ADDED TO GROUP SUCCESSFULLY");
    	}
    	catch( Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "ADDING MEMBER TO GROUP FAILED");
    		output.put( "ERROR_MSG", e.getMessage());
    		LOGGER.log(Level.SEVERE, "Error while performing addSingleUserToGroup operation", e);
    	}
		return output;
    }
    
    /**
     * Runs resetPasswordSingleUser for each zuid in array order, so one failing user does not stop
     * the rest. Each row is an object keyed by the zuid's string form, e.g. {"1001": {...}}. A
     * null array throws; an empty one gives an empty RESULT array. The outer object carries no
     * SEVERITY, so callers must read each row.
     */
    public JSONObject resetPasswordBulkUsers( Long[] zuids, String newPassword)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 9);
    	JSONArray results = new JSONArray();
    	for( Long zuid: zuids)
    	{
    		JSONObject resultRow = new JSONObject();
    		resultRow.put(String.valueOf(zuid), resetPasswordSingleUser(zuid, newPassword));
    		results.put( resultRow);
    	}
		// RESULT here is an array of per-user result objects, unlike the string RESULT of the
		// single-user methods.
		output.put( "RESULT", results);
    	return output;
    }
    
    /**
     * Same per-user loop and row shape as resetPasswordBulkUsers, delegating to enableSingleUser.
     */
    public JSONObject enableBulkUsers( Long[] zuids)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 10);
        JSONArray results = new JSONArray();
        for( Long zuid: zuids)
    	{
            JSONObject resultRow = new JSONObject();
    		resultRow.put(String.valueOf(zuid), enableSingleUser(zuid));
    		results.put( resultRow);
    	}
		output.put( "RESULT", results);
    	return output;
    }
    
    /**
     * Same per-user loop and row shape, delegating to disableSingleUser.
     */
    public JSONObject disableBulkUsers( Long[] zuids)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 11);
    	JSONArray results = new JSONArray();
    	for( Long zuid: zuids)
    	{
    		JSONObject resultRow = new JSONObject();
    		resultRow.put(String.valueOf(zuid), disableSingleUser(zuid));
    		results.put( resultRow);
    	}
		output.put( "RESULT", results);
    	return output;
    }
    
    /**
     * Same per-user loop and row shape, delegating to deleteSingleUser; users are deleted one call
     * at a time.
     */
    public JSONObject deleteBulkUsers( Long[] zuids)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 12);
    	JSONArray results = new JSONArray();
    	for( Long zuid: zuids )
    	{
    		JSONObject resultRow = new JSONObject();
    		resultRow.put(String.valueOf(zuid), deleteSingleUser(zuid));
    		results.put( resultRow);
    	}
		output.put( "RESULT", results);
    	return output;
    }
    
    /**
     * Same per-user loop and row shape, delegating to unlockSingleUser.
     */
    public JSONObject unlockBulkUsers( Long[] zuids)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 13);
    	JSONArray results = new JSONArray();
    	for( Long zuid: zuids)
    	{
    		JSONObject resultRow = new JSONObject();
    		resultRow.put(String.valueOf(zuid), unlockSingleUser(zuid));
    		results.put( resultRow);
    	}
		output.put( "RESULT", results);
    	return output;
    }
    
    /**
     * Unlike the other bulk methods this makes a single group API call for all zuids, so the
     * result is one success or failure for the whole array. The catch here adds no ERROR_MSG.
     */
    public JSONObject addBulkUsersToGroup( Long[] zuids, Long zgid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 14);
    	output.put( "SEVERITY", 0);
    	try 
    	{
    		// zaaid is parsed to a long here; a non-numeric value throws and is reported as a
    		// failure.
    		if( ZohoDirectoryConstants.GROUP_API.addMembersInGroup(Long.parseLong(zaaid), zgid,zuids, 0))
    			output.put( "RESULT", "USERS ADDED SUCCESSFULLY TO GROUP");
    		else
    		{
    			output.put( "SEVERITY", 2);
    			output.put( "RESULT", "ADDING USERS TO GROUP FAILED");
    		}
    	}
    	catch(Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "ADDING USERS TO GROUP FAILED");
    		LOGGER.log(Level.SEVERE, "Error while performing addBulkUsersToGroup operation", e);
    	}
		return output;
    }
    
    /**
     * Reports the boolean from deleteMemberFromGroup directly; like addBulkUsersToGroup, failures
     * carry no ERROR_MSG.
     */
    public JSONObject removeSingleUserFromGroup( Long zuid, Long zgid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 15);
    	output.put( "SEVERITY", 0);
    	try 
    	{
    		if( ZohoDirectoryConstants.GROUP_API.deleteMemberFromGroup(zuid, zgid))
    			output.put( "RESULT", "USER REMOVED SUCCESSFULLY FROM GROUP");
    		else
    		{
    			output.put( "SEVERITY", 2);
    			output.put( "RESULT", "FAILED TO REMOVE USER FROM GROUP");
    		}
    	}
    	catch(Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "FAILED TO REMOVE USER FROM GROUP");
    		LOGGER.log(Level.SEVERE, "Error while performing removeSingleUserFromGroup operation", e);
    	}
		return output;
    }
    
    /**
     * One group API call for the whole array, with the same result texts as
     * removeSingleUserFromGroup.
     */
    public JSONObject removeBulkUsersFromGroup( Long[] zuids, Long zgid)
    {
    	JSONObject output = new JSONObject();
    	output.put( "OPERATION_ID", 16);
    	output.put( "SEVERITY", 0);
    	try 
    	{
    		if( ZohoDirectoryConstants.GROUP_API.deleteMembersFromGroup( zgid, zuids) )
    			output.put( "RESULT", "USER REMOVED SUCCESSFULLY FROM GROUP");
    		else
    		{
    			output.put( "SEVERITY", 2);
    			output.put( "RESULT", "FAILED TO REMOVE USER FROM GROUP");
    		}
    	}
    	catch(Exception e)
    	{
    		output.put( "SEVERITY", 2);
    		output.put( "RESULT", "FAILED TO REMOVE USER FROM GROUP");
    		LOGGER.log(Level.SEVERE, "Error while performing removeBulkUsersFromGroup operation", e);
    	}
		return output;
    }
    
    /**
     * Seeds the organisation with four fixed locations, each created from an Address holding the
     * same name. Returns false only when an API call throws; an exception from getZOID happens
     * before the try and reaches the caller.
     */
    public static boolean addOrgLocation()
    {
    	boolean result = true;
        long zoid = getZOID();
    	try
    	{
    		// Locations are added only when the organisation has none, so calling this again on a
    		// seeded organisation changes nothing.
    		if( ZohoDirectoryConstants.ORG_API.getAllOrgLocation(zoid) == null)
    		{
    			Address tuticorin = new Address("Tuticorin");
        		Address coimbatore = new Address("Coimbatore");
        		Address madurai = new Address("Madurai");
        		Address chennai = new Address("Chennai");
        		
    			ZohoDirectoryConstants.ORG_API.addOrgLocation(zoid,  "Tuticorin", tuticorin);
    			ZohoDirectoryConstants.ORG_API.addOrgLocation(zoid,  "Coimbatore", coimbatore);
    			ZohoDirectoryConstants.ORG_API.addOrgLocation(zoid,  "Madurai", madurai);
    			ZohoDirectoryConstants.ORG_API.addOrgLocation(zoid,  "Chennai", chennai);
    		}
    	}
    	catch( Exception e)
    	{
    		result = false;
    		LOGGER.log(Level.SEVERE, e.getMessage(), e);
    	}
    	return result;
    }
    /**
     * Creates a group in the current organisation with the current user's zuid passed to addGroup,
     * and returns the new group ID.
     */
    public long createSingleGroup(String groupName) {

        // -1 is returned when addGroup throws, so callers must check for it.
        long zgid = -1;

        try {
             zgid = ZohoDirectoryConstants.GROUP_API.addGroup(getZOID(), groupName, null, Long.parseLong(IAMUtil.getCurrentUser().getZuid()), null, null);
        } catch ( Exception e) {
            LOGGER.log(Level.SEVERE, "Error while performing createSingleGroup operation", e);
        }
        return zgid;
    }

    /**
     * Returns null both when the organisation has no IAM groups and when a call fails, so callers
     * must handle null.
     */
    public ArrayList<Group> getOrgGroupList() {
        ArrayList<Group> orgGroupList = null;
        try {
            // The count check avoids the list call for an empty organisation; the list call
            // fetches at most the range given by 1 and 1000.
            if(ZohoDirectoryConstants.GROUP_API.getOrgGroupsCount(getZOID()) != 0) {
                orgGroupList = (ArrayList) ZohoDirectoryConstants.GROUP_API.getOrgGroups(getZOID(), AccountsConstants.GroupType.IAM.getType(),1, 1000);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while performing getOrgGroupList operation", e);
        }
        return orgGroupList;
    }
    
    /**
     * Like getOrgGroupList, returns null for an empty organisation and on error, and otherwise the
     * raw list cast to ArrayList.
     */
    public ArrayList<User> getOrgActiveUserList() {
        ArrayList<User> orgUserList = null;
        try {
            if( ZohoDirectoryConstants.ORG_API.getOrgUsersCount(getZOID())!=0) {
                orgUserList = (ArrayList) ZohoDirectoryConstants.ORG_API.getOrgUsers(getZOID(), 1, 1, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Error while performing getOrgActiveUserList operation", e);
        }
        return orgUserList;
    }
    
    /**
     * Reads one user together with its email, extended info, location and address sub-resources in
     * a single GET, so the returned message carries those nested records. Returns null when GET
     * finds nothing or the request fails.
     */
    public static Account.User getOrgUser(Long zuid) {
        Account.User user = null;
        Long zaid = Long.valueOf(IAMUtil.getCurrentUser().getZaid());
        // Each addSubResource call adds one related table to the same request; removing one drops
        // that part from the returned user.
        Accounts.UserURI userURI = ((Accounts.UserURI) Accounts.getUserURI(zaid, zuid).addSubResource(Accounts.RESOURCE.USER.table())
				.addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USEREXTENDEDINFO.table())
				.addSubResource(Accounts.RESOURCE.USERLOCATION.table()).addSubResource(Accounts.RESOURCE.ADDRESS.table()));
        user = (Account.User) GET(userURI);
        return user;
    }
    /**
     * Returns the first message from GETS, or null when GETS returned null or an empty array.
     */
    public static com.zoho.protobuf.Message GET(com.zoho.resource.URI uri)
	{
		com.zoho.protobuf.Message[] m = GETS(uri);
		// Any further messages beyond the first are ignored.
		return m != null && m.length > 0 ? m[0] : null;
	}
    
    /**
     * A ResourceException is logged only at FINE and turned into null, so callers see a failed
     * request and an absent resource the same way.
     */
    public static com.zoho.protobuf.Message[] GETS(com.zoho.resource.URI uri)
	{
		try
		{
			return setAuthHeader(uri).GETS();
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.FINE, null, ex);
			return null;
		}
	}

	/**
	 * Prepares a URI before any request: it disables mail unless the URI's send.mail attribute is
	 * "true", then attaches an auth header if none is set. A null URI is returned as is.
	 */
	public static com.zoho.resource.URI setAuthHeader(com.zoho.resource.URI uri)
	{
		if (uri != null)
		{
			// The header is added whenever the attribute is missing or anything other than "true",
			// case-insensitively.
			if (!"true".equalsIgnoreCase((String) uri.getAttribute("send.mail")))
			{
				uri.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true");
			}
			// A header built from the current ticket takes priority; the fallback below is used
			// only when the URI already has a header or there is no ticket.
			if ((uri.getAuthHeader() == null || "".equals(uri.getAuthHeader().toString())) && (IAMUtil.getCurrentTicket() != null))
			{
				com.zoho.resource.AuthHeader ah = com.zoho.resource.AuthHeader.getInstance(IAMUtil.getCurrentTicket(), (String) AccountsConfiguration.COOKIE_DOMAIN.getValue());
				if (IAMUtil.getCurrentUser() != null)
				{
					ah.setZaid(IAMUtil.getCurrentUser().getZaid());
					// Parsing and re-joining normalises the zuid string, e.g. "007" becomes "7",
					// and a non-numeric zuid throws NumberFormatException from here.
					ah.setZuid(Long.parseLong(IAMUtil.getCurrentUser().getZuid()) + "");
				}
				return uri.setAuthHeader(ah);
			}
			else if (AccountsUtil.getCurrentAuthHeader() != null && !"".equals(AccountsUtil.getCurrentAuthHeader().toString()))
			{
				// Reuses the thread's current auth header when the ticket branch did not apply; if
				// neither applies the URI keeps whatever header it had.
				return uri.setAuthHeader(AccountsUtil.getCurrentAuthHeader());
			}
		}
		return uri;
	}

	/**
	 * Sends the message to the URI after setAuthHeader and returns the URI from POSTONPUT, or null
	 * on a ResourceException. Callers in this class treat a non-null result as success; other
	 * runtime exceptions are not caught here.
	 */
	public static com.zoho.resource.URI POSTonPUT(com.zoho.resource.URI uri, com.zoho.protobuf.Message m)
	{
		try
		{
			return setAuthHeader(uri).POSTONPUT(m);
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.FINE, null, ex);
			return null;
		}
	}
}
