/*
 * Changes or resets Oracle EBS passwords, unlocks accounts and validates user credentials by
 * running anonymous PL/SQL blocks over a connection obtained from OracleDBAuthentication. Each
 * operation connects with the details JSON, binds the upper-cased user name, reads a one-character
 * flag from an out parameter and records a message key under sSTATUS or eSTATUS. The connection is
 * closed in each operation's finally block. All operations write to the one status object, which
 * getStatus later turns into a display message.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.ebs;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db.OracleDBAuthentication;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db.OracleDBException;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

import org.json.JSONObject;

public class OracleEBSHandler extends IDMBasePasswordSyncAppImpl {
		private static Logger logger = Logger.getLogger("IDMFLogger");
		private JSONObject host = null;
		/**
		 * Shared by every operation and never cleared in this class, so a key set by an earlier
		 * call on the same instance stays until it is overwritten.
		 */
		private JSONObject status = new JSONObject();
		private OracleConnection oracleConnection;
		private OracleDBAuthentication oracleauth = null;
		private static final String CHANGE_PWD_ACTION = "changePassword";
		private static final String RESET_PWD_ACTION = "resetPassword";
		
		public OracleEBSHandler(){
			oracleauth = new OracleDBAuthentication();
		}
		
		/**
		 * Failures are recorded in status rather than thrown. The operation argument only selects
		 * the message key, and a value other than the two action constants logs but records no
		 * key.
		 */
		public void updatePassword(JSONObject details, String operation) throws Exception{
			
			try{
				oracleConnection = oracleauth.getOracleDBConnection(details);
				String username = ((String)details.get("END_USER_NAME")).toUpperCase();
	       		String newPassword = (String)details.get("NEW_PASSWORD");
	       		
	       		/*Connecting to Oracle ebs and updating the password*/
	       		
	       		String call = "declare x BOOLEAN; y varchar2(2); "
		           			+"begin x := apps.FND_USER_PKG.changePassword(?,?); "+				           			
		           			"if x !=TRUE then y := 'N'; else y :='Y'; end if; ? := y; end;";
		        // The block turns the BOOLEAN from FND_USER_PKG.changePassword into 'Y' or 'N' so
		        // it can come back through a VARCHAR out parameter; placeholder 1 is the user, 2
		        // the new password, 3 the result.
		        CallableStatement cstmt = oracleConnection.prepareCall(call);
		        cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
		        cstmt.setString(1, username.toUpperCase());  
		        cstmt.setString(2, newPassword);  
		        cstmt.executeUpdate();
		        // Only 'Y' counts as success; 'N' or any other value takes the failure branch.
		        if(cstmt.getString(3).equalsIgnoreCase("Y")){
		        	logger.log(Level.INFO, "Password "+operation+" in Oracle ebs for the user: {0} has done", (String)details.get("END_USER_NAME"));
		        	if(operation.equals(CHANGE_PWD_ACTION)){
		        	status.put("sSTATUS", "idm.nonad.pwdsync.oracle_ebs.password_change_success"); }
		        	else if(operation.equals(RESET_PWD_ACTION)){
		        	status.put("sSTATUS", "idm.nonad.pwdsync.oracle_ebs.password_reset_success");
		        	}
		        }else{
		        	logger.log(Level.INFO, "Password "+operation+" in Oracle ebs for the user: {0} has failed", (String)details.get("END_USER_NAME"));
		        	if(operation.equals(CHANGE_PWD_ACTION)){
		        	status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.password_change_failure");
		        	}
		        	else if(operation.equals(RESET_PWD_ACTION)){
			        	status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.password_reset_failure");
			        }
		        }
		        cstmt.close();
			}catch (SQLException sqle) {
				// SQL errors are mapped by a substring of the message, and unmatched codes become
				// reset_internal_error whichever operation ran.
				if(sqle.getMessage().contains("ORA-01918")){
					status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.user_not_found");
				}else if(sqle.getMessage().contains("ORA-00922")){
					status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.password_complexity_mismatch");
				}
				else{
					status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.reset_internal_error");
				}
				logger.log(Level.SEVERE, "Exception :: ", sqle);
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception :: ", e);		
				status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.reset_internal_error");
			}	
			finally{			
				// Runs after both success and failure, so the connection opened above is released
				// in every case.
				oracleauth.closeConnection(oracleConnection);
			}
			
		}

		@Override
		public void resetPassword(JSONObject details) {
			try{
	        	updatePassword(details, RESET_PWD_ACTION);
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception in oracle EBS reset password  :: ", e);
			}
		}

		@Override
		public void changePassword(JSONObject details) {
			try{
        		updatePassword(details, CHANGE_PWD_ACTION);
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception in oracle EBS change password  :: ", e);
			}	
		}

		@Override
		public void unlockUser(JSONObject details) throws Exception {
			try{
        		oracleConnection = oracleauth.getOracleDBConnection(details);
				String username = ((String)details.get("END_USER_NAME")).toUpperCase();
				// EnableUser's BOOLEAN is mapped to 'S' on true and 'N' otherwise, returned
				// through out parameter 2.
				String call ="declare x BOOLEAN; y varchar2(2);"+
	           			"begin x := apps.FND_USER_PKG.EnableUser (?); if x "+
	           			 "then y := 'S'; else y :='N'; end if; ? := y;"+
	           			 "end;";
	           	CallableStatement cstmt = oracleConnection.prepareCall(call); 
	            cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
	            cstmt.setString(1, username.toUpperCase());
	            cstmt.executeUpdate();
	            
	            if(cstmt.getString(2).equalsIgnoreCase("S")){
	            	status.put("sSTATUS", "idm.nonad.pwdsync.oracle_ebs.unlock_success");
	            }else{
	            	status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.unlock_failure");
	            }
	            cstmt.close();	            
        	}catch (SQLException sqle) {
	            logger.log(Level.SEVERE, "Exception :: ", sqle);
        		// A matching message substring gives user_not_found; any other SQL error gives
        		// account_unlock_failed.
        		if(sqle.getMessage().contains("ORA-01918")){
        			status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.user_not_found");
        		}else{
        			status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.account_unlock_failed");	            
    	        }
	        }catch(Exception e){
	            logger.log(Level.SEVERE, "Exception :: ", e);
	            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.account_unlock_failed");
	        }finally{
	            
	            oracleauth.closeConnection(oracleConnection);
	        }
		}

		
		
		@Override
		public JSONObject getUserDetails(JSONObject details) throws Exception {
			
			// Returns null for every input.
			return null;
		}

		/**
		 * Returns true only when the credential check yields 'Y'. Every other path, including an
		 * empty user name or password, ends at the OracleDBException built from eSTATUS.
		 */
		@Override
		public boolean connectAccount(JSONObject details) throws Exception {
			
			// The copy is rebuilt from the JSON text, so swapping in the admin credentials leaves
			// the caller's details unchanged.
			JSONObject adminDetails = new JSONObject(details.toString());
			try{
				adminDetails.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
				adminDetails.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
        		// USER_NAME and PASSWORD still hold the end user's credentials here; only the copy
        		// used for the connection carries the admin ones.
        		String username = ((String) details.get("USER_NAME")).toUpperCase();
        		String password = (String) details.get("PASSWORD");
	       		
	       		// Connect with the admin credentials to validate the user's login
	       		oracleConnection = oracleauth.getOracleDBConnection(adminDetails);
	       			       		
	       		// An empty user name or password skips validation and falls through to the throw.
	       		if (!username.equals("") && !password.equals("")) {
	           	String call ="declare x BOOLEAN; y varchar2(2);"+
	           			"begin  y:= apps.fnd_web_sec.validate_login(?,?); ? := y;"+
	           			 "end;";
	           	CallableStatement cstmt = oracleConnection.prepareCall(call);
	                
	            cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
	            cstmt.setString(1, username.toUpperCase());
	            cstmt.setString(2, password);
	            cstmt.executeUpdate();
	            // On 'Y' the method returns at once; the finally block still closes the connection
	            // first.
	            if(cstmt.getString(3).equalsIgnoreCase("Y")){
	            	status.put("sSTATUS", "idm.nonad.pwdsync.oracle_ebs.acc_linked");
	            	return true;
	            }else{
	            	status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.invalid_credential");
	            }
	            cstmt.close();
	            
	       		}
	       		}catch(Exception e){
	       			logger.log(Level.INFO, "Exception :: ", e);		
					status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.invalid_credential");		
				}finally{			
					
					oracleauth.closeConnection(oracleConnection);
				}        	       		
				throw new OracleDBException((String)status.get("eSTATUS"));
	      	
		}

		@Override
		public JSONObject getStatus() {
			try {
	            if (status.has("eSTATUS")) {
	                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
	            } else if (status.has("sSTATUS")) {
	                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
	            }
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "Exception :: ", e);
	        }
	        return status;
		}

	}
