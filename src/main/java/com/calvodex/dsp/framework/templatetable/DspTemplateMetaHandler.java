/*
 * Tracks template tables for the persistence layer. Each template instance is named prefix_suffix
 * and recorded as a DspTemplateTables row, and the lookup, backup and removal methods query those
 * rows by TABLE_PREFIX. Table names are classified against the two template names set in the
 * constructor, ignoring case. Adding or altering a template definition does nothing, and
 * reinitialization reports no instances. Most methods print exceptions and return a default value
 * instead of throwing.
 */
package com.calvodex.dsp.framework.templatetable;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * To Manage tables which have same template
 */
public class DspTemplateMetaHandler implements TemplateMetaHandler {

    /**
     * Built with CASE_INSENSITIVE_ORDER, so "cpcrunch" matches "CpCrunch". The field is public, so
     * other code can change the set of recognized templates.
     */
    public SortedSet<String> templates = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public DspTemplateMetaHandler() {
        templates.add("CasbUniqueCrunchData");
        templates.add("CpCrunch");
    }

    @Override
    public void addTemplate (String templateName,TableDefinition tableDefinition) throws MetaDataException{
    }

    @Override
    public void addTemplateInstance(String prefix, String suffix) throws MetaDataException{
        try {
            WritableDataObject writableDataObject = new WritableDataObject();
            Row newtemplateInstance = new Row("DspTemplateTables");
            // Joins the parts with an underscore: prefix CpCrunch and suffix 42 give CpCrunch_42,
            // which is the form that getTemplateName and isTemplate split on.
            newtemplateInstance.set("TEMPLATE_INSTANCE_NAME", prefix + "_" + suffix);
            newtemplateInstance.set("TABLE_PREFIX", prefix);
            newtemplateInstance.set("TABLE_SUFFIX", suffix);
            writableDataObject.addRow(newtemplateInstance);
            DBUtils.getPersistence().add(writableDataObject);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void alterTemplate(AlterTableQuery alterTableQuery) throws MetaDataException{
    }

    @Override
    public List<String> getTemplateInstancesForBackUp(String prefix) {
        try {
            // getTemplateTableInstances catches its own exceptions, so in practice the empty-list
            // fallback below is reached only if that call throws MetaDataException.
            return getTemplateTableInstances(prefix);
        }catch (MetaDataException e){
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public List<String> getTemplateInstancesForReInitialize(String prefix) {
            // Always returns an empty list, so this handler reports no template instances to
            // reinitialize.
            return new ArrayList<>();
    }

    @Override
    public String getTemplateName(String templateInstance) {
        // "CpCrunch_42" splits into ["CpCrunch", "42"] and returns "CpCrunch". "CpCrunch" alone
        // has length 1 and returns null, and "Other_1" returns null. The returned value keeps the
        // input's case, so "cpcrunch_1" returns "cpcrunch".
        String[] templateInstanceSplit = templateInstance.split("_");
        if (templateInstanceSplit.length > 1 && templates.contains(templateInstanceSplit[0])) {
            return templateInstanceSplit[0];
        }
        return null;
    }

    @Override
    public List<String> getTemplateTableInstances(String templateName) throws MetaDataException {
        List<String> templateInstanceList = new ArrayList<>();
        try{
        // Matches on TABLE_PREFIX, so the templateName passed in must equal the prefix used when
        // the instance was added.
        Criteria crit = new Criteria(Column.getColumn("DspTemplateTables", "TABLE_PREFIX"), templateName, QueryConstants.EQUAL);
        DataObject dObj = DBUtils.getPersistence().get("DspTemplateTables", crit);
        if (!dObj.isEmpty()) {
            Iterator<Row> iter = dObj.getRows("DspTemplateTables");
            while (iter.hasNext()) {
                Row r = iter.next();
                // Collects the full instance names. The result is empty when no rows match or when
                // the query fails.
                templateInstanceList.add((String)r.get("TEMPLATE_INSTANCE_NAME"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return templateInstanceList;
    }

    @Override
    public boolean isTemplate(String tableName) {
        // Unlike getTemplateName, a name with no underscore is tested whole, so "CpCrunch" counts
        // as a template here.
        if(tableName.indexOf("_")!=-1) {
            tableName = tableName.substring(0, tableName.indexOf("_"));
        }
        return templates.contains(tableName);
    }

    @Override
    public void removeTemplate(String prefix) throws MetaDataException {
        try{
        Criteria crit = new Criteria(Column.getColumn("DspTemplateTables", "TABLE_PREFIX"), prefix, QueryConstants.EQUAL);
        DataObject dObj = DBUtils.getPersistence().get("DspTemplateTables", crit);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("DspTemplateTables");
                while (iter.hasNext()) {
                    Row r = iter.next();
                    String suffix=(String) r.get("TABLE_SUFFIX");
                    // Drops the instance table for each registered suffix of this prefix.
                    DataAccess.dropTableInstance(prefix,suffix);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
        }
    }

    @Override
    public boolean removeTemplateInstance(String prefix, String suffix) throws MetaDataException{
        try{
            Criteria crit = new Criteria(Column.getColumn("DspTemplateTables", "TABLE_PREFIX"), prefix, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("DspTemplateTables", "TABLE_SUFFIX"), suffix, QueryConstants.EQUAL);
            // Deletes the registry rows that match both prefix and suffix. It returns true even
            // when no row matched and false only if the delete throws.
            DBUtils.getPersistence().delete(crit);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
