package com.solvavio.bean;

/**
 * One banner of the home page, read with Gson from the server's app data: the picture shown and
 * the link opened when it is tapped.
 */
public class BannerGalleryBean {
    String picture;
    String url;

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }
}
