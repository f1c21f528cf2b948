package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the tags of a search query: each TAG:name (or TAG:"name with spaces") becomes the saved
 * criteria of that tag (TagDetails.TAG_CRITERIA) in brackets.
 */
public class TagHandler {

    private static final Logger LOGGER = Logger.getLogger(TagHandler.class.getName());

    private static final Pattern TAG = Pattern.compile("\\bTAG\\s*:\\s*(?:\"([^\"]*)\"|([^\\s()]+))", Pattern.CASE_INSENSITIVE);

    /**
     * The query with every known tag replaced; unknown tags stay as they are.
     */
    public String checkAndReplace(String query) {
        if (query == null) {
            return null;
        }
        Matcher matcher = TAG.matcher(query);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String tagName = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String criteria = getTagCriteria(tagName);
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(criteria == null ? matcher.group() : "(" + criteria + ")"));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    private static String getTagCriteria(String tagName) {
        try {
            DataObject tags = DBHandler.getPersistenceObject().get("TagDetails", new Criteria(Column.getColumn("TagDetails", "TAG_NAME"), tagName, 0, false));
            return tags.isEmpty() ? null : (String) tags.getFirstRow("TagDetails").get("TAG_CRITERIA");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Tag " + tagName + " could not be read", e);
            return null;
        }
    }
}
