package com.solvavio.bean;

/**
 * One stem the separation screen offers: the label shown, the instrument name handed to the
 * separation task, and whether it is checked.
 */
public class AudioSeparationTypeBean {
    String name;
    String value;
    boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
