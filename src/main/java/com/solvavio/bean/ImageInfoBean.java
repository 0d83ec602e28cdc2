/*
 * Carries one image item's metadata as public fields with getters and setters: title, display
 * name, add date, path, suffix, size, width and height. The class is Serializable.
 * getDisplayNameNoSuffix trims displayName at its last dot using RegexUtils and falls back to
 * title. suffix holds only what a caller stored, because no method parses it from path.
 */
package com.solvavio.bean;

import com.solvavio.util.FileUtils;

import java.io.Serializable;

import app.media.RegexUtils;

public class ImageInfoBean implements Serializable {
    /** 文件名 */
    public String title;
    /** 文件名 */
    public String displayName;
    /** 添加日期 */
    public long addDate;
    /** 文件路径 */
    public String path;
    /**后缀**/
    public String suffix;
    /** 文件大小*/
    public long size;
    /**宽**/
    public int width;
    /**高**/
    public int height;

    public String getTitle() {
        return title;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取不带后缀的文件名
     * @return
     */
    public String getDisplayNameNoSuffix() {
        // When this check fails, the method returns title, whatever it holds.
        if(FileUtils.isNotEmpty(displayName)) {
            if(displayName.contains(".")) {
                // The greedy group ends at the last dot, so 'pic.v2.png' becomes 'pic.v2'.
                // displayName itself keeps the suffix, so every call gives the same name.
                return RegexUtils.extractLastGroup("(.*)\\.",displayName);
            }
            // A name with no dot has nothing to strip, so 'scan' comes back as 'scan'.
            return displayName;
        }
        return title;
    }

    public long getAddDate() {
        return addDate;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    /**
     * width and height are returned as set; nothing here fills or checks them.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
