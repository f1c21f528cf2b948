/*
 * Evaluates a policy's factor expression, written in comma-separated postfix form, against factor
 * analyzers grouped by factor id. Numeric tokens push a factor group. Single-character tokens
 * apply the operator that Operator.getOperator maps them to, and other tokens are skipped. A group
 * counts as true when any analyzer in it matches, and it is evaluated only when an operator or the
 * final result needs it.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPFactorAnalyzerInterface;
import com.calvodex.idmf.fw.util.expressionparser.lexer.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CAPExpressionParser {
    private static Logger logger = java.util.logging.Logger.getLogger(CAPExpressionParser.class.getName());

    /**
     * Example: tokens 1, 2 and the AND operator's character push group 1 and group 2, then pop
     * group 2 as the right operand and group 1 as the left, and push whether both have a matching
     * analyzer. An empty expression leaves the stack empty and yields false.
     */
    public static boolean parsePostfixNotation(String postfixNotation, HashMap<Integer, List<CAPFactorAnalyzerInterface>> analyzerOperands) {
        Stack stack = new Stack();
        for(String notation : postfixNotation.split(",")){
            if(isDigits(notation)){
                stack.push(analyzerOperands.get(Integer.parseInt(notation)));
            }
            else if(notation.length() == 1){
                Object rightOperand = stack.pop();
                Object leftOperand;
                switch(Operator.getOperator(notation.charAt(0))){
                    case OR:
                        leftOperand = stack.pop();
                        // || and && short-circuit, so the right group is not evaluated when the
                        // left one already decides the result.
                        stack.push(getFactorAnalyzerResult(leftOperand) || getFactorAnalyzerResult(rightOperand));
                        break;
                    case AND:
                        leftOperand = stack.pop();
                        stack.push(getFactorAnalyzerResult(leftOperand) && getFactorAnalyzerResult(rightOperand));
                        break;
                    case NOT:
                        // NOT uses only the operand popped above and leaves the rest of the stack
                        // untouched.
                        stack.push(Boolean.valueOf(!getFactorAnalyzerResult(rightOperand)));
                }
            }
        }
        return (!stack.isEmpty() && getFactorAnalyzerResult(stack.peek()));
    }

    /**
     * Accepts either a Boolean left by an earlier operator or a factor group; a group is true on
     * its first matching analyzer and false when it is empty or none match.
     */
    private static boolean getFactorAnalyzerResult(Object operand){
        if(operand instanceof Boolean){
            return ((Boolean) operand).booleanValue();
        }
        for(CAPFactorAnalyzerInterface factorInstance : (List<CAPFactorAnalyzerInterface>) operand){
            if(factorInstance.isMatches()){
                logger.log(Level.INFO, "Factor Analyzer Result for the factor tag_id {0} is {1}", 
                        new Object[]{factorInstance.getFactorTagId(), Boolean.valueOf(true)});
                return true;
            }
            logger.log(Level.INFO, "Factor Analyzer Result for the factor tag_id {0} is {1}", 
                    new Object[]{factorInstance.getFactorTagId(), Boolean.valueOf(false)});
        }
        return false;
    }

    /**
     * True only for a non-empty string made entirely of Character.isDigit characters.
     */
    public static boolean isDigits(String str){
        if(str == null || str.length() == 0)
        {
            return false;
        }
        int i = 0;
        for(; i < str.length(); i ++)
        {
            if(!Character.isDigit(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

}
