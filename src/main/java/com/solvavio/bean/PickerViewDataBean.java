package com.solvavio.bean;

import java.io.Serializable;

import picker.model.PickerViewItem;

/**
 * One entry of a picker column: an id (the number the column stands for) and the text shown.
 */
public class PickerViewDataBean implements PickerViewItem, Serializable {
    int id;
    String text;

    public PickerViewDataBean(int id, String text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public String getPickerViewText() {
        return text;
    }
}
