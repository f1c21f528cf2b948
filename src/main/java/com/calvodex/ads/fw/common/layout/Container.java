package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A container (widget frame) of a layout, ADSLayoutContainers.
 */
public class Container {

    private static final Logger LOGGER = Logger.getLogger(Container.class.getName());

    /**
     * The columns of the container's ADSLayoutContainers row (CONTAINER_NAME,
     * IS_TRANSLATION_NEEDED, WIDTH, HEIGHT...); empty for an unknown container.
     */
    public JSONObject getDataModel(Long containerId) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSLayoutContainers",
                    new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0));
            if (!dataObject.isEmpty()) {
                return DBUtil.getRowAsJSON(dataObject.getFirstRow("ADSLayoutContainers"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Container " + containerId + " could not be read", e);
        }
        return new JSONObject();
    }
}
