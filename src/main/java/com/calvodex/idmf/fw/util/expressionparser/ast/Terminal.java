/*
 * Leaf node holding one operand value; node type 0 marks it as a leaf to the parser.
 */
package com.calvodex.idmf.fw.util.expressionparser.ast;

public class Terminal extends Node {
    Object value;

    public Terminal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int getNodeType() {
        return 0;
    }
}
