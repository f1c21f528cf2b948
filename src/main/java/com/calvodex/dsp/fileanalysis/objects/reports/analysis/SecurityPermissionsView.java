/*
 * Serves the access-control entries table and turns each row's raw numbers into readable values.
 * The criteria name AccessControlCrunch and can narrow it to one security key from the request.
 * getPlainData fetches the table data and rewrites each row. ACE_FLAG becomes a localised label
 * saying which objects the entry applies to, taken from getAppliesTo. ACCESS_MASK becomes the
 * accessMaskBool form of a file-type AccessMask.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.table.AccessMask;
import com.calvodex.dsp.framework.constants.PermissionConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SecurityPermissionsView extends AnalysisReportView
{
    public SecurityPermissionsView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("AccessControlCrunch");

        // The key filter is applied only when the request supplies it. Its value is sent as a
        // string, whatever JSON type it arrived as.
        if (inputParamsJSON.has("SECURITY_UNIQUE_KEY"))
        {
            customQueryHashMap.put("${securityUniqueKeyCriteria}", inputParamsJSON.get("SECURITY_UNIQUE_KEY").toString());
        }

        // Unlike the sibling views, the parent's ${tableFilterCriteria} rules are not filled in
        // from the request here.
        customQueryHashMap.put("TABLE_LIST", tableNames);
        return customQueryHashMap;
    }

    @Override
    protected JSONObject getPlainData(final JSONObject jsonData, final Boolean isRaw) throws Exception
    {
        // The isRaw argument is not passed on: the table data is always requested in raw form.
        final JSONObject data = getTableData(jsonData, true);
        final ArrayList reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
        for (int i = 0; i < reportList.size(); i++)
        {
            final JSONObject reportinfo = (JSONObject) reportList.get(i);
            // ACE_FLAG must be stored as a Long. It is unboxed and narrowed to an int, and any
            // other type fails with a ClassCastException.
            final String appliesTo = SecurityPermissionsView.getAppliesTo((int) (long) (Long) reportinfo.get("ACE_FLAG"));
            final Long accessRights = (Long) reportinfo.get("ACCESS_MASK");

            // The mask is always read as permissions on a file.
            final AccessMask accessMask = new AccessMask(accessRights, AccessMask.ObjectType.File);

            // Both puts replace the numeric values in the row object: the label takes ACE_FLAG's
            // place and the mask form takes ACCESS_MASK's.
            reportinfo.put("ACE_FLAG", appliesTo);
            reportinfo.put("ACCESS_MASK", accessMask.accessMaskBool);
        }

        return data;
    }

    private static String getAppliesTo(final Integer valueInt)
    {
        // Low two bits hold the inheritance flags, the next two the propagation flags
        final Integer iF = valueInt & 0x03;
        // Example: a flag of 0x0B (binary 1011) gives iF = 0b11 = 3 and pF = 0b10 = 2. Any bits
        // above the lowest four are ignored.
        final Integer pF = (valueInt >> 2) & 0x03;

        // The dash is kept when the propagation value matches one of the two known cases but the
        // inheritance value matches none of its branches, for example INHERIT_ONLY with no
        // inheritance flags.
        String appliesTo = "-";

        // The bundle is looked up again on every call, which means once per row.
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (pF == PermissionConstants.PropagationFlags.NONE)
        {
            if (iF == PermissionConstants.InheritanceFlags.NONE)
            {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_only");
            }
            else if (iF == PermissionConstants.InheritanceFlags.CONTAINER_INHERIT)
            {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_and_subfolders");
            }
            else if (iF == PermissionConstants.InheritanceFlags.OBJECT_INHERIT)
            {
                appliesTo = rb.getString("dsp.fileanalysis.this_folders_and_files");
            }
            else if (iF == (PermissionConstants.InheritanceFlags.CONTAINER_INHERIT | PermissionConstants.InheritanceFlags.OBJECT_INHERIT))
            {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_subfolders_and_files");
            }
        }
        else if (pF == PermissionConstants.PropagationFlags.INHERIT_ONLY)
        {
            if (iF == PermissionConstants.InheritanceFlags.CONTAINER_INHERIT)
            {
                appliesTo = rb.getString("dsp.fileanalysis.subfolders_only");
            }
            else if (iF == PermissionConstants.InheritanceFlags.OBJECT_INHERIT)
            {
                appliesTo = rb.getString("dsp.fileanalysis.files_only");
            }
            else if (iF == (PermissionConstants.InheritanceFlags.CONTAINER_INHERIT | PermissionConstants.InheritanceFlags.OBJECT_INHERIT))
            {
                appliesTo = rb.getString("dsp.fileanalysis.subfolders_and_files_only");
            }
        }
        else
        {
            // Any propagation value other than NONE or INHERIT_ONLY gives the not-inherited label,
            // whatever the inheritance bits are.
            appliesTo = rb.getString("dsp.fileanalysis.not_inherited");
        }

        return appliesTo;
    }

}
