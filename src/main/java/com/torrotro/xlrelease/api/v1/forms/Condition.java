package com.torrotro.xlrelease.api.v1.forms;

/**
 * A condition of a gate task as the public API takes it: its title and whether it is checked.
 */
public class Condition {
    private String title;
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
