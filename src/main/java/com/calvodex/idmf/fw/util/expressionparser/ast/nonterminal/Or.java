/*
 * Operator node for OR, reporting Operator.OR; it otherwise behaves like its NonTerminal base with
 * two children.
 */
package com.calvodex.idmf.fw.util.expressionparser.ast.nonterminal;

import com.calvodex.idmf.fw.util.expressionparser.ast.NonTerminal;
import com.calvodex.idmf.fw.util.expressionparser.lexer.Operator;

public class Or extends NonTerminal {

    @Override
    public Operator getOperator() {
        return Operator.OR;
    }
}
