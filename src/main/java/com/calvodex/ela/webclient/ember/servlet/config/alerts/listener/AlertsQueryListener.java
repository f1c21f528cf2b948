/*
 * Rewrites value tokens from parsed search expressions into the shared query text, in a form that
 * depends on the field and the comparator. For each value, the key and comparator are read from
 * the first two children of the value's grandparent node. Fields listed by
 * ElasticUtils.getTextFields are written differently from other fields whenever the comparator
 * text includes "contains".
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ela.server.search.listener.ELAQueryListener;
import com.zoho.za.dae.utils.ElasticUtils;

public class AlertsQueryListener extends ELAQueryListener
{
    private static final String CONTAINS = "contains";

    public AlertsQueryListener(StringBuilder query)
    {
        super(query);
    }

    @Override
    public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx)
    {
        // Relies on the grammar placing the key and the comparator as children 0 and 1 of the
        // value's grandparent node.
        String key = ctx.getParent().getParent().getChild(0).getText();
        String comparator = ctx.getParent().getParent().getChild(1).getText();
        if(ElasticUtils.getTextFields().contains(key))
        {
            if(comparator.contains(CONTAINS))
            {
                query.append("\"").append(ctx.getText()).append("\"");
            }
            else
            {
                query.append(ctx.getText());
            }
        }
        else
        {
            // A non-text field with a contains comparator gets wildcard padding, so abc becomes
            // "*abc*". A text field only gets the quotes.
            if(comparator.contains(CONTAINS))
            {
                query.append("\"*").append(ctx.getText()).append("*\"");
            }
            else
            {
                query.append(ctx.getText());
            }
        }

    }

    @Override
    public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx)
    {
        String key = ctx.getParent().getParent().getChild(0).getText();
        String comparator = ctx.getParent().getParent().getChild(1).getText();
        if(ElasticUtils.getTextFields().contains(key))
        {
            // A quoted value on a text field is copied as is, whatever the comparator.
            query.append(ctx.getText());
        }
        else
        {
            if(comparator.contains(CONTAINS))
            {
                // The token already carries its quotes, so the stars go inside them: "abc" becomes
                // "*abc*".
                StringBuilder value = new StringBuilder(ctx.getText());
                value.insert(1, "*");
                value.insert(value.length() - 1, "*");
                query.append(value);
            }
            else
            {
                query.append(ctx.getText());
            }
        }
    }
}
