/*
 * Adjusts S3 server access log events for on-premise storage the same way the ELB collector does.
 * The superclass fills the event first, then the ELB collector's static mapping copies the
 * suffixed fields. Finally, the collection configuration ID is added as SOURCE_ID.
 */
package com.calvodex.itsf.onpremise.logcollection.logcollector.aws.s3accesslogs;

import com.calvodex.itsf.common.logcollection.aws.s3accesslogs.S3AccessLogCollector;
import com.calvodex.itsf.common.logcollection.aws.s3accesslogs.S3ServerAccessLog;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.onpremise.logcollection.logcollector.aws.elbaccesslogs.OnPremELBAccessLogCollector;

import org.json.JSONObject;

public class OnPremS3AccessLogCollector extends S3AccessLogCollector {

    @Override
    public void addAWSS3SALFields(JSONObject eventJson, S3ServerAccessLog s3ServerAccessLog) {
        super.addAWSS3SALFields(eventJson, s3ServerAccessLog);
        OnPremELBAccessLogCollector.addAdditionalFields(eventJson);
        JSONUtil.putOpt(eventJson, "SOURCE_ID", Long.valueOf(Long.parseLong(this.collectionConfigId)));
    }
}
