/*
 * Wraps one Elasticsearch aggregation result so callers can read it without knowing its concrete
 * type. The constructor checks the object once and records which of four kinds it is. getBuckets
 * serves the terms and histogram kinds, and getValue serves the single-value metric and top-hits
 * kinds. isEmpty and isHits let a caller choose which of the two to call.
 */
package com.calvodex.ela.server.adsreports.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.tophits.InternalTopHits;

public class AggregationHandler {
	
	private static final int TERMS = 1;
	private static final int HISTOGRAM= 2;
	
	private static final int SINGLEVALUE= 3;
	private static final int HITS= 4;

	/**
	 * Selects the branch taken in getBuckets and getValue; at most one of the four fields below is
	 * set.
	 */
	private int type = TERMS;
			
    private Terms terms = null;
    private Histogram histo = null;
    private org.elasticsearch.search.aggregations.metrics.InternalNumericMetricsAggregation.SingleValue singleValue = null;
    private InternalTopHits hits = null;
    
    /**
     * The checks run in order and the first match wins, so an object matching more than one type
     * is stored as the earliest one.
     */
    public AggregationHandler(Object aggr) {
        if (aggr instanceof Terms) {
            this.terms = (Terms) aggr;
            this.type = TERMS;
        } else if(aggr instanceof Histogram) {
            this.histo = (Histogram) aggr;
            this.type = HISTOGRAM;
        }
        else if(aggr instanceof InternalTopHits) {
        	this.hits = (InternalTopHits) aggr;
            this.type = HITS;
        }
        else if(aggr instanceof org.elasticsearch.search.aggregations.metrics.InternalNumericMetricsAggregation.SingleValue) {
        	this.singleValue = (org.elasticsearch.search.aggregations.metrics.InternalNumericMetricsAggregation.SingleValue) aggr;
            this.type = SINGLEVALUE;
        }
    }
    
    public Collection<?> getBuckets() {
        if (this.type == TERMS) {
            return this.terms.getBuckets();
        } 
        else if (this.type == HISTOGRAM)
        {
        	return this.histo.getBuckets();
        }
        // Metric and top-hits aggregations have no buckets, so callers get null rather than an
        // empty collection.
        return null;
    }
   
    
    public String getValue() {
        if (this.type == SINGLEVALUE) {
            return this.singleValue.getValueAsString();
        } else if(this.type == HITS) {
        	 // Only the first hit is read; with no hits the method falls through to the
        	 // placeholder dash.
        	 Iterator<?> it =this.hits.getHits().iterator();
        	 
        	 if(it.hasNext()) {
        		 SearchHit sh =(SearchHit)it.next();
        		 Map<?, ?> source =sh.getFields();
        		 
        		 		
				 if(source!=null)
        		 {
        			 Iterator<?> iterator = source.entrySet().iterator();
        			 
        			// Only the first entry of the hit's fields map is used, so with several
        			// requested fields the result follows that map's iteration order.
        			if(iterator.hasNext()) {
       				 Map.Entry<?, ?> entry =(Map.Entry<?, ?>)iterator.next();
       				 
       				 SearchHitField hitField =(SearchHitField)(entry.getValue());
       				 
       				 Object value =hitField.getValue();
       				 
       				 String data ="-";
       				 
       				 if(value!=null)
       				 {
       					
       					 // A Long becomes its decimal text, for example 42 becomes "42"; any other
       					 // non-null value is cast to String, and a null value stays a dash.
       					 if(value instanceof Long) {
       						data = String.valueOf(value);
       					 } else {
       						 data = (String)value;
       					 }
       				 }
       				 
       				return data;
        			}      		 
       								
				}
        	 }
        	 
        	 return "-";
        }
        // Bucket aggregations return null here.
        return null;
    }
    
    public boolean isEmpty() {
        // A top-hits handler counts as empty here; isHits reports that case separately.
        if ((this.terms == null) && (this.histo == null) && (singleValue == null)) {
            return true;
        }
        return false;
    }
    
    public boolean isHits() {
    	
    	if(this.hits!=null) {
    		return true;
    	}
    	return false;
    }

}
