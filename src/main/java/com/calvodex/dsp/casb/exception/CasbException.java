/*
 * Groups two checked exceptions for rejected agent requests. Each builds its message from the
 * received key, and the mismatch exception also includes the agent alias.
 */
package com.calvodex.dsp.casb.exception;

public class CasbException {
	
	
	public static class CasbAgentAuthException extends Exception {
	    public CasbAgentAuthException(String encApiKey) {
	        super("Invalid Request :: ( UnKnown EncApiKey or Agent Deleted) : Recieved EncApiKey - " + encApiKey);
	    }
	}
	
	public static class CasbAgentEncApiMismatchException extends Exception {
	    public CasbAgentEncApiMismatchException(String alias, String encApiKey) {
	        super(" Invalid Request from Agent : " + alias + " :: ( Alias Mismatch with EncApiKey ) : Recieved EncApiKey - " + encApiKey);
	    }
	}

}
