/*
 * Implements the on-premise client adapter as a thin layer over OnPremMSSPClientUtil and related
 * cache helpers. The integration listener calls addClient or editClient before settings are saved,
 * then calls the matching OnSuccess method afterwards, so validation runs first and cache
 * rebuilding runs last. Add and delete successes reload the component, technician and client
 * caches in the same order. An edit only updates the product record, the status and the technician
 * table structure cache. The success and failure callbacks read the client id from the PRODUCT_ID
 * key of the settings object.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter;

import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyProvider;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremMSSPClientAdapterImpl implements OnPremMSSPClientAdapter
{
    @Override
    public JSONObject addClient(JSONObject productSettings) throws Exception
    {
        // Validation runs before the add, so invalid settings throw and the add is never reached;
        // the same object, not a copy, is returned to the caller.
        OnPremMSSPClientUtil.validate(productSettings);

        OnPremMSSPClientUtil.addClient(productSettings);

        return productSettings;
    }

    @Override
    public void addClientOnSuccess(JSONObject productSettings) throws Exception
    {
        //Update client status
        OnPremMSSPClientUtil.updateClientStatus(productSettings.getLong("PRODUCT_ID"),"SUCCESS");

        //Load license
        ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient(productSettings.getInt("PRODUCT_ID"));

        //Remove table structure from cache
        ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));

        //Refresh integration details
        OnPremMSSPUtil.loadClientComponentDetails();

        //Load Current Integrations Technician
        OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();

        //Refresh Client Details cache
        OnPremMSSPClientUtil.refreshClientsCache();
    }

    @Override
    public void addClientOnFailure(JSONObject productSettings) throws Exception
    {
        // The has check matters because getLong throws on a missing key; when no PRODUCT_ID is
        // present there is nothing to remove and the method simply returns.
        if(productSettings.has("PRODUCT_ID"))
        {
            //Remove client details
            OnPremMSSPClientUtil.removeClient(productSettings.getLong("PRODUCT_ID"));
        }
    }

    @Override
    public JSONObject editClient(JSONObject productSettings) throws Exception
    {
        // Follows the same order as addClient: validate first, then store the edited details.
        OnPremMSSPClientUtil.validate(productSettings);

        OnPremMSSPClientUtil.editClient(productSettings);

        return productSettings;
    }

    @Override
    public void editClientOnSuccess(JSONObject productSettings) throws Exception
    {
        //Update client details
        MSSPIntegrationUtil.updateADSProduct(productSettings);

        //Update client status
        OnPremMSSPClientUtil.updateClientStatus(productSettings.getLong("PRODUCT_ID"),"SUCCESS");

        //Remove table structure from cache
        ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));
    }

    @Override
    public void deleteClient(JSONObject productSettings) throws Exception
    {
    }

    @Override
    public void deleteClientOnSuccess(JSONObject productSettings) throws Exception
    {
        //Remove client details
        OnPremMSSPClientUtil.removeClient(productSettings.getLong("PRODUCT_ID"));

        //Remove Client Config Form Reverse Proxy Project;
        MSSPReverseProxyProvider.removeClientConfig(productSettings.optLong("PRODUCT_ID"));

        //Remove table structure from cache
        ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));

        //Refresh integration details
        OnPremMSSPUtil.loadClientComponentDetails();

        //Load Current Integrations Technician
        OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();

        //Refresh Client Details cache
        OnPremMSSPClientUtil.refreshClientsCache();
    }

    @Override
    public JSONArray getClientList() throws Exception
    {
        return null;
    }
}
