/*
 * Parses a text flag into a boolean that is true only for exactly "1".
 */
package com.yx.infos;

public class BoolFlag {
    public boolean enabled;

    public static BoolFlag fromString(String value) {
        BoolFlag item = new BoolFlag();
        item.enabled = "1".equals(value);
        return item;
    }
}
