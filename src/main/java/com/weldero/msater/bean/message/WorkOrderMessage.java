/*
 * Holds one customer-service chat row. Unlike the other message beans, each field has a getter and
 * setter under its own name. It does not implement Serializable, so it cannot be put into a Bundle
 * as a Serializable extra the way those can.
 */
package com.weldero.msater.bean.message;

/**
 * 工单消息: one row of the customer-service chat.
 */
public class WorkOrderMessage {
    private String type;
    private String content;
    /**
     * Text as received; no getter here turns it into a time.
     */
    private String createtime;
    private String name;
    /**
     * Order fields such as this one are kept next to the chat fields in the same row, all as plain
     * text.
     */
    private String orderNum;
    private String totalPrice;
    private String image;
    private String url;
    private String kehuPhone;
    /**
     * Text, not a number; parse it before comparing or adding.
     */
    private String count;
    /**
     * Passed through unchanged; this class gives its values no meaning.
     */
    private String status;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKehuPhone() {
        return kehuPhone;
    }

    public void setKehuPhone(String kehuPhone) {
        this.kehuPhone = kehuPhone;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
