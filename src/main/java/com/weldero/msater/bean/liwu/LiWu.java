/*
 * Holds one gift, with every field kept as the text the server sends. Serializable lets a whole
 * gift go into a Bundle or Intent as an extra.
 */
package com.weldero.msater.bean.liwu;

import java.io.Serializable;

/**
 * 礼物: a gift to exchange for coins. The lists read title, img and createtime as
 * getName, getImage and getTime.
 */
public class LiWu implements Serializable {

    private String id;
    private String title;
    private String content;
    private String img;
    /**
     * Kept as text, so no arithmetic or parsing happens here.
     */
    private String price;
    private String url;
    private String createtime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * createtime has no getCreatetime; it is read only through getTime.
     */
    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * getName and getTitle both return title, so changing one field changes both readers.
     */
    public String getName() {
        return title;
    }

    /**
     * getImage and getImg return the same field.
     */
    public String getImage() {
        return img;
    }

    // epoch seconds
    public String getTime() {
        return createtime;
    }
}
