package com.calvodex.itsf.common.delegation.info;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The IDs a role may reach, and the checks of requested IDs against them. A request passes only
 * when every requested ID is allowed, so an empty request passes.
 */
public abstract class BaseRoleValidatorImpl<T> {

    protected Set<T> dataSet = null;

    public abstract boolean isValid(JSONArray data) throws JSONException;

    @SafeVarargs
    public final boolean isValid(T... data) {
        for (T value : data) {
            if (!dataSet.contains(value)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid(Iterator<T> data) {
        while (data.hasNext()) {
            if (!dataSet.contains(data.next())) {
                return false;
            }
        }
        return true;
    }
}
