// Stand-in for the Jasmine expression compiler (org.quark.jasmine), which no registry here serves.
// Only the member that Simulation calls; parsing and evaluation are handed on to exp4j.
package org.quark.jasmine;

public class Compile {

    /**
     * Compiles an expression in the variable x. The flag is accepted for the caller's sake and
     * changes nothing here.
     */
    public static Expression expression(String text, boolean flag) {
        return new Expression(text);
    }
}
