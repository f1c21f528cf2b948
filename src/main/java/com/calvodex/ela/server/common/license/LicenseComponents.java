/*
 * Maps license attributes between enum constants and the strings they are stored or shown as.
 * LicenseType converts to and from short codes, LicenseCategory converts to and from display names
 * or message keys, and LicenseProductCategory only parses. Each parser returns UNKNOWN for a null
 * argument before its switch, because a switch on a null String throws NullPointerException.
 */
package com.calvodex.ela.server.common.license;

public final class LicenseComponents {
    public static enum LicenseType{
        FREE,TRIAL,EXTENDEDTRIAL,REGISTERED,UNKNOWN;
        /**
         * Returns the short code for this type; UNKNOWN falls to the default branch and yields
         * "Unk".
         */
        public String getLicenseCode(){
            switch (this){
                case TRIAL: return "T";
                case FREE: return "F";
                case REGISTERED: return "R";
                case EXTENDEDTRIAL: return "ET";
                default: return "Unk";
            }
        }

        public static LicenseType get(String licenseCode){
            if(licenseCode == null)return LicenseType.UNKNOWN;
            switch (licenseCode){
                case "T": return LicenseType.TRIAL;
                case "F": return LicenseType.FREE;
                case "R": return LicenseType.REGISTERED;
                default: return LicenseType.EXTENDEDTRIAL;
            }
        }
    }

    public static enum LicenseCategory{
        PREMIUM,PROFESSIONAL,PROFESSIONALNG,FREEEDITION,TRIAL,UNKNOWN;
        /**
         * Accepts both plain names and message keys, so "Trial License" and the eval_edition key
         * both give TRIAL. Because getCategoryName always returns the key for TRIAL, parsing
         * "Trial License" and printing it back yields the key, not the original text.
         */
        public static LicenseCategory get(String type){
            if(type == null)return LicenseCategory.UNKNOWN;
            switch (type){
                case "Premium": return LicenseCategory.PREMIUM;
                case "Trial License": return LicenseCategory.TRIAL;
                case "Free Edition": return  LicenseCategory.FREEEDITION;
                case "Professional-NG": return LicenseCategory.PROFESSIONALNG;
                case "Professional": return LicenseCategory.PROFESSIONAL;
                case "ads.header.tab_component.license.eval_edition": return LicenseCategory.TRIAL;
                case "ads.header.tab_component.license.free_edition": return LicenseCategory.FREEEDITION;
                default: return LicenseCategory.UNKNOWN;
            }
        }

        /**
         * Inverse of get for every constant: each returned string parses back to the same
         * constant, and "Unknown" reaches UNKNOWN through get's default branch.
         */
        public String getCategoryName(){
            switch (this){
                case PREMIUM: return "Premium";
                case TRIAL: return "ads.header.tab_component.license.eval_edition";
                case FREEEDITION: return  "ads.header.tab_component.license.free_edition";
                case PROFESSIONALNG: return "Professional-NG";
                case PROFESSIONAL: return "Professional";
                default: return "Unknown";
            }
        }
    }

    public static enum LicenseProductCategory{
        DISTRIBUTED,STANDALONE,UNKNOWN;
        /**
         * Matching is exact and case-sensitive, so "distributed" gives UNKNOWN.
         */
        public static LicenseProductCategory get(String category){
            if(category == null)return LicenseProductCategory.UNKNOWN;
            switch (category){
                case "Distributed": return LicenseProductCategory.DISTRIBUTED;
                case "Standalone": return LicenseProductCategory.STANDALONE;
                default: return LicenseProductCategory.UNKNOWN;
            }
        }
    }

}
