/*
 * Data repository actions for an Elastic setup that hands the repository manager to the
 * superclass. Both migration hooks do nothing, and both node-action lookups return null whatever
 * node is passed.
 */
package com.calvodex.dsp.framework.objects.dataengine.elastic;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.engine.node.DENode;

public class ElasticCtlrDataRepositoryActions extends CtlrDataRepositoryActions {
    public ElasticCtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
        super(dataRepositoryManager);
    }

    public void migrateLegacyConf() throws Exception {
    	
    }

    public void migrateLegacyData() throws Exception {
    	
    }

	@Override
	public CtlrDataRepositoryActions.NodeActions nodeActions() throws Exception {
		return null;
	}

	@Override
	public CtlrDataRepositoryActions.NodeActions nodeActions(DENode deNode) throws Exception {
		return null;
	}
}
