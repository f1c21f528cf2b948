/*
 * Contract for narrowing a detected parent format to a more specific child format name.
 */
package com.calvodex.itsf.common.log.parser.format.subformat;

import java.util.ArrayList;

public abstract class BaseSubFormatIdentifier {

    public abstract String getChildFormatName(Integer lineIndex, Long parentFormatId, ArrayList<String> headerLines);

}
