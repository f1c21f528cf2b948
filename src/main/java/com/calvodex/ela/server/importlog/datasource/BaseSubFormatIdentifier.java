/*
 * Base for identifiers that pick a child log format id from match criteria, hook type and
 * integration id. setDefaults stores the sample header lines and the line-check limit that
 * implementations read, and all of them share one persistence handle.
 */
package com.calvodex.ela.server.importlog.datasource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;

public abstract class BaseSubFormatIdentifier {

    protected static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    protected Long maxCheckLine;
    protected ArrayList<String> headerLines;

    public void setDefaults(final ArrayList<String> headerLines, final Long maxCheckLine) {
        this.headerLines = headerLines;
        this.maxCheckLine = maxCheckLine;
    }

    public abstract Long getChildFormatId(Criteria matchCriteria, final Integer openHookType, final Long IntegrationId) throws DataAccessException;
}
