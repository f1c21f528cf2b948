/*
 * A checked exception that carries a technical description together with a user-facing message and
 * code. The first two constructors build the description from file, method and optional API parts,
 * and leave the user code empty. The third passes an int code and the description through
 * constructUserFriendlyErrorMsg, which picks a known account status or falls back to the raw text.
 * The constructors are package-private, so only classes in this package can create it.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.office365.configuration.AccountStatus;

import org.json.JSONObject;

public class NativeException extends Exception
{
	/**
	 * Only ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION is tested in this class, and it is compared
	 * by ordinal (3). Reordering the constants changes which int codes match.
	 */
	public enum PSErrorCodes{
		ERROR_GETTING_ORGANIZATION_DETAILS,
		ERROR_GRANTING_IMPERSONATION,
		ERROR_ENUMERATING_MAILBOXES,
		ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION;
	}
	/**
	 * Holds the same text that is passed to the superclass as the exception message.
	 */
	String exceptionDescription ;
	String userFriendlyErrorMsg;
	String userFriendlyErrorCode;

	
	public String getUserFriendlyErrorMsg() {
		return userFriendlyErrorMsg;
	}
	public String getUserFriendlyErrorCode() {
		return userFriendlyErrorCode;
	}
    /**
     * Example: ("A.java", "run", "Connect", "5", "denied", ...) yields the description
     * "A.java:run()::Connect failed : Error Code = 5, Message = denied". The user message is the
     * raw errorMessage "denied".
     */
    NativeException(String fileName, String methodName, String apiName, String errorCode, String errorMessage,String displayMessage)
    { 
        super(fileName +":"+methodName+"()::"+apiName + " failed : Error Code = "+ errorCode + ", Message = " + errorMessage);
        this.exceptionDescription=fileName +":"+methodName+"()::"+apiName + " failed : Error Code = "+ errorCode + ", Message = " + errorMessage;
        this.userFriendlyErrorMsg=errorMessage;
        this.userFriendlyErrorCode="";
    }
    
    /**
     * The description becomes "file:method()::" followed by displayMessage, and the user message
     * is displayMessage on its own.
     */
    NativeException(String fileName, String methodName, String displayMessage)
    {
        super(fileName +":"+methodName+"()::" + displayMessage);
        this.exceptionDescription=fileName +":"+methodName+"()::" + displayMessage;
        this.userFriendlyErrorMsg=displayMessage;
        this.userFriendlyErrorCode="";
    }
    
    NativeException(String exceptionDescription,int errorCode){
    	super(exceptionDescription);
    	this.exceptionDescription=exceptionDescription;
    	// Every branch of constructUserFriendlyErrorMsg puts both keys, so neither getString call
    	// can miss.
    	JSONObject errorInfo=constructUserFriendlyErrorMsg(errorCode, exceptionDescription);
    	this.userFriendlyErrorCode=errorInfo.getString("ERROR_CODE");
        this.userFriendlyErrorMsg=errorInfo.getString("ERROR_MSG");
    }
    
    /**
     * The int code is checked first, so a matching code wins whatever the text says. After that,
     * the substring tests run in order and the first match wins. Text holding both "Access is
     * denied" and "NoPrivileges" maps to AUTHENTICATION_FAILED. The tests are case-sensitive. A
     * null description throws NullPointerException unless the code branch matched first.
     */
    public JSONObject constructUserFriendlyErrorMsg(int errorCode,String exceptionDescription){
    	JSONObject errorInfo=new JSONObject();
    	if(errorCode==PSErrorCodes.ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION.ordinal()){
    		errorInfo.put("ERROR_CODE",AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getKey());
    		errorInfo.put("ERROR_MSG",AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg());
    	}
    	else if(exceptionDescription.contains("We can't sign you in with this credential because your domain isn't available")){
    		errorInfo.put("ERROR_CODE","");
    		// Joins the four network messages inside one ordered-list element and leaves the code
    		// empty.
    		errorInfo.put("ERROR_MSG","<ol class='rmp-pl-20'>"+
    									AccountStatus.POWERSHELL_NETWORK_ERROR_1.getMsg()+
    									AccountStatus.POWERSHELL_NETWORK_ERROR_2.getMsg()+
    									AccountStatus.POWERSHELL_NETWORK_ERROR_3.getMsg()+
    									AccountStatus.POWERSHELL_NETWORK_ERROR_4.getMsg()+
    								 "</ol>");
    	}
    	else if(exceptionDescription.contains("Access is denied")
    			||exceptionDescription.contains("InvalidCreds")
    			||exceptionDescription.contains("The user name or password is incorrect")){
    		errorInfo.put("ERROR_CODE",AccountStatus.AUTHENTICATION_FAILED.getKey());
    		errorInfo.put("ERROR_MSG",AccountStatus.AUTHENTICATION_FAILED.getMsg());
    	}
    	else if(exceptionDescription.contains("NoPrivileges")
    		||exceptionDescription.contains("is not recognized as the name of a cmdlet, function, script file, or operable program")){
    		errorInfo.put("ERROR_CODE", AccountStatus.NO_ADMIN_PRIVILEGE.getKey());
    		errorInfo.put("ERROR_MSG", AccountStatus.NO_ADMIN_PRIVILEGE.getMsg());
    	}
    	else if(exceptionDescription.contains("Failed to resolve tenant name from SMTP address")){
    		errorInfo.put("ERROR_CODE", "");
    		errorInfo.put("ERROR_MSG", "Please choose the correct Azure environment.");
    	}
    	else if(exceptionDescription.contains("50079")
    			||exceptionDescription.contains("multi-factor authentication")){
    		errorInfo.put("ERROR_CODE", AccountStatus.MFA_ENABLED_ACCOUNT.getKey());
    		errorInfo.put("ERROR_MSG", AccountStatus.MFA_ENABLED_ACCOUNT.getMsg());
    	}
    	else{
    		// No rule matched, so the raw description is shown to the user with an empty code.
    		errorInfo.put("ERROR_CODE", "");
    		errorInfo.put("ERROR_MSG", exceptionDescription);
    	}
    	return errorInfo;
    }
}
