/*
 * Extends the audio record with an image id, a folder sort key and two flags, one marking an entry
 * as a file and one marking it as an app root. Each added field is public and also has a getter
 * and setter.
 */
package com.solvavio.bean;

public class AppsFileInfoBean extends AudioInfoBean {

    /**图片id*/
    public int imageId;

    /**文件夹排序*/
    public int sortByFile;

    public int getImageId() {
        return imageId;
    }

    public int getSortByFile() {
        return sortByFile;
    }

    /**是否是App根目录*/
    public boolean isAppRoot;

    public boolean isFile() {
        return isFile;
    }

    public boolean isAppRoot() {
        return isAppRoot;
    }

    public void setAppRoot(boolean appRoot) {
        isAppRoot = appRoot;
    }

    /**是否是文件*/
    public boolean isFile;

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setSortByFile(int sortByFile) {
        this.sortByFile = sortByFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

}
