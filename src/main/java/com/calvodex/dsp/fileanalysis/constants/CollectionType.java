package com.calvodex.dsp.fileanalysis.constants;

/**
 * Ways a collection is driven, as each constant's comment describes.
 */
public enum CollectionType 
{
    
    /**
     * Agent crawling through db
     */
    AGENT_SCHEDULE,
    
    /**
     * Edge node crawling through db
     */
    CRUNCH,
    
    /**
     * A native crawl
     */
    NATIVE,
    
    /**
     * Ondemand crawling through db
     */
    ONDEMAND
}
