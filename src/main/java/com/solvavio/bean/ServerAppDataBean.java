package com.solvavio.bean;

import java.util.List;

/**
 * The app data the home page loads from the server, read with Gson; the field names are the
 * reply's keys.
 */
public class ServerAppDataBean {
    List<BannerGalleryBean> bannerGalleryBeanList;

    public List<BannerGalleryBean> getBannerGalleryBeanList() {
        return bannerGalleryBeanList;
    }
}
