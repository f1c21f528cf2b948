package com.calvodex.dsp.schedule.functions;

/**
 * Handles the creating, storing,editing and deleting a kind of object
 */
public interface Handler {
    /**
     * Arguments and results are untyped. Each implementation casts them to the type it expects.
     */
    public Object createObject(Object object) throws Exception;
    public Object getObject(Object schedule_id) throws Exception;
    public Object deleteObject(Object schedule_id) throws Exception;
    public Object saveObject(Object schedule_id) throws Exception;
    public Object updateObject(Object schedule_id) throws Exception;
}
