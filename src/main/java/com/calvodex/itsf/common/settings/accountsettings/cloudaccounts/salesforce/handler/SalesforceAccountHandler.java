/*
 * Checks a Salesforce cloud account by asking Salesforce for credentials and treating a reply that
 * holds an access_token as valid. That outcome is then handed to the inherited two-argument
 * validateCloudAccount. A second method reads the credential id mapped to a cloud account UID from
 * the SalesforceCredentialMapping table.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudSourcesAccountHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SalesforceAccountHandler extends CloudSourcesAccountHandler {

	private static final Logger LOGGER = Logger.getLogger(SalesforceAccountHandler.class.getName());

	/**
	 * Method to validate the SalesForce customer cloud account
	 * 
	 * @param hostId                      - Cloud Account Id
	 * @param salesforceCredentialsManager
	 * @return validation status of the cloud account
	 */
	public static boolean validateCloudAccount( String hostId, SalesforceCredentialsManager salesforceCredentialsManager )
			throws Exception
	{
		// The status stays false when any step below throws, including the cast. A failed
		// Salesforce call is therefore logged and passed on as an invalid account rather than
		// raised to the caller.
		boolean status = false;
		try
		{
			// The cast needs the manager's handler to be a SalesforceCredentialHandler; any other
			// type ends in the catch and gives false.
			SalesforceCredentialHandler salesforceCredentialHandler = (SalesforceCredentialHandler) salesforceCredentialsManager.getCredentialHandler();
			status = salesforceCredentialHandler.getCredentialsFromSalesforce( salesforceCredentialsManager.getCredentials(), salesforceCredentialsManager.getHostCredentials() ).has( "access_token" );
		}
		catch( Exception e )
		{
			LOGGER.log( Level.SEVERE, "The Following exception occured for salesforce credential validation", e );
		}

		// This calls the inherited two-argument overload, not this method again.
		return validateCloudAccount( hostId, status );
	}
	
	/**
	 * To get the Credential id from SalesforceCredentialMapping table
	 * @param cloudAccountId
	 * @return SalesforceCredentials id
	 * @throws DataAccessException
	 */
	public static Long getADSCredentialID( String cloudAccountId ) throws DataAccessException
	{
		Criteria crit = new Criteria( Column.getColumn( "SalesforceCredentialMapping", "CLOUD_ACCOUNT_UID" ), cloudAccountId, QueryConstants.EQUAL );
		// The CREDENTIAL_ID is taken from the first row matching the account UID.
		return (Long) DBHandler.getPersistenceObject().get( "SalesforceCredentialMapping", crit ).getFirstRow( "SalesforceCredentialMapping" ).get( "CREDENTIAL_ID" );

	}
}
