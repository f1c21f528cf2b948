/*
 * Service extension declaring four startup hooks that implementations supply; each may throw any
 * exception.
 */
package com.calvodex.dsp.framework.object.service;

import com.adventnet.mfw.service.Service;

public interface DspServiceInterface extends Service {

	void productStartUPInitializer() throws Exception;
	
	void productStartUPTask() throws Exception;
	
	void eventProcessingInitializer() throws Exception;
	
	void standAloneStartUPInitializer() throws Exception;
}
