package com.calvodex.itsf.common.io.file.writer;

import com.calvodex.itsf.common.database.DefaultValueProvider;

import java.util.List;

/**
 * A row of field values, written in the format of the database that loads the file: each value
 * escaped and quoted, a missing value as the null marker, fields joined by the delimiter.
 */
public class DefaultFieldProcessor implements FileFieldsProcessor {

    private final List<String> fields;
    private final DefaultValueProvider valueProvider;

    public DefaultFieldProcessor(List<String> fields, DefaultValueProvider valueProvider) {
        this.fields = fields;
        this.valueProvider = valueProvider;
    }

    @Override
    public String process() {
        StringBuilder line = new StringBuilder();
        String delimiter = valueProvider.getFieldDelimiter();
        for (int index = 0; index < fields.size(); index++) {
            if (index > 0) {
                line.append(delimiter);
            }
            String value = fields.get(index);
            line.append(value == null ? valueProvider.getNullValue() : valueProvider.getEscapedString(value));
        }
        return line.toString();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
