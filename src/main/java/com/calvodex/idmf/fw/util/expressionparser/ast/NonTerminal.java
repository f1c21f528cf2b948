package com.calvodex.idmf.fw.util.expressionparser.ast;

import com.calvodex.idmf.fw.util.expressionparser.lexer.Operator;

/**
 * An operator node of the expression tree. A unary operator keeps its operand as the left child.
 */
public abstract class NonTerminal extends Node {
    protected Node leftChild;
    protected Node rightChild;

    public abstract Operator getOperator();

    public Node getLeftChild() {
        return leftChild;
    }

    public void setLeftChild(Node leftChild) {
        this.leftChild = leftChild;
    }

    public Node getRightChild() {
        return rightChild;
    }

    public void setRightChild(Node rightChild) {
        this.rightChild = rightChild;
    }

    @Override
    public int getNodeType() {
        // The parser treats any type but 0 as NonTerminal.
        return 1;
    }
}
