package com.calvodex.ads.fw.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's service, started by the service container. On start it makes sure the product
 * has its row in ADSProducts and records the build that now runs (the product parameter
 * PRODUCT_BUILD_NO), after which {@link CommonUtil#isProductUpgraded()} is false until the next
 * upgrade. Products extend it to run their own steps first.
 */
public class ADSFService implements Service {

    private static final Logger LOGGER = Logger.getLogger(ADSFService.class.getName());

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        CommonUtil.storeProductDetails();
        String buildNumber = CommonUtil.getBuildNumber();
        if (buildNumber != null && CommonUtil.getProductId() != null) {
            CommonUtil.setProductParamValue("PRODUCT_BUILD_NO", buildNumber);
        }
        LOGGER.log(Level.INFO, "Framework service started for {0}, build {1}", new Object[] { CommonUtil.getProductName(), buildNumber });
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
    }
}
