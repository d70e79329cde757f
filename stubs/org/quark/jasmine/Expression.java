// Stand-in for the Jasmine expression compiler (org.quark.jasmine), which no registry here serves.
// An expression in x, parsed once by exp4j; eval sets x and evaluates it.
package org.quark.jasmine;

import net.objecthunter.exp4j.ExpressionBuilder;

public class Expression {
    private final net.objecthunter.exp4j.Expression expression;
    private double answer;

    Expression(String text) {
        expression = new ExpressionBuilder(text).variable("x").build();
    }

    public Expression eval(double x) {
        answer = expression.setVariable("x", x).evaluate();
        return this;
    }

    public Answer answer() {
        return new Answer(answer);
    }

    /** The value of the last evaluation. */
    public static class Answer {
        private final double value;

        Answer(double value) {
            this.value = value;
        }

        public double toDouble() {
            return value;
        }
    }
}
