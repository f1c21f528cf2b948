/*
 * Validates request-supplied collections: uniqueness and exact element-by-element order, each with
 * a variant that throws ADSSPException for an invalid request. Also gathers one key's values from
 * a JSONArray that must contain only objects.
 */
package com.calvodex.adssp.server.util;

import com.calvodex.adssp.server.exception.ADSSPException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collections utility
 *
 */
public class CollectionsUtil
{

    /**
     * Uses HashSet.add returning false on a repeat, so equality follows equals and hashCode. An
     * empty collection is unique.
     */
    public static <T> boolean isUnique(Collection<T> collection) {

        HashSet<T> valueSet = new HashSet<T>();

        for (T e : collection)
        {
            if (!valueSet.add(e))
            {
                return false;
            }
        }

        return true;
    }

    public static <T> void checkForDuplicates(Collection<T> collection) throws ADSSPException
    {
        if (!isUnique(collection))
        {
            throw new ADSSPException("adssp.common.error.inavlid_request");
        }
    }

    /**
     * True only when both are non-null, have the same size and each position holds equal elements.
     */
    public static <T> boolean isOrdered(List<T> sourceList, T[] targetArray)
    {
        if (sourceList == null || targetArray == null || sourceList.size() != targetArray.length)
        {
            return false;
        }
        int i = 0;
        for (T value : sourceList)
        {
            if (!value.equals(targetArray[i++]))
            {
                return false;
            }
        }
        return true;
    }

    public static <T> void checkForOrder(List<T> sourceList, T[] targetArray) throws ADSSPException
    {
        if (!isOrdered(sourceList, targetArray))
        {
            throw new ADSSPException("adssp.common.error.inavlid_request");
        }
    }

    /**
     * Throws IllegalArgumentException on any non-object element. Objects lacking the key are
     * skipped, so the list can be shorter than the array.
     */
    public static List getJSONObjectValuesAsList(JSONArray input, String key)
    {
        List list = new ArrayList();

        for (int i = 0; i < input.length(); i++)
        {
            Object object = input.get(i);
            if (!(object instanceof JSONObject))
                throw new IllegalArgumentException();

            JSONObject jsonObject = input.getJSONObject(i);

            if (jsonObject.has(key))
            {
                list.add(jsonObject.opt(key));
            }
        }
        return list;
    }
}
