/*
 * Declares the provisioning operations for application and host agents, plus a metadata path
 * lookup. Each default method has an empty body or returns false, so an implementation has to
 * supply only the three abstract methods and can override the rest as needed.
 */
package com.calvodex.util;

import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.util.MEApplicationMetadata;

import java.io.IOException;
import java.util.List;

public interface MEAgentProvisionAPI
{
	void applicationAgentProvisioning() throws MEAgentException;

	void hostAgentProvisioning() throws MEAgentException;

	String getMetadataFilePath( String string ) throws IOException;

	default void applicationAgentProvisioning( String application_agent_name ) throws MEAgentException
	{

	}

	default boolean isChanged()
	{
		return false;
	}

	default void applicationAgentProvisioning( String application_agent_name,
			List<MEApplicationMetadata> applicationMetadataList ) throws MEAgentException
	{

	}

	default void regenerateApplicationAgentMetadata( String[] application_agent_name ) throws MEAgentException
	{

	}

	default boolean isLocked( String key )
	{
		return false;
	}

    default boolean isPreviousfailure(){ return false; }

}
