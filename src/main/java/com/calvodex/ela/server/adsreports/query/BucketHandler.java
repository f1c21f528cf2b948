/*
 * Gives one interface over a terms bucket or a histogram bucket, so converters can walk either
 * kind of aggregation with the same loop; each getter forwards to whichever bucket the constructor
 * stored.
 */
package com.calvodex.ela.server.adsreports.query;

import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

public class BucketHandler {

	private static final int TERMS = 1;
	private static final int HISTOGRAM= 2;

	private int type = TERMS;
			
    Terms.Bucket terms = null;
    Histogram.Bucket histo = null;
    
    /**
     * Anything that is not a terms bucket is cast to a histogram bucket.
     */
    public BucketHandler(Object bucket) {
        if (bucket instanceof Terms.Bucket) {
            this.terms = (Terms.Bucket) bucket;
            this.type = TERMS;
        } else {
            this.histo = (Histogram.Bucket) bucket;
            this.type = HISTOGRAM;
        }
    }
    
    public Aggregations getAggregations() {
      if (this.type == TERMS) {
          return this.terms.getAggregations();
      } else {
          return this.histo.getAggregations();
      }
    }
   
    
    public String getKeyAsString() {
      if (this.type == TERMS) {
          return this.terms.getKeyAsString();
      } else {
          return this.histo.getKeyAsString();
      }
    }   
    /**
     * Casts the raw key object to String instead of formatting it as getKeyAsString does.
     */
    public String getKey () {
        if (this.type == TERMS) {
            return (String)this.terms.getKey();
        } else {
            return (String)this.histo.getKey();
        }
    }
    
    /**
     * The count is returned boxed as an Object; callers that need the number cast it to Long.
     */
    public Object getDocCount() {
        if (this.type == TERMS) {
            return this.terms.getDocCount();
        }else {
            return this.histo.getDocCount();
        }
    }   
}
