/*
 * Holds either a variable name or a dependency node; each one-argument constructor sets one and
 * leaves the other null, though the setters can fill both.
 */
package com.torrotro.xlrelease.views;

public class VariableOrDependencyView {

    private String variable;
    private DependencyNode value;

    /**
     * Leaves both the variable and the value null.
     */
    public VariableOrDependencyView() {
    }

    public VariableOrDependencyView(String variable) {
        this.variable = variable;
    }

    public VariableOrDependencyView(DependencyNode value) {
        this.value = value;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(final String variable) {
        this.variable = variable;
    }

    public DependencyNode getValue() {
        return value;
    }

    public void setValue(final DependencyNode value) {
        this.value = value;
    }
}
