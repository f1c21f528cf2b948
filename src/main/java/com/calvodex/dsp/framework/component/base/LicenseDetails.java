/*
 * Holds one module's license figures and renders them as a map for display. The purchased, used
 * and complementary values start at 0, so unset figures appear as 0. For SIZE licenses,
 * getModLicenseDetails converts each byte count through LicenseUtil; COUNT or null types pass the
 * raw numbers.
 */
package com.calvodex.dsp.framework.component.base;

import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.util.HashMap;

public class LicenseDetails {

    private LicenseType type;
    private Long purchasedValue = 0L;
    private Long usedValue = 0L;
    private Long moduleId;
    private Long complementary = 0L;

    public LicenseDetails(Long moduleId, LicenseType type) {
        this.moduleId = moduleId;
        this.type = type;
    }

    public void setPurchasedValue(Long purchasedValue) {
        this.purchasedValue = purchasedValue;
    }

    /**
     * Registered editions record the complementary amount separately from the purchased amount.
     */
    public void setComplementaryValueForRegisteredEdn(Long complementaryValue) {
        this.complementary = complementaryValue;
    }

    /**
     * Free and trial editions store their allowance in purchasedValue, overwriting any purchased
     * figure, and complementary is left as it was.
     */
    public void setValueforFreeOrTrialEdn(Long complementaryValue) {
        this.purchasedValue = complementaryValue;
    }

    public void setInUseValue(Long usedValue) {
        this.usedValue = usedValue;
    }

    public LicenseType getType() {
        return this.type;
    }

    /**
     * Always fills the keys moduleId, purchasedValue, usedValue, complementaryValue and
     * issizebased; a null type takes the count branch.
     */
    public HashMap<Object, Object> getModLicenseDetails() {
        Object value = null;
        HashMap<Object, Object> allDetails = new HashMap<>();
        allDetails.put("moduleId", moduleId);
        if (getType() == LicenseType.SIZE) {
            value = LicenseUtil.convertBytesToSuitableSize(usedValue);
            allDetails.put("purchasedValue", LicenseUtil.convertBytesToSuitableSize(purchasedValue));
            allDetails.put("issizebased", true);
            allDetails.put("complementaryValue", LicenseUtil.convertBytesToSuitableSize(complementary));
        } else {
            value = usedValue;
            allDetails.put("issizebased", false);
            allDetails.put("purchasedValue", purchasedValue);
            allDetails.put("complementaryValue", complementary);
        }
        allDetails.put("usedValue", value);
        return allDetails;
    }

}
