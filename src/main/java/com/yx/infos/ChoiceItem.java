/*
 * Wraps each string of an array in a ChoiceItem, keeping the same order, and marks the item sole
 * when the array holds just one entry.
 */
package com.yx.infos;

import java.util.ArrayList;
import java.util.List;

public class ChoiceItem {
    public String value;
    public boolean sole;

    public static List<ChoiceItem> fromArray(String[] choices) {
        List<ChoiceItem> items = new ArrayList<>();
        int size = choices.length;
        for (String name : choices) {
            ChoiceItem item = new ChoiceItem();
            item.value = name;
            // With two or more choices every item keeps sole false, and an empty array yields an
            // empty list.
            if (size == 1) {
                item.sole = true;
            }
            items.add(item);
        }
        return items;
    }
}
