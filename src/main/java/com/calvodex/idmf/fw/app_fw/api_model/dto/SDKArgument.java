/*
 * Mutable bean describing one argument of an SDK, identifying it by key and name, with its type
 * details and its position. Every field is boxed, so each getter returns null until its setter
 * runs.
 */
package com.calvodex.idmf.fw.app_fw.api_model.dto;

public class SDKArgument {
    
    private Long sdkId;
    private String argumentKey;
    private String argumentName;
    private String objectType;
    private Boolean isPrimitive;
    private Integer argumentOrder;

    public Long getSdkId() {
        return sdkId;
    }

    public void setSdkId(Long sdkId) {
        this.sdkId = sdkId;
    }

    public String getArgumentKey() {
        return argumentKey;
    }

    public void setArgumentKey(String argumentKey) {
        this.argumentKey = argumentKey;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public void setArgumentName(String argumentName) {
        this.argumentName = argumentName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Named getPrimitive rather than isPrimitive because it returns Boolean, so bean tools see a
     * property called primitive; a null result throws NullPointerException if unboxed.
     */
    public Boolean getPrimitive() {
        return isPrimitive;
    }

    public void setPrimitive(Boolean primitive) {
        isPrimitive = primitive;
    }

    public Integer getArgumentOrder() {
        return argumentOrder;
    }

    public void setArgumentOrder(Integer argumentOrder) {
        this.argumentOrder = argumentOrder;
    }
}
