/* Stand-in for the platform's arithmetic operations between columns and values. */
package com.adventnet.ds.query;

public class Operation {

    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String operator;

        operationType(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }

    private Operation() {
    }
}
