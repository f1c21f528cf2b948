/*
 * Declares one method that yields a custom metadata JSON object and may throw any exception.
 */
package com.calvodex.util;

import org.json.JSONObject;

public interface MeApplicationMetadataInterface
{
	JSONObject getCustomMetadataObject() throws Exception;
}
