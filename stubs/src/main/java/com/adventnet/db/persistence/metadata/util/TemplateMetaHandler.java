/* Stand-in for the platform's hook that keeps track of template tables and their instances (prefix_suffix tables). */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.List;

public interface TemplateMetaHandler {

    void addTemplate(String templateName, TableDefinition tableDefinition) throws MetaDataException;

    void addTemplateInstance(String prefix, String suffix) throws MetaDataException;

    void alterTemplate(AlterTableQuery alterTableQuery) throws MetaDataException;

    List<String> getTemplateInstancesForBackUp(String prefix);

    List<String> getTemplateInstancesForReInitialize(String prefix);

    String getTemplateName(String templateInstance);

    List<String> getTemplateTableInstances(String templateName) throws MetaDataException;

    boolean isTemplate(String tableName);

    void removeTemplate(String prefix) throws MetaDataException;

    boolean removeTemplateInstance(String prefix, String suffix) throws MetaDataException;
}
