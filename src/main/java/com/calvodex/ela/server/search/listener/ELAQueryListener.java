package com.calvodex.ela.server.search.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Rewrites the "contains" comparisons of a search query while copying everything else.
 * <p>
 * A condition is a rule whose first child is the field, second child the comparator and a later
 * child holds the value (a quoted or unquoted value rule). {@code FIELD contains value} becomes
 * {@code FIELD = *value*} ({@code FIELD = "*a b*"} for a quoted value) and
 * {@code FIELD not contains value} becomes {@code FIELD != *value*}; text fields (analysed in
 * Elasticsearch) keep the value as it is, since they already match words inside the text. All
 * other tokens are copied, separated by single spaces. The translated text is written to
 * {@link #query}; subclasses may translate values differently by overriding
 * {@link #enterQuotedValue} and {@link #enterUnQuotedValue}.
 */
public class ELAQueryListener extends SearchQueryBaseListener {

    protected static final String CONTAINS = "contains";

    protected final StringBuilder query;

    /** Field and comparator nodes already written by their condition. */
    private final Set<ParseTree> written = Collections.newSetFromMap(new IdentityHashMap<ParseTree, Boolean>());

    public ELAQueryListener(StringBuilder query) {
        this.query = query;
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        if (!isCondition(ctx)) {
            return;
        }
        space();
        query.append(ctx.getChild(0).getText());
        query.append(' ').append(translateComparator(ctx.getChild(1).getText())).append(' ');
        written.add(ctx.getChild(0));
        written.add(ctx.getChild(1));
    }

    @Override
    public void visitTerminal(TerminalNode node) {
        if (isValueToken(node) || isWritten(node)) {
            return;
        }
        String text = node.getText();
        if (text == null || text.isEmpty() || "<EOF>".equals(text)) {
            return;
        }
        if (!")".equals(text)) {
            space();
        }
        query.append(text);
    }

    @Override
    public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
        String key = ctx.getParent().getParent().getChild(0).getText();
        String comparator = ctx.getParent().getParent().getChild(1).getText();
        if (isContains(comparator) && !ElasticUtils.getTextFields().contains(key)) {
            query.append('*').append(ctx.getText()).append('*');
        } else {
            query.append(ctx.getText());
        }
    }

    @Override
    public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
        String key = ctx.getParent().getParent().getChild(0).getText();
        String comparator = ctx.getParent().getParent().getChild(1).getText();
        String text = ctx.getText();
        if (isContains(comparator) && !ElasticUtils.getTextFields().contains(key) && text.length() >= 2) {
            StringBuilder value = new StringBuilder(text);
            value.insert(1, '*');
            value.insert(value.length() - 1, '*');
            query.append(value);
        } else {
            query.append(text);
        }
    }

    /** "contains" → "=", "not contains" (any spelling with not / !) → "!="; others unchanged. */
    protected String translateComparator(String comparator) {
        if (!isContains(comparator)) {
            return comparator;
        }
        String lower = comparator.toLowerCase(Locale.ENGLISH).replace(" ", "");
        return lower.startsWith("not") || lower.startsWith("!") ? "!=" : "=";
    }

    protected static boolean isContains(String comparator) {
        return comparator != null && comparator.toLowerCase(Locale.ENGLISH).contains(CONTAINS);
    }

    private void space() {
        if (query.length() > 0) {
            char last = query.charAt(query.length() - 1);
            if (last != ' ' && last != '(') {
                query.append(' ');
            }
        }
    }

    /** A rule with a field, a comparator and a value somewhere below its third child. */
    private static boolean isCondition(ParserRuleContext ctx) {
        if (ctx.getChildCount() < 3 || ctx instanceof SearchQueryParser.QuotedValueContext || ctx instanceof SearchQueryParser.UnQuotedValueContext) {
            return false;
        }
        for (int i = 2; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                if (isValueRule(child.getChild(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isValueRule(ParseTree tree) {
        return tree instanceof SearchQueryParser.QuotedValueContext || tree instanceof SearchQueryParser.UnQuotedValueContext;
    }

    private static boolean isValueToken(ParseTree node) {
        for (ParseTree parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (isValueRule(parent)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWritten(ParseTree node) {
        for (ParseTree tree = node; tree != null; tree = tree.getParent()) {
            if (written.contains(tree)) {
                return true;
            }
        }
        return false;
    }
}
