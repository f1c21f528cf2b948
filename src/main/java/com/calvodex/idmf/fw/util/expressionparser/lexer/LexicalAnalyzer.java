/*
 * Turns expression text into Symbols one at a time through a StreamTokenizer. Digit runs become
 * operand symbols holding the digit string, each Operator character becomes an operator symbol,
 * and spaces and control characters are skipped. getLexer first uppercases the text and swaps
 * operator words for their characters, so "1 and not 2" is read as "1 & ! 2". Word tokens can be
 * limited to a given list, and nextSymbol returns null at end of input.
 */
package com.calvodex.idmf.fw.util.expressionparser.lexer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.List;

public class LexicalAnalyzer {
    private StreamTokenizer input;
    private List<String> allowedWordChars;

    public LexicalAnalyzer(InputStream in, List allowedWordChars) {
        Reader r = new BufferedReader(new InputStreamReader(in));
        input = new StreamTokenizer(r);
        // After the reset every character is ordinary, so only digit runs form words; a letter
        // reaches Operator.getOperator and fails.
        input.resetSyntax();
        input.wordChars('0', '9');
        // Codes 0 through space, tabs and newlines included, are skipped.
        input.whitespaceChars(0, ' ');
        input.whitespaceChars('\n', '\t');
        for(Operator operator : Operator.values()) {
            input.ordinaryChar(operator.getOperator());
        }
        this.allowedWordChars = allowedWordChars;
    }

    public LexicalAnalyzer(String expression, List allowedWordChars) {
        this(new ByteArrayInputStream(expression.getBytes()), allowedWordChars);
    }

    public LexicalAnalyzer(String expression) {
        this(new ByteArrayInputStream(expression.getBytes()), null);
    }

    public static LexicalAnalyzer getLexer(String expression, List allowedWordChars) {
        // Uppercasing first lets lowercase operator words match.
        expression = expression.toUpperCase();
        // replace operator words with their single-character symbols
        for(Operator operator : Operator.values()) {
            expression = expression.replaceAll(operator.getOperatorName(), operator.getOperator()+"");
        }
        return new LexicalAnalyzer(expression, allowedWordChars);
    }

    public Symbol nextSymbol() {
        try {
            int token = input.nextToken();
            switch (token) {
                // -1 is StreamTokenizer.TT_EOF; the parser reads null as end of input.
                case -1:
                case '\n':
                    return (null);

                // -3 is TT_WORD; a null list accepts every word.
                case -3:
                    if(allowedWordChars == null || allowedWordChars.contains(input.sval)) {
                        return new Symbol(input.sval);
                    } else {
                        throw new IllegalArgumentException("Malformed Expression");
                    }

                default:
                    return new Symbol(Operator.getOperator((char) token));
            }
        } catch (Exception e) {
            // Every failure, including the word check above, leaves as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return input.toString();
    }
}
