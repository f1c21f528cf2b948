/*
 * Builds a tree of Terminal operands and operator nodes from a LexicalAnalyzer's symbols by
 * recursive descent, then prints, searches and edits that tree. build drives expression and
 * factor. These share the one-symbol lookahead in token and pass each finished subtree back
 * through root. root then holds the tree that the printing, search and edit methods use, so build
 * must run first. Binary operators are joined left to right in the order read, whatever the
 * operator: "1 | 2 & 3" becomes ((1 | 2) & 3). Any parse failure surfaces as IDMException with
 * INVALID_EXPRESSION.
 */
package com.calvodex.idmf.fw.util.expressionparser;

import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.util.expressionparser.ast.Node;
import com.calvodex.idmf.fw.util.expressionparser.ast.NonTerminal;
import com.calvodex.idmf.fw.util.expressionparser.ast.Terminal;
import com.calvodex.idmf.fw.util.expressionparser.lexer.LexicalAnalyzer;
import com.calvodex.idmf.fw.util.expressionparser.lexer.Operator;
import com.calvodex.idmf.fw.util.expressionparser.lexer.Symbol;

public class BooleanExpressionParser {
    private LexicalAnalyzer lexer;
    /**
     * Subtree last finished by the parse methods, then the whole tree; removeTerminal can leave it
     * null.
     */
    private Node root;
    /**
     * Lookahead symbol; null means the lexer reached the end of input.
     */
    private Symbol token;

    public BooleanExpressionParser(LexicalAnalyzer lexer) {
        this.lexer = lexer;
    }

    public Node build() {
        try {
            expression();
            // Leftover symbols mean the text ran past one complete expression, as with "1 2",
            // where the operand 2 stops the loop in expression.
            if (token != null)
                throw new RuntimeException("Expression Malformed");
            return root;
        } catch (Exception e) {
            throw new IDMException(IDMErrorCode.INVALID_EXPRESSION);
        }
    }

    /**
     * Fully parenthesized, with operator names: And(1, Or(2,3)) and separator " " give "(1 AND (2
     * OR 3))", wording getLexer can read back.
     */
    public String infix(String separator) {
        StringBuffer expression = new StringBuffer();
        inOrder(root, expression, separator);
        return (expression.toString());
    }

    /**
     * The same tree gives "1 2 3 | & ": every item, the last included, is followed by the
     * separator.
     */
    public String postfix(String separator) {
        StringBuffer expression = new StringBuffer();
        postOrder(root, expression, separator);
        return (expression.toString());
    }

    private void inOrder(Node node, StringBuffer expression, String separator) {
        if (node != null) {
            if (node.getNodeType() == 0) {
                expression.append(((Terminal) node).getValue());
            } else {
                expression.append(Operator.OPEN_PARAN.getOperator());
                NonTerminal nonTerminal = (NonTerminal) node;
                // Unary operators print before their one operand, as "(NOT 1)".
                if (nonTerminal.getOperator().isUnary()) {
                    expression.append(nonTerminal.getOperator().getOperatorName());
                    expression.append(separator);
                    inOrder(nonTerminal.getLeftChild(), expression, separator);
                } else {
                    inOrder(nonTerminal.getLeftChild(), expression, separator);
                    expression.append(separator);
                    expression.append(nonTerminal.getOperator().getOperatorName());
                    expression.append(separator);
                    inOrder(nonTerminal.getRightChild(), expression, separator);
                }
                expression.append(Operator.CLOSE_PARAN.getOperator());
            }
        }
    }

    private void postOrder(Node node, StringBuffer expression, String separator) {
        if (node != null) {
            if (node.getNodeType() == 0) {
                expression.append(((Terminal) node).getValue());
            } else {
                NonTerminal nonTerminal = (NonTerminal) node;
                postOrder(nonTerminal.getLeftChild(), expression, separator);
                // A null child adds nothing.
                postOrder(nonTerminal.getRightChild(), expression, separator);
                expression.append(nonTerminal.getOperator().getOperator());
            }
            expression.append(separator);
        }
    }

    private void expression() throws Exception {
        factor();
        // Continues only on a binary operator; end of input, an operand, NOT or ")" is left in
        // token for factor or build to handle.
        while (token != null && !token.isOperand() && !token.getOperator().isUnary() && !token.getOperator().equals(Operator.CLOSE_PARAN)) {
            NonTerminal nonTerminal = token.getOperator().getOperatorInstance();
            // root holds the left operand now; the next factor overwrites it with the right
            // operand, so it is stored first.
            nonTerminal.setLeftChild(root);
            root.setParent(nonTerminal);
            factor();
            nonTerminal.setRightChild(root);
            root.setParent(nonTerminal);
            root = nonTerminal;
        }
    }

    private void factor() throws Exception {
        token = lexer.nextSymbol();
        // At end of input token is null and this call throws, which build reports as
        // INVALID_EXPRESSION.
        if (token.isOperand()) {
            root = new Terminal(token.getOperand());
            // Read ahead so expression can see the operator that follows.
            token = lexer.nextSymbol();
        } else if (token.getOperator().isUnary()) {
            NonTerminal nonTerminal = token.getOperator().getOperatorInstance();
            // NOT takes a single factor: "! 1 & 2" parses as ((NOT 1) & 2).
            factor();
            nonTerminal.setLeftChild(root);
            root.setParent(nonTerminal);
            root = nonTerminal;
        } else if (token.getOperator().equals(Operator.OPEN_PARAN)) {
            expression();
            // The token expression stopped on is taken as the closing parenthesis; the following
            // symbol becomes the new lookahead.
            token = lexer.nextSymbol();
        } else {
            throw new RuntimeException("Expression Malformed");
        }
    }

    public void removeTerminal(Terminal terminalNode) {
        Terminal searchResult;
        // Each pass removes the first match found, left side first, until no leaf with an equal
        // value remains.
        while ((searchResult = searchTerminal(root, terminalNode.getValue())) != null) {
            NonTerminal parent = (NonTerminal) searchResult.getParent();
            if (parent == null) {
                root = null;
            } else {
                boolean isLeftChild = parent.getLeftChild().equals(searchResult);
                if (isLeftChild) {
                    parent.getLeftChild().setParent(null);
                    parent.setLeftChild(null);
                } else {
                    parent.getRightChild().setParent(null);
                    parent.setRightChild(null);
                }
                // Splices out the now one-child parent: removing 2 from And(1, Or(2,3)) leaves
                // And(1,3).
                deleteNode(parent);
            }
        }
    }

    public boolean isTerminalExists(Object terminalValue) {
        return (searchTerminal(root, terminalValue) != null);
    }

    private Terminal searchTerminal(Node node, Object terminalNodeValue) {
        if (node != null) {
            if (node.getNodeType() == 0) {
                if (((Terminal) node).getValue().equals(terminalNodeValue)) {
                    return ((Terminal) node);
                }
            } else {
                NonTerminal nonTerminal = (NonTerminal) node;
                Terminal searchResult = searchTerminal(nonTerminal.getLeftChild(), terminalNodeValue);
                // A unary node's right side is not searched.
                if (searchResult == null && !nonTerminal.getOperator().isUnary()) {
                    searchResult = searchTerminal(nonTerminal.getRightChild(), terminalNodeValue);
                }
                return (searchResult);
            }
        }
        return (null);
    }

    private void deleteNode(NonTerminal node) {
        // Whichever child survives replaces the node; it is null if neither remains.
        Node child = (node.getLeftChild() != null) ? node.getLeftChild() : node.getRightChild();
        NonTerminal parent = (NonTerminal) node.getParent();
        if (parent == null) {
            root = child;
            if (root != null)
                root.setParent(null);
        } else {
            if (child != null)
                child.setParent(parent);
            if (parent.getLeftChild().equals(node)) {
                parent.setLeftChild(child);
            } else {
                parent.setRightChild(child);
            }
        }
        node.setLeftChild(null);
        node.setRightChild(null);
        node.setParent(null);
        // A unary node that lost its operand leaves its parent with one child, so the parent is
        // spliced out too: removing 2 from And(1, Not(2)) leaves 1 as root.
        if (node.getOperator().isUnary() && parent != null) {
            deleteNode(parent);
        }
    }

    public boolean isTerminalEqual(Terminal terminal, Object value) {
        return (terminal.getValue().equals(value));
    }

    /**
     * Wraps the current tree: root becomes operator(oldRoot, terminalValue); root must already
     * exist, since its parent is set.
     */
    public void addTerminal(Object terminalValue, Operator operator) throws Exception {
        NonTerminal nonTerminal = operator.getOperatorInstance();
        nonTerminal.setLeftChild(root);
        root.setParent(nonTerminal);
        Terminal terminal = new Terminal(terminalValue);
        nonTerminal.setRightChild(terminal);
        terminal.setParent(nonTerminal);
        root = nonTerminal;
    }
}
