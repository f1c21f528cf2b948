/*
 * A builder for macro actions that only logs that control reached it, with the current time in
 * milliseconds. It sets neither the URL nor the API builder on the bean, so those keep whatever
 * they held before.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl.ticketingtool;

import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFTicketMacrosBuilder implements APFActionBuilderInterface
{
	private static final Logger LOGGER = Logger.getLogger(APFTicketMacrosBuilder.class.getName());
	@Override
	public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception
	{
		try
		{
			// The message is logged at SEVERE level even though it reports normal flow.
			LOGGER.log(Level.SEVERE, "Control passed To Executor For MACROS :: " +  System.currentTimeMillis());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in builder :: "+e.getMessage(), e);
			
			actionBuilderBean.setException(e);
		}

	}
}
