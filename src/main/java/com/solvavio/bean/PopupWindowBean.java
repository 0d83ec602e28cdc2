package com.solvavio.bean;

/**
 * One row of a list popup: the text shown, the value the screen uses, and an optional icon
 * (0 for none).
 */
public class PopupWindowBean {
    String name;
    String value;
    int iconId;

    public PopupWindowBean(String name, String value) {
        this(name, value, 0);
    }

    public PopupWindowBean(String name, String value, int iconId) {
        this.name = name;
        this.value = value;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getIconId() {
        return iconId;
    }
}
