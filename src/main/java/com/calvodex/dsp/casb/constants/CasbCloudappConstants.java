/*
 * An enum with no fields or methods whose constants stand for parameter names, check types,
 * statuses and alert levels; each constant's name is the only value it carries.
 */
package com.calvodex.dsp.casb.constants;

public enum CasbCloudappConstants {

    // params
    servers,
    dataSource,
    SERVER_ID_OBJ,
    reputation,
    initialStatus,
    dataSourceList,
    tableName,
    crunchByTypeId,
    TABLE_NAME,
    selectedValue,
    Uncategorized,
    authCheck,
    banCheck,
    shadowCheck,
    Authorized,
    Banned,
    Shadow,
    casb_dropdown,
    casb_status,
    domain_with_category,
    //Alert message parameters
    danger,
    success,
    warning,
    OBJECT_NAME,
    value,
    Others
}
