package com.calvodex.ela.server.common.data.conversion;

/**
 * Turns the raw value of a column of a row into the value shown to the client; the framework's
 * converter contract under the name the transformers of this product use.
 *
 * @param <T> the column type of the row
 * @param <R> the type of the converted value
 */
public interface DataConverter<T, R> extends com.calvodex.ads.fw.common.table.converter.DataConverter<T, R> {
}
