/*
 * Mutable bean holding an endpoint's name and numeric order; FwAPIModelInterface implementations
 * receive it and cast it to their own endpoint type.
 */
package com.calvodex.idmf.fw.app_fw.api_model.dto;

public class APIEndpoint {
    
    private String endpointName;
    private Integer apiOrder;

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public Integer getApiOrder() {
        return apiOrder;
    }

    public void setApiOrder(Integer apiOrder) {
        this.apiOrder = apiOrder;
    }
}
