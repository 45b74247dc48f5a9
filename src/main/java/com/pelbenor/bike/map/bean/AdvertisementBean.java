/*
 * A home-page advertisement with an id, a title and a nested image object holding the image path.
 * All can only be read.
 */
package com.pelbenor.bike.map.bean;

/**
 * 首页广告
 */
public class AdvertisementBean {

    private String id;
    private String title;
    private ImageVo imageVo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ImageVo getImageVo() {
        return imageVo;
    }

    @Override
    public String toString() {
        // Prints the image path in place of the nested object, or null when there is no image.
        return "AdvertisementBean{id=" + id + ",title=" + title + ",imageVo=" + (imageVo == null ? null : imageVo.path) + '}';
    }

    public static class ImageVo {

        private String path;

        public String getPath() {
            return path;
        }
    }
}
