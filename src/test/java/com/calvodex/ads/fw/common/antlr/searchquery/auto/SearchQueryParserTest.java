/*
 * Parses search queries with the generated lexer and parser, and collects each condition value
 * together with its field and comparator. The helper parse gathers syntax errors in a
 * SyntaxErrorListener and walks the tree only when there were none. Values reads each value's
 * condition from the parse tree. The tests check which parts of a query produce condition values
 * and which inputs count as syntax errors.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.ads.fw.common.antlr.common.parser.SyntaxErrorListener;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.Test;

/** Search queries as the listeners that rewrite their comparisons read them. */
public class SearchQueryParserTest {

    /**
     * The returned listener's text is empty when the query parsed, and that is how the tests tell
     * success from failure.
     */
    private static SyntaxErrorListener parse(String query, SearchQueryBaseListener listener) {
        SearchQueryParser parser = new SearchQueryParser(new CommonTokenStream(new SearchQueryLexer(CharStreams.fromString(query))));
        // Taking off the default listeners keeps errors off the console, so they are only counted
        // here.
        parser.removeErrorListeners();
        SyntaxErrorListener errors = new SyntaxErrorListener();
        parser.addErrorListener(errors);
        SearchQueryParser.QueryContext context = parser.query();
        // The tree is walked only on a clean parse, so a broken query adds no values.
        if (errors.toString().isEmpty()) {
            ParseTreeWalker.DEFAULT.walk(listener, context);
        }
        return errors;
    }

    /** Each value as "field|comparator|value", read from the condition above it. */
    private static class Values extends SearchQueryBaseListener {
        private final List<String> values = new ArrayList<String>();

        private void add(ParserRuleContext ctx) {
            // The value's grandparent is taken as the condition. Its first child is the field and
            // its second the comparator, as the expected list in the test confirms.
            ParserRuleContext condition = ctx.getParent().getParent();
            // getText joins tokens without whitespace, so "not contains" becomes "notcontains".
            values.add(condition.getChild(0).getText() + "|" + condition.getChild(1).getText() + "|" + ctx.getText());
        }

        @Override
        public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
            add(ctx);
        }

        @Override
        public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
            add(ctx);
        }
    }

    @Test
    public void valuesSitUnderTheConditionOfTheirFieldAndComparator() {
        Values values = new Values();
        // The free text "error" and the value list "(a, b)" give no entries, so only four values
        // are expected.
        SyntaxErrorListener errors = parse("MESSAGE Contains \"logon failed\" and (USERNAME not contains adm OR HOSTNAME != web01) error HOSTNAME = (a, b) X !contains y", values);
        assertEquals("", errors.toString());
        List<String> expected = new ArrayList<String>();
        expected.add("MESSAGE|Contains|\"logon failed\"");
        expected.add("USERNAME|notcontains|adm");
        expected.add("HOSTNAME|!=|web01");
        expected.add("X|!contains|y");
        assertEquals("free text and value lists hold no condition values", expected, values.values);
    }

    @Test
    public void aConditionWithoutValueOrAnOpenBracketIsASyntaxError() {
        assertFalse(parse("HOSTNAME contains", new Values()).toString().isEmpty());
        assertFalse(parse("(HOSTNAME contains a", new Values()).toString().isEmpty());
        // Spaces are not needed around a comparator.
        assertTrue(parse("a!=b", new Values()).toString().isEmpty());
    }
}
