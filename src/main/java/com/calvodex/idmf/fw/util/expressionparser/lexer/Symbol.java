/*
 * One lexer token, either an operand value or an Operator, told apart by isOperand; which
 * constructor runs sets it.
 */
package com.calvodex.idmf.fw.util.expressionparser.lexer;

public class Symbol {
    boolean isOperand;
    Operator operator;
    Object operand;

    public Symbol(Operator operator) {
        this.operator = operator;
        isOperand = false;
    }

    /**
     * Any non-Operator argument, such as a word string from the lexer, lands here.
     */
    public Symbol(Object operand) {
        this.operand = operand;
        isOperand = true;
    }

    public boolean isOperand() {
        return (isOperand);
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getOperand() {
        return (operand);
    }

    @Override
    public String toString() {
        return ((isOperand) ? operand.toString() : operator.toString());
    }
}
