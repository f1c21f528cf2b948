/*
 * Tree node base holding a parent link; the parser treats node type 0 as a leaf.
 */
package com.calvodex.idmf.fw.util.expressionparser.ast;

public abstract class Node {
    protected Node parent;

    public abstract int getNodeType();

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }
}
