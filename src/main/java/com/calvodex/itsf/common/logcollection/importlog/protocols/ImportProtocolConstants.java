/*
 * Names of the caches used for import protocol names, handlers, bucket locations and protocol
 * details; the NO I18N markers exclude these literals from translation.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols;

 public class ImportProtocolConstants {
    public static final String PROTOCOL_NAME_CACHE = "IMPORT_PROTOCOL_NAME_CACHE";//NO I18N
    public static final String PROTOCOL_HANDLER_CACHE = "IMPORT_PROTOCOL_HANDLER_CACHE";//NO I18N
    public static final String BUCKET_LOCATION_CACHE = "IMPORT_BUCKET_LOCATION_CACHE";//NO I18N
    public static final String IMPORT_PROTOCOL_DETAILS_CACHE = "IMPORT_PROTOCOL_DETAILS_CACHE";//NO I18N
}
