/*
 * Plain holder that pairs a name and a value with an enabled flag.
 */
package com.yx.infos;

public class NameValueFlag {
    public String name;
    public String value;
    public boolean enabled;
}
