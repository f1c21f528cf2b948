/*
 * Decides how an empty report is mailed, using the EMPTY_REPORT_MAIL_OPTIONS system property,
 * which defaults to MAIL_WITHOUT_ATTACHMENT when unset. The nested enum's values are the exact
 * strings that property is compared against. Both static checks read the property on every call.
 */
package com.calvodex.ela.server.common.export.utils;

import java.util.logging.Logger;

public class ExportUtil {

    private static final Logger LOGGER = Logger.getLogger(ExportUtil.class.getName());

    public enum EmptyReportMailOptions{

        NO_MAIL("NO_MAIL"),MAIL_WITH_ATTACHMENT("MAIL_WITH_ATTACHMENT"),MAIL_WITHOUT_ATTACHMENT("MAIL_WITHOUT_ATTACHMENT");

        private String value;
        EmptyReportMailOptions(String value){
            this.value=value;
        }
        /**
         * Returns the same string when it names one of the three options. Any other value throws
         * IllegalArgumentException, and a null value fails in the switch with a
         * NullPointerException.
         */
        public static String getOption(String value){
            String option;
            switch (value){
                case "NO_MAIL":
                    option =NO_MAIL.getValue();
                    break;
                case "MAIL_WITH_ATTACHMENT":
                    option =MAIL_WITH_ATTACHMENT.getValue();
                    break;
                case "MAIL_WITHOUT_ATTACHMENT":
                    option =MAIL_WITHOUT_ATTACHMENT.getValue();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return option;
        }


        public String getValue(){
            return this.value;
        }
    }

    /**
     * True only when the property is exactly NO_MAIL; an unset property falls back to
     * MAIL_WITHOUT_ATTACHMENT and gives false.
     */
    public static boolean isSkipEmptyReportMail(){
        return EmptyReportMailOptions.NO_MAIL.getValue().equals(System.getProperty("EMPTY_REPORT_MAIL_OPTIONS", EmptyReportMailOptions.MAIL_WITHOUT_ATTACHMENT.getValue()));
    }

    /**
     * Negates a match on MAIL_WITHOUT_ATTACHMENT, so NO_MAIL, MAIL_WITH_ATTACHMENT and any
     * unrecognized value all give true, while an unset property gives false.
     */
    public static boolean isEmptyReportMailAttached(){
        return !EmptyReportMailOptions.MAIL_WITHOUT_ATTACHMENT.getValue().equals(System.getProperty("EMPTY_REPORT_MAIL_OPTIONS",EmptyReportMailOptions.MAIL_WITHOUT_ATTACHMENT.getValue()));
    }
}
