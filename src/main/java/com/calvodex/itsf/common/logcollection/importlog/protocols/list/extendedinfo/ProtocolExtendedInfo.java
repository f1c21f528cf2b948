/*
 * Empty marker type with no methods.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo;

public interface ProtocolExtendedInfo
{
}
