package com.calvodex.meagent.util;

import java.util.List;

/**
 * Implementations supply the application agent entries to provision.
 */
public interface MEApplicationMetadataConfigParser {

    /**
     * returns the list of application agents of type MEApplicationMetadata
     * @return List of MEApplicationMetadata objects
     */
    public List<MEApplicationMetadata> applicationAgentProvisioning();

}
