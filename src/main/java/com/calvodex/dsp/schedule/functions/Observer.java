/*
 * Callback through which handlers add their part of an object into a shared DataObject.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.persistence.DataObject;

public interface Observer {
    void update(DataObject dataObject, Object object) throws Exception;
}
