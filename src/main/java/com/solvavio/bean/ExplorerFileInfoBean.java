/*
 * Adds a folder sort key and an is-file flag to the audio record, each a public field that also
 * has a getter and setter.
 */
package com.solvavio.bean;

public class ExplorerFileInfoBean extends AudioInfoBean {
    /** 文件夹排序*/
    public int sortByFile;

    public int getSortByFile() {
        return sortByFile;
    }

    public boolean isFile() {
        return isFile;
    }

    /**是否是文件*/
    public boolean isFile;

    public void setSortByFile(int sortByFile) {
        this.sortByFile = sortByFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }
}
