package com.me.dsp.casb.op.threadjob.appmanager;

import com.calvodex.dsp.casb.component.config.aa.AppAuthorizedManager;
import com.calvodex.dsp.casb.component.config.aa.AppManager;
import com.calvodex.dsp.casb.component.config.ab.AppBannedManager;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.ReviewDomainsThreadJob;
import com.me.dsp.casb.op.threadjob.PremThreadJob;

import java.util.Map;

/**
 * Runs a domain review queued by AppManager.reviewDomains. Inputs: domain_Ips, reviewId and
 * review_type ("aa" for authorized applications, "ab" for banned ones). The review itself records
 * its running / completed / failed state.
 */
public class PremReviewDomainsThreadJob extends PremThreadJob {

    static {
        setupPool(ReviewDomainsThreadJob.getInstance());
    }

    public PremReviewDomainsThreadJob(Long jobId) {
        super(jobId);
    }

    static AppManager managerFor(String reviewType) {
        return "ab".equals(reviewType) ? AppBannedManager.getInstance() : AppAuthorizedManager.getInstance();
    }

    @Override
    protected void doJob(Map<String, String> inputs) {
        String domains = inputs.get("domain_Ips");
        String reviewId = inputs.get("reviewId");
        String reviewType = inputs.get("review_type");
        if (domains == null || reviewId == null) {
            LOGGER.info("Casb - PremReviewDomainsThreadJob - no domains or review id for job " + jobId);
            return;
        }
        managerFor(reviewType).reviewDomains(domains, Long.valueOf(reviewId), reviewType);
    }
}
