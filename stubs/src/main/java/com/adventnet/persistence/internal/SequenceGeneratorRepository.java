/* Stand-in for the platform's registry of key generators, one per generated column. */
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SequenceGeneratorRepository {

    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<String, SequenceGenerator>();

    private SequenceGeneratorRepository() {
    }

    /** The generator registered under the name, null when none is. */
    public static SequenceGenerator get(String generatorName) {
        return GENERATORS.get(generatorName);
    }

    /** Registers a generator for each generated column of the table, under its generator name and under "Table.COLUMN". */
    public static void initGeneratorValues(TableDefinition definition) throws PersistenceException {
        for (ColumnDefinition column : definition.getColumnList()) {
            if (column.getUniqueValueGeneration() == null) {
                continue;
            }
            LongSequenceGenerator generator = new LongSequenceGenerator();
            String name = definition.getTableName() + "." + column.getColumnName();
            generator.init(name);
            GENERATORS.put(name, generator);
            if (column.getUniqueValueGeneration().getGeneratorName() != null) {
                GENERATORS.put(column.getUniqueValueGeneration().getGeneratorName(), generator);
            }
        }
    }
}
