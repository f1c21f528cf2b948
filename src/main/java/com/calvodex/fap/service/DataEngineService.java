/*
 * Connects the data engine controller to the service lifecycle. The constructor initializes the
 * engine, fills its plugin slots with implementation classes, builds it, and keeps the resulting
 * controller in a static field. create, start, stop and destroy pass straight to that controller.
 * State is cached in a static string that starts as "red", is updated by start(), and is refreshed
 * on demand by the static getters. Because the getters are static, they depend on some instance
 * having been constructed first. Before that, controller is null and calling them throws
 * NullPointerException.
 */
package com.calvodex.fap.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.DataEngineController;
import com.calvodex.dsp.framework.objects.dataengine.DspDEAdminActions;
import com.calvodex.dsp.framework.objects.dataengine.DspDELegacyViewHandler;
import com.calvodex.dsp.framework.objects.dataengine.DspDRGeneralQueryParser;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticCtlrDataRepositoryActions;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticQueryConsoleViewActions;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticReportViewActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeCtlrDataRepositoryActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeQueryConsoleViewActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeReportViewActions;

import java.util.logging.Logger;

/**
* The Class DataEngineService.
*/
public class DataEngineService implements Service {
	private static String serviceState="red";
	private static Logger logger = Logger.getLogger("DataEngineLogger");

	/**
	 * Static and public, so it is shared by every instance and by the static getters. Each new
	 * instance replaces it.
	 */
	public static DataEngineController controller;

	/**
	* Instantiates a new data engine service.
	*
	*/
	public DataEngineService() throws Exception {
		DE.initialize();
		// The plugin slots take Class objects, not instances. They are filled after initialize()
		// and before build() creates the controller.
		DE.plugins.deAdminActions = DspDEAdminActions.class;
		DE.plugins.xnodeCtlrDataRepositoryActions = XNodeCtlrDataRepositoryActions.class;
		DE.plugins.elasticCtlrDataRepositoryActions = ElasticCtlrDataRepositoryActions.class;
		DE.plugins.xnodeReportViewActions = XNodeReportViewActions.class;
		DE.plugins.elasticReportViewActions = ElasticReportViewActions.class;
		DE.plugins.xnodeQueryConsoleViewActions = XNodeQueryConsoleViewActions.class;
		DE.plugins.elasticQueryConsoleViewActions = ElasticQueryConsoleViewActions.class;
		DE.plugins.deLegacyViewHandler = DspDELegacyViewHandler.class;
		DE.plugins.drGeneralQueryParser = DspDRGeneralQueryParser.class;
		DE.build();
		controller = DE.controller();

	}

	/*
	* (non-Javadoc)
	*
	* @see
	* com.adventnet.mfw.service.Service#create(com.adventnet.persistence.DataObject
	* )
	*/
	@Override
	public void create(DataObject arg0) throws Exception {

		// The DataObject argument is not passed on. Only the controller's own create() runs.
		controller.create();

	}

	/*
	* (non-Javadoc)
	*
	* @see com.adventnet.mfw.service.Service#destroy()
	*/
	@Override
	public void destroy() throws Exception {
		controller.destroy();

	}
	/*
	* (non-Javadoc)
	*
	* @see com.adventnet.mfw.service.Service#start()
	*/
	@Override
	public void start() throws Exception {

		controller.start();

		// Caches the state right after start so that getServiceState(false) can return it without
		// asking the controller.
		serviceState = controller.getState();

	}

	/*
	* (non-Javadoc)
	*
	* @see com.adventnet.mfw.service.Service#stop()
	*/
	@Override
	public void stop() throws Exception {

		controller.stop();

	}
	/**
	* Gets the service state.
	*
	* @return the serviceState
	*/
	public static String getServiceState() {
		// Always refreshes, so this behaves the same as getServiceState(true).
		serviceState = controller.refreshState();
		return serviceState;
	}

	/**
	 * With false, the cached value is returned as it is. That is "red" if neither start() nor a
	 * refresh has run yet.
	 */
	public static String getServiceState(boolean refreshState) {
		if(refreshState){
			serviceState = controller.refreshState();
		}
		return serviceState;
	}
}
