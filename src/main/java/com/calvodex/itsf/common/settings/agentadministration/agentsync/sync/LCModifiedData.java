/*
 * Carries one modification: its category and operation, plus optional device, format, collector,
 * add-on and port IDs and a format name, all null unless set. The constructors cover common field
 * combinations. The setters return this so calls chain, as in new LCModifiedData(id,
 * LCModifiedCategory.ADDON, LCModifiedOperation.ADD, fmt).setCollectorId(col). Device and port IDs
 * can only be set through constructors.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

public class LCModifiedData {

    private Long deviceId;
    private Long formatId = null;
    private Long collectorId = null;
    private Long addOnId = null;
    private Long portId = null;
    private String formatName = null;
    private LCModifiedCategory category;
    private LCModifiedOperation operation;

    /**
     * Leaves every field null; category and operation must be set before the object reaches the
     * LCDeviceSyncUtil builders.
     */
    public LCModifiedData() {
    }

    /**
     * Leaves deviceId null, so for ADD or DELETE the LCDeviceSyncUtil add-on and application
     * builders fail at the device-ID key and return a partial payload.
     */
    public LCModifiedData(LCModifiedCategory category, LCModifiedOperation operation, Long portId) {
        this.category = category;
        this.operation = operation;
        this.portId = portId;
    }

    public LCModifiedData(Long deviceId, LCModifiedCategory category, LCModifiedOperation operation) {
        this.deviceId = deviceId;
        this.category = category;
        this.operation = operation;
    }

    public LCModifiedData(Long deviceId, LCModifiedCategory category, LCModifiedOperation operation, Long formatId) {
        this.deviceId = deviceId;
        this.category = category;
        this.operation = operation;
        this.formatId = formatId;
    }

    public LCModifiedData setCategory(LCModifiedCategory category) {
        this.category = category;
        return this;
    }

    public LCModifiedData setOperation(LCModifiedOperation operation) {
        this.operation = operation;
        return this;
    }

    public Long getDeviceId() {
        return this.deviceId;
    }

    public LCModifiedCategory getCategory() {
        return this.category;
    }

    public LCModifiedOperation getOperation() {
        return this.operation;
    }

    public Long getFormatId() {
        return this.formatId;
    }

    /**
     * Static equivalent of the four-argument constructor.
     */
    public static LCModifiedData getLCModifiedData(Long deviceId, LCModifiedCategory category, LCModifiedOperation operation, Long formatId) {
        LCModifiedData data = new LCModifiedData(deviceId, category, operation, formatId);
        return data;
    }

    public Long getCollectorId() {
        return this.collectorId;
    }

    public LCModifiedData setCollectorId(Long collectorId) {
        this.collectorId = collectorId;
        return this;
    }

    public Long getAddOnId() {
        return this.addOnId;
    }

    public LCModifiedData setAddOnId(Long addOnId) {
        this.addOnId = addOnId;
        return this;
    }

    public LCModifiedData setFormatId(Long formatId) {
        this.formatId = formatId;
        return this;
    }

    public Long getPortId() {
        return this.portId;
    }

    public String getFormatName(){
        return this.formatName;
    }
    
    public LCModifiedData setFormatName(String formatName){
        this.formatName = formatName;
        return this;
    }
}
