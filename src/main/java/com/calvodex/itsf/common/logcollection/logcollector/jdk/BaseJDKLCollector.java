/*
 * Partial collector that leaves preActions and execute to subclasses, keeps the interface default
 * process, and stores the supplied credentials manager for subclasses to use.
 */
package com.calvodex.itsf.common.logcollection.logcollector.jdk;

import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.credential.CredentialsManager;

import org.json.JSONObject;

public abstract class BaseJDKLCollector implements JDKCommonCollector<Void, JSONObject> {

    /**
     * Null until setCredentialsManager is called.
     */
    protected CredentialsManager credentialsManager = null;

    @Override
    public abstract boolean preActions(final Long collectionConfigId, final DataObject dataObject,
            final JSONObject params) throws Exception;

    @Override
    public abstract void execute(final JSONObject params) throws Exception;

    /**
     * Override if required
     */
    @Override
    public void setCredentialsManager(final CredentialsManager credentialsManager) {
        this.credentialsManager = credentialsManager;
    }
}
