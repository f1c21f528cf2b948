/*
 * Serves two read-only AWS account lookups, each building a ResponseBuilder, adding one value from
 * AWSAccountsUtil and writing the locale-resolved response through a ClientRequestHandler. A
 * failure becomes a status on that same response instead of an exception, so the caller gets a
 * written response and a null return either way. Callers reach the methods through the lazily
 * created singleton from getInstance.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to get details related to Aws accounts
 */
public class AWSAccountDetailsAPI
{
	private static final Logger LOGGER = Logger.getLogger(AWSAccountDetailsAPI.class.getName());
	/**
	 * volatile is what makes the double-checked locking in getInstance work: without it another
	 * thread could see a non-null reference before construction has finished.
	 */
	private static volatile AWSAccountDetailsAPI instance=null;
	private AWSAccountDetailsAPI ()
	{
		super();
	}
	public static AWSAccountDetailsAPI getInstance()
	{
		// The unlocked check skips synchronization once the instance exists; the second check
		// inside the lock stops two threads that both saw null from each creating an instance.
		if (instance == null)
		{
			synchronized ( AWSAccountDetailsAPI.class )
			{
				if (instance == null)
				{
					instance = new AWSAccountDetailsAPI();
				}
			}
		}
		return instance;
	}
	/**
	 * Service method for retrieving list of aws regions
	 */
	public String listAWSRegions(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			responseBuilder.addKeyPair("awsregions",AWSAccountsUtil.getAWSRegions());
		}
		catch(Exception e)
		{
			// The exception's message is carried as the status text under code 65535; processing
			// continues so the error is still written below.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,e.getMessage()));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		// Runs on both the success path and the caught-failure path.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		// The response has already been written through requestHandler, so the return value
		// carries nothing.
		return null;
	}
	/**
	 * Service method for retrieving masked aws access key
	 */
	public String getMaskedAWSAccessKey(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			responseBuilder.addKeyPair("accessKey",AWSAccountsUtil.getMaskedAWSAccessKey(req.getParameter("cloudAccountId")));
		}
		catch(Exception e)
		{
			// Same flow as listAWSRegions; only the key, the cloudAccountId input and the failure
			// code 7427 differ.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427,e.getMessage()));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
}
