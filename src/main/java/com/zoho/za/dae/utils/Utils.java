/*
 * Flattens a parsed Lucene query into a field-to-value map by walking its tree. Boosts are
 * unwrapped, every boolean clause except excluded ones is visited, and each leaf kind is written
 * back in query-text form. The map keeps fields in the order first seen and holds the first value
 * found for each field.
 */
package com.zoho.za.dae.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Helpers over parsed search criteria.
 */
public class Utils {

    /**
     * Field to value of the criteria's required clauses, e.g. USERNAME:bob AND HOSTNAME:web* gives
     * {USERNAME=bob, HOSTNAME=web*}. Excluded clauses are left out; a field named twice keeps its
     * first value.
     */
    public static Map<String, String> getCriteriaMapFromQuery(Query query) {
        Map<String, String> criteria = new LinkedHashMap<>();
        collect(query, criteria);
        return criteria;
    }

    private static void collect(Query query, Map<String, String> criteria) {
        // Query kinds not handled below, such as numeric point queries, add nothing to the map.
        if (query instanceof BoostQuery) {
            collect(((BoostQuery) query).getQuery(), criteria);
        } else if (query instanceof BooleanQuery) {
            for (BooleanClause clause : ((BooleanQuery) query).clauses()) {
                // SHOULD and FILTER clauses are collected as well as MUST, so USERNAME:bob OR
                // USERNAME:alice gives {USERNAME=bob}. A MUST_NOT clause drops its whole subtree.
                if (clause.getOccur() != BooleanClause.Occur.MUST_NOT) {
                    collect(clause.getQuery(), criteria);
                }
            }
        } else if (query instanceof TermQuery) {
            put(((TermQuery) query).getTerm(), criteria);
        } else if (query instanceof WildcardQuery) {
            // Wildcard terms already hold their * and ? in the text, so they pass through
            // unchanged.
            put(((WildcardQuery) query).getTerm(), criteria);
        } else if (query instanceof PrefixQuery) {
            Term prefix = ((PrefixQuery) query).getPrefix();
            // The star is added back, e.g. a prefix web on HOSTNAME gives HOSTNAME=web*.
            criteria.putIfAbsent(prefix.field(), prefix.text() + "*");
        } else if (query instanceof PhraseQuery) {
            Term[] terms = ((PhraseQuery) query).getTerms();
            if (terms.length > 0) {
                StringBuilder phrase = new StringBuilder();
                for (Term term : terms) {
                    // Terms are joined by single spaces, and positions and slop are dropped. The
                    // field comes from the first term.
                    phrase.append(phrase.length() == 0 ? "" : " ").append(term.text());
                }
                criteria.putIfAbsent(terms[0].field(), phrase.toString());
            }
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery range = (TermRangeQuery) query;
            // An open bound is written as *, e.g. TIME:[100 TO *]. The brackets are square whether
            // or not the bounds are inclusive.
            criteria.putIfAbsent(range.getField(), "[" + (range.getLowerTerm() == null ? "*" : range.getLowerTerm().utf8ToString())
                    + " TO " + (range.getUpperTerm() == null ? "*" : range.getUpperTerm().utf8ToString()) + "]");
        }
    }

    private static void put(Term term, Map<String, String> criteria) {
        criteria.putIfAbsent(term.field(), term.text());
    }
}
