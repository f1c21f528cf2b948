package com.calvodex.apminsight.common.response;

public enum ResponseCode implements ResponseCodeConstants {
	 INSTANCE_ADD_FAILED_ADMINSERVER(100,"Instance cannot be added in Admin Server. Point agent to a Managed Server", RESPONSE_SEVERE),
	 LICENSE_OK(700, "License check successfully completed.", RESPONSE_MESSAGE),
     LICENSE_EXPIRED(701, "License expired. Kindly update license!",RESPONSE_SEVERE),
     LICENSE_INSTANCES_EXCEEDED(702, "Number of instances supported for this license exceeds the limit.",RESPONSE_SEVERE),
     INSTANCE_ADD_FAILED(703, "Internal server error occured while evaluating license. Try to connect after sometime.", RESPONSE_MESSAGE),
	 INSUFFICIENT_CREDITS(704, "Insufficient credits in user account!",RESPONSE_SEVERE),
     DELETE_AGENT(900, "Delete the agent.", RESPONSE_SEVERE),
     INVALID_AGENT(901, "Invalid the agent.", RESPONSE_MESSAGE),
     UNMANAGE_AGENT(910, "Unmanage the agent.", RESPONSE_MESSAGE),
     MANAGE_AGENT(911, "Manage the agent.", RESPONSE_MESSAGE),
     AGENT_LICENSE_UPDATED(915, "Agent license updated.", RESPONSE_MESSAGE),
     AGENT_COFIG_UPDATED(920, "Agent config updated.", RESPONSE_MESSAGE),
     GENERATE_THREAD_DUMP(911,"Generate thread dump", RESPONSE_MESSAGE),
     DOWN_APPLICATION(810,"Application not communicating", RESPONSE_MESSAGE),
     NEW_LICENSE_KEY(921,"License key changed", RESPONSE_MESSAGE)
    ;
	
     private final Integer responseCode;
     private final String responseMessage;
     private final Integer responseType;
     
     /**
      * Constuctor for response code
      * @param responseCode 
      * @param responseMessage
      * @param responseType
      */
     private ResponseCode(Integer responseCode, String responseMessage, Integer responseType) {
    	this.responseCode=responseCode;
     	this.responseMessage=responseMessage;
     	this.responseType=responseType;
 	}
     
     @Override
 	public Integer getResponseCode() {
 		return this.responseCode;
 	}
 	
 	@Override
 	public String getResponseMessage() {
 		return this.responseMessage;
 	}
 	
 	@Override
 	public Integer getResponseCodeType() {
 		return this.responseType;	
 	}
 	
 	/**
 	 * Returns the actual response code constant for particular error enum
 	 */
 	@Override
 	public String toString() {
 		// This gives the numeric code, e.g. "701" for LICENSE_EXPIRED, so string concatenation
 		// carries the code. valueof(String) matches names only, so "701" returns null there.
 		return getResponseCode().toString();
 	}
    
     /**
      * Returns the instance of ResponseCode for specified string from request
      * @param responseCode
      * @return
      */
     public static ResponseCode valueof(String responseCode) 
     {
     	for(ResponseCode respCode : ResponseCode.values()) 
     	{
     		// Containment is case-sensitive while the exact name check ignores case, and the first
     		// constant in declaration order wins. UNMANAGE_AGENT is declared before MANAGE_AGENT,
     		// so "UNMANAGE_AGENT" resolves to itself and not to MANAGE_AGENT. A null argument
     		// throws NullPointerException at contains.
     		if(respCode.name().equalsIgnoreCase(responseCode) || responseCode.contains(respCode.name()))	//If the response code passed is equal to name or contains name in the appended response code
     		{
     			return respCode;
     		}
     	}
     	return null;
     }
     
     /**
      * Returns the instance of ResponseCode for specified numeric response code
      * @param responseCode
      * @return
      */
     public static ResponseCode valueof(Integer responseCode) 
     {
     	for(ResponseCode respCode : ResponseCode.values()) 
     	{
     		// The first constant in declaration order with an equal code is returned, so 911
     		// yields MANAGE_AGENT and never GENERATE_THREAD_DUMP.
     		if(respCode.getResponseCode().equals(responseCode))	//If the response code passed is equal to the numeric code of this constant
     		{
     			return respCode;
     		}
     	}
     	return null;
     }
     
     /**
      * Returns the corresponding ResponseCode 
      * @param responseCode
      * @return
      */
     public static ResponseCode getResponseCode(String responseCode)
     {
    	 try
    	 {
    		 // The null check keeps valueof(String) from throwing on a null argument.
    		 return responseCode!=null ? valueof(responseCode) : null;	//returns null if responseCode parameter is null   		 
    	 }
    	 catch(Exception e)
    	 {
    		 return null;
    	 }
     }

}
