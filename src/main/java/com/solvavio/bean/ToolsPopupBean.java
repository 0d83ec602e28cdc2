package com.solvavio.bean;

/**
 * One tool of a tools popup: its icon, its label and the action key the fragment switches on.
 */
public class ToolsPopupBean {
    int iconResId;
    String name;
    String value;

    public ToolsPopupBean(int iconResId, String name, String value) {
        this.iconResId = iconResId;
        this.name = name;
        this.value = value;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
