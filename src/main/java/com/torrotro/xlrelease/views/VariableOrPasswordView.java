package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.variable.VariableHelper;

/**
 * A password field that holds either a reference to a variable ({@code ${name}}) or a password.
 */
public class VariableOrPasswordView {
    private String variable;
    private String password;

    public VariableOrPasswordView() {
    }

    public VariableOrPasswordView(String passwordOrVariable) {
        if (passwordOrVariable != null && VariableHelper.containsOnlyVariable(passwordOrVariable)) {
            this.variable = passwordOrVariable;
        } else {
            this.password = passwordOrVariable;
        }
    }

    /** The variable reference when there is one, else the password. */
    public String variableOrValue() {
        return variable != null ? variable : password;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
