/*
 * Mutable holder for one application agent's tag, version, checksum, publish URL and type. It is
 * filled either all at once through the five-argument constructor or field by field through
 * setters, and no value is validated.
 */
package com.calvodex.meagent.util;

public class MEApplicationMetadata {

    /**
     * The fields are package-private and start as null, so a getter returns null for any value
     * never set, and classes in this package can read or write the fields directly.
     */
    String applicationTag = null;
    String applicationVersion = null;
    String applicationChecksum = null;
    String applicationPublishUrl = null;
    String applicationType = null;

    public MEApplicationMetadata(){

    }
    /**
     * The arguments map in order to tag, version, checksum, publish URL and type; because all five
     * are Strings, swapping two of them still compiles.
     */
    public MEApplicationMetadata(String appTag,String appVersion, String appChecksum, String appPublishUrl, String appType){
        this.applicationTag = appTag;
        this.applicationVersion = appVersion;
        this.applicationChecksum = appChecksum;
        this.applicationPublishUrl = appPublishUrl;
        this.applicationType = appType;
    }

    public void setApplicationTag(String tagName){
        this.applicationTag = tagName;
    }

    public  void setApplicationVersion(String version){
        this.applicationVersion = version;
    }

    public  void setApplicationChecksum(String checksum){
        this.applicationChecksum = checksum;
    }

    public  void setApplicationPublishUrl(String publishUrl){
        this.applicationPublishUrl = publishUrl;
    }

    public  void setApplicationType(String applicationType){
        this.applicationType = applicationType;
    }

    public String getApplicationTag(){
        return this.applicationTag;
    }

    public String getApplicationVersion(){
        return this.applicationVersion;
    }

    public String getApplicationChecksum(){
        return this.applicationChecksum;
    }

    public String getApplicationPublishUrl(){
        return this.applicationPublishUrl;
    }

    public String getApplicationType(){
        return this.applicationType;
    }


}
