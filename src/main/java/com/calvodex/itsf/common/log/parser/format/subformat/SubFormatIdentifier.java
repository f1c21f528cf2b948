/*
 * Default identifier used when no handler class is configured or loading one fails; it answers
 * null, so the parent format stays.
 */
package com.calvodex.itsf.common.log.parser.format.subformat;

import java.util.ArrayList;

public class SubFormatIdentifier extends BaseSubFormatIdentifier {

    private static SubFormatIdentifier subFormatIdentifier = null;

    public static SubFormatIdentifier getInstance() {
        if(subFormatIdentifier == null)
            subFormatIdentifier = new SubFormatIdentifier();
        return subFormatIdentifier;
    }

    @Override
    public String getChildFormatName(Integer lineIndex, Long parentFormatID, ArrayList<String> headerLines) {
        return null;
    }
}
