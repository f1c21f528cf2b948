package com.calvodex.service;

/**
 * This class is used to store the constants which has been used to get the classnames of bean or custom class.
 */
public class MeAgentFactoryConstants {
    /**
     * Each value is a lookup key passed to MEProductClassLoader.getSingleClass.
     */
    public static final String ME_FILE_CLASSNAME = "ME_FILE_CLASSNAME";
    public static final String ME_PERSISTENCE_CLASSNAME = "ME_PERSISTENCE_CLASSNAME";
    public static final String ME_UTIL_CLASSNAME = "ME_UTIL_CLASSNAME";
    public static final String ME_PROVISION_CLASSNAME = "ME_PROVISION_CLASSNAME";
}
