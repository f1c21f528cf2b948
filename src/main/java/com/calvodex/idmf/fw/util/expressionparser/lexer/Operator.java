/*
 * Lists the characters the lexer treats as operators and, for NOT, AND and OR, the node class
 * built for each. The parser gets a fresh node from getOperatorInstance, and the lexer maps
 * characters back with getOperator(char). getLexer and infix use the names as operator words.
 * Parentheses pass a null class, so they get no constructor, and only NOT is unary.
 */
package com.calvodex.idmf.fw.util.expressionparser.lexer;

import com.calvodex.idmf.fw.util.expressionparser.ast.NonTerminal;
import com.calvodex.idmf.fw.util.expressionparser.ast.nonterminal.And;
import com.calvodex.idmf.fw.util.expressionparser.ast.nonterminal.Not;
import com.calvodex.idmf.fw.util.expressionparser.ast.nonterminal.Or;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public enum Operator {
    OPEN_PARAN("OPEN_PARAM", '(', 0, null),
    CLOSE_PARAN("CLOSE_PARAM", ')', 0, null),
    NOT("NOT", '!', 1, Not.class, true),
    AND("AND", '&', 2, And.class),
    OR("OR", '|', 3, Or.class);

    private String operatorName;
    private char operator;
    private int precedence;
    private boolean isUnary;
    private Constructor operatorConstructor;

    Operator(String operatorName, char operator, int precedence, Class operatorClass) {
        this(operatorName, operator, precedence, operatorClass, false);
    }

    Operator(String operatorName, char operator, int precedence, Class operatorClass, boolean isUnary) {
        this.operatorName = operatorName;
        this.operator = operator;
        this.precedence = precedence;
        this.isUnary = isUnary;
        try {
            operatorConstructor = operatorClass.getConstructor();
        } catch (Exception e) {
            //null is expected
        }
    }

    /**
     * Linear scan; an unlisted character throws IllegalArgumentException, which nextSymbol wraps.
     */
    public static Operator getOperator(char value) {
        for (Operator v : values()) {
            if (v.getOperator() == value) {
                return (v);
            }
        }
        throw new IllegalArgumentException();
    }

    public String getOperatorName() {
        return operatorName;
    }

    public char getOperator() {
        return operator;
    }

    public int getPrecedence() {
        return precedence;
    }

    public boolean isUnary() {
        return (isUnary);
    }

    /**
     * Each call makes a new node through the stored no-argument constructor; for parentheses that
     * field is null and the call throws NullPointerException.
     */
    public NonTerminal getOperatorInstance() throws IllegalAccessException, InvocationTargetException, InstantiationException {
        return (NonTerminal) operatorConstructor.newInstance();
    }
}
