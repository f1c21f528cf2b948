/*
 * Builds a map from application tag to ConfigData by reading two JSON arrays, agent metadata and
 * server metadata, from either paths or streams. The second constructor first looks those paths up
 * in the MeApplicationAgent table by agent name. In both fetch methods the agent array is applied
 * before the server array, and entries that share a tag are merged into one ConfigData. Loading
 * can be repeated on the same instance, and each load adds to or merges into the existing map,
 * which getConfigForAgentTag then reads.
 */
package com.calvodex.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.service.MEStaticDBHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationMetaData
{

	private final Logger logger = Logger.getLogger( "MEAgentFrameworkLogger" );

	/**
	 * Keyed by each entry's application_tag; a later entry with the same tag merges into the
	 * stored ConfigData rather than replacing it.
	 */
	private Map<String, ConfigData> applicationTags = null;

	public ConfigurationMetaData( String agentMetadataFilePath, String serverMetadataFilePath ) throws Exception
	{
		applicationTags = new HashMap<>();
		fetchFromFile( agentMetadataFilePath, serverMetadataFilePath );
	}

	public ConfigurationMetaData( String applicationName ) throws Exception
	{
		applicationTags = new HashMap<>();
		// comparator 0 matches the agent name for equality
		Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent","APPLICATION_AGENT_NAME"),applicationName, 0);
		DataObject meApplicationAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(appAgentCriteria);
		
		if(meApplicationAgentDo == null || meApplicationAgentDo.isEmpty()) 
		{
			logger.log(Level.SEVERE, "ME Application Agent data object is not found" );
			throw new Exception(	 "ME Application Agent data not found" );
		}
		// Only the first MeApplicationAgent row is read; either path column may be null, and
		// fetchFromFile rejects only the case where both are.
		Row meAgentDoRow				= meApplicationAgentDo.getRow("MeApplicationAgent");
		String agentMetadata_file_path = (String) meAgentDoRow.get( "AGENT_METADATA_FILE");
		String serverMetadata_file_path = (String) meAgentDoRow.get( "SERVER_METADATA_FILE");
		fetchFromFile( agentMetadata_file_path , serverMetadata_file_path);
		
	}

	public void fetchFromStream( InputStream agentMetaStream, InputStream serverMetaStream ) throws Exception
	{

		// One stream may be null; it is then skipped and the other is still loaded.
		if ( agentMetaStream == null && serverMetaStream == null )
		{
			logger.log( Level.SEVERE, "Invalid File Paths" );
			throw new Exception( "Invalid File Paths" );
		}
		try
		{
			if ( agentMetaStream != null )
			{
				JSONArray agentMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray( agentMetaStream );
				addAgentMetaObj( agentMeAddonsArray );
			}
			if ( serverMetaStream != null )
			{
				JSONArray serverMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray( serverMetaStream );
				addServerMetaObj( serverMeAddonsArray );
			}
		}
		catch ( JSONException e )
		{
			logger.log( Level.SEVERE, "Invalid JSON format in the file", e );
			throw new Exception( "Invalid JSON format in the file", e );
		}
		catch ( IOException ie )
		{
			logger.log( Level.SEVERE, "Error reading the file", ie );
			throw new Exception( "Error reading the file file", ie );
		}
	}

	/**
	 * Each array element must be a JSON object carrying application_tag, or getJSONObject or get
	 * throws; a null array, as readJSONArray returns for a missing file, adds nothing.
	 */
	private void addAgentMetaObj( JSONArray agentMeAddonsArray )
	{
		if ( agentMeAddonsArray != null )
		{
			for ( int i = 0; i < agentMeAddonsArray.length(); i++ )
			{
				JSONObject agentObj = agentMeAddonsArray.getJSONObject( i );
				String tag = (String) agentObj.get( "application_tag" );
				ConfigData meAgentTag = applicationTags.get( tag );
				if ( meAgentTag == null )
				{
					meAgentTag = new ConfigData( agentObj );
					applicationTags.put( tag, meAgentTag );
				}
				else
				{
					// mergeJson writes its second argument last, so for a key present in both, the
					// stored object's value wins; the checksum and version fields instead take
					// this entry's values, and become null if the entry lacks them.
					meAgentTag.jsonObject = MeApplicationUtil.getInstance().mergeJson( agentObj, meAgentTag.jsonObject );
					meAgentTag.applicationChecksum = (String) agentObj.opt( "checksum" );
					meAgentTag.applicationVersion = (String) agentObj.opt( "application_version" );
					applicationTags.put( tag, meAgentTag );
				}
			}
		}
	}

	private void addServerMetaObj( JSONArray serverMeAddonsArray )
	{
		if ( serverMeAddonsArray != null )
		{
			for ( int i = 0; i < serverMeAddonsArray.length(); i++ )
			{
				JSONObject agentObj = serverMeAddonsArray.getJSONObject( i );
				String tag = (String) agentObj.get( "application_tag" );
				ConfigData meAgentTag = applicationTags.get( tag );
				if ( meAgentTag == null )
				{
					meAgentTag = new ConfigData( agentObj );
					applicationTags.put( tag, meAgentTag );
				}
				else
				{
					// As with agent entries, stored values win inside the merged JSON, while only
					// the two URL fields are taken from the server entry.
					meAgentTag.jsonObject = MeApplicationUtil.getInstance().mergeJson( agentObj, meAgentTag.jsonObject );
					meAgentTag.applicationLocalUrl = (String) agentObj.opt( "application_local_url" );
					meAgentTag.applicationPublishUrl = (String) agentObj.opt( "PUBLISHED_URL" );
					applicationTags.put( tag, meAgentTag );
				}
			}
		}
	}

	/**
	 * readJSONArray prefixes each path with the server home, so these paths are relative to it; a
	 * file that does not exist yields a null array and is skipped without error.
	 */
	public void fetchFromFile( String agentMetadataFilePath, String serverMetadataFilePath ) throws Exception
	{
		if ( agentMetadataFilePath == null && serverMetadataFilePath == null )
		{
			logger.log( Level.SEVERE, "Invalid File Paths" );
			throw new Exception( "Invalid File Paths" );
		}
		try
		{
			if ( agentMetadataFilePath != null )
			{
				JSONArray agentMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray( agentMetadataFilePath );
				addAgentMetaObj( agentMeAddonsArray );
			}
			if ( serverMetadataFilePath != null )
			{
				JSONArray serverMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray( serverMetadataFilePath );
				addServerMetaObj( serverMeAddonsArray );
			}
		}
		catch ( JSONException e )
		{
			logger.log( Level.SEVERE, "Invalid JSON format in the file", e );
			throw new Exception( "Invalid JSON format in the file", e );
		}
		catch ( IOException ie )
		{
			logger.log( Level.SEVERE, "Error reading the file", ie );
			throw new Exception( "Error reading the file file", ie );
		}
	}

	/**
	 * Returns null for a tag that no loaded entry declared.
	 */
	public ConfigData getConfigForAgentTag( String applicationTag )
	{
		ConfigData meAgentTag = null;
		if(applicationTags != null) 
		{
			meAgentTag = applicationTags.get( applicationTag );
		}
		return meAgentTag;
	}
}
