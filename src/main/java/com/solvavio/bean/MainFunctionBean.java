/*
 * Describes one function entry by title, int image id and the name of the class to open. The
 * constructor sets all three, and setters can replace each one later.
 */
package com.solvavio.bean;

public class MainFunctionBean {
    /**功能标题**/
    String title;
    /**功能图标**/
    int imageId;
    /**要跳转过去的页面**/
    String gotoClassName;

    public MainFunctionBean(String title, int imageId, String gotoClassName) {
        this.title = title;
        this.imageId = imageId;
        // gotoClassName is kept as a plain String and is never resolved here.
        this.gotoClassName = gotoClassName;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }

    public String getGotoClassName() {
        return gotoClassName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setGotoClassName(String gotoClassName) {
        this.gotoClassName = gotoClassName;
    }
}
