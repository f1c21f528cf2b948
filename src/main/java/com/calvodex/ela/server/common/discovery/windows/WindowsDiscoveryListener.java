package com.calvodex.ela.server.common.discovery.windows;

import com.calvodex.ela.server.common.discovery.listener.ObjectDiscoveryListener;
import com.calvodex.itsf.common.database.DefaultValueProvider;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.discovery.windows.WindowsDiscoveryUtil;
import com.calvodex.itsf.common.executors.queue.CommonQueue;
import com.calvodex.itsf.common.io.file.writer.DefaultFieldProcessor;
import com.calvodex.itsf.common.io.file.writer.FileFieldsProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * WindowsDiscoveryListener.java <br>
 * <p>
 * This Class used to Add AD Columns as Row in Respective File.
 */
public class WindowsDiscoveryListener implements ObjectDiscoveryListener {

    private CommonQueue<FileFieldsProcessor> queue = null;
    private DefaultValueProvider defaulltValueProvider = null;
    private ArrayList<WindowsAttributes> attributeDetails = null;

    private static final Logger LOGGER = Logger.getLogger(WindowsDiscoveryListener.class.getName());

    /**
     * Parameterized Constructor Used to Assign the Colleciton of Properties of AD and its Associated Attribute Details.
     *
     * @param queue          Queue
     * @param defaulltValue default Value
     * @param attributeDetails AD Attribute Details
     * @throws IllegalArgumentException If Illegal Arguments
     */
    public WindowsDiscoveryListener(CommonQueue<FileFieldsProcessor> queue, DefaultValueProvider defaulltValue, ArrayList<WindowsAttributes> attributeDetails) throws IllegalArgumentException {
        // All three arguments are required, so a bad setup fails at construction and not on the
        // first row.
        if ((queue == null) || (defaulltValue == null) || (attributeDetails == null)) {
            throw new IllegalArgumentException("Invalid Arguments");
        }

        this.attributeDetails = attributeDetails;
        this.queue = queue;
        defaulltValueProvider = defaulltValue;
    }

    /**
     * This Method Used to Assign AD Columns with its Respective Colum Name
     *
     * @param adProperties List of AD Properties Coolection.
     */
    @Override
    public void addRow(Properties adProperties) {
        List<String> resultFields = new ArrayList<String>();

        // Fields are added one per attribute in attributeDetails order, so the row's column order
        // follows that list.
        for (Iterator<WindowsAttributes> it = attributeDetails.iterator(); it.hasNext(); ) {
            WindowsAttributes attr = it.next();
            String data = WindowsDiscoveryUtil.checkForConversion(attr, adProperties);
            resultFields.add(data);
        }
        DefaultFieldProcessor processor = new DefaultFieldProcessor(resultFields, defaulltValueProvider);
        try {
            // If enqueuing fails, the row is dropped and the failure is logged only at FINE.
            queue.put(processor);
        } catch (Exception exp) {
            LOGGER.fine("Got Exception while adding Field " + processor + " ,  Details " + exp.getMessage());
        }
    }

    /**
     * This Method Used to tell whether the listener has completed; always false
     *
     * @return status of Variable
     */
    @Override
    public boolean isCompleted() {
        // Always false, so this listener never signals completion by itself.
        return false;
    }

    /**
     * This Method Used to Get the OUs to Trigger Full Sync
     *
     * @return List of Impacted OUs
     */
    public ArrayList<String> getOUToTriggerFullSync() {
        // Returns a new empty list on every call, so no OU is ever flagged for a full sync.
        return new ArrayList<String>();
    }
}
