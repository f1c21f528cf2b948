package com.calvodex.ads.fw.common.table.converter;

import java.util.Map;

/**
 * Turns the raw value of one column of a row into the value shown to the client.
 *
 * @param <T> the column type of the row
 * @param <R> the type of the converted value
 */
public interface DataConverter<T, R> {

    R transform(Object value, Map<T, Object> data, Map<Object, Object> additionalArgs);

    /**
     * The configured default arguments, null when there are none.
     */
    Object[] getArguments();
}
