/*
 * Contract for a report task: init with its report row, executeTask per source, then result count,
 * generation id and queue shutdown.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.persistence.Row;

import java.util.ArrayList;

public interface ObjectUpdateTask {
	public void init(Row expAnalyserReportRow);

	public void executeTask(ArrayList containerList, ArrayList inputParams);

	public Integer getResultCount();

	public Long getGenerationId();

	public void shutDownQueue();

}
