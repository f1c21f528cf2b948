/*
 * Holds one application's metadata as a JSON object, plus five string fields copied out of it at
 * construction. The fields are package-visible, so ConfigurationMetaData replaces the JSON object
 * and updates some fields in place when a second metadata file describes the same tag.
 */
package com.calvodex.util;

import org.json.JSONObject;

public class ConfigData
{
    JSONObject jsonObject;
    String applicationVersion;
    String applicationChecksum;
    String applicationTag;
    String applicationLocalUrl;
    String applicationPublishUrl;

    public ConfigData( JSONObject jsonObject )
    {
        this.jsonObject = jsonObject;
        // get throws JSONException when application_tag is absent, while opt yields null for the
        // other keys; a non-string value under any of these keys fails the cast.
        applicationTag = (String) jsonObject.get( "application_tag" );
        applicationChecksum = (String) jsonObject.opt( "checksum" );
        applicationVersion = (String) jsonObject.opt( "application_version" );
        applicationLocalUrl = (String) jsonObject.opt( "application_local_url" );
        applicationPublishUrl = (String) jsonObject.opt( "PUBLISHED_URL" );
    }

    public Object getCustomValue( String key )
    {
        return jsonObject.opt( key );
    }

    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    public String getApplicationChecksum()
    {
        return applicationChecksum;
    }

    public String getApplicationTag()
    {
        return applicationTag;
    }

    public String getApplicationLocalUrl()
    {
        return applicationLocalUrl;
    }

    public String getApplicationPublishUrl()
    {
        return applicationPublishUrl;
    }
}
