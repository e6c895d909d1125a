/*
 * Holds one order message as flat String fields that setters fill. Most are read back through
 * getters named for the display rather than for the field: getIncome returns totalPrice and
 * getRemark returns content. Id, type, isView, link, status, orderType, viewstatus and both cancel
 * fields have setters but no getter here. Two timestamps are kept apart: getCreateTime reads
 * createtime, while getTime and getUpdatetime both read updatetime.
 */
package com.weldero.msater.bean.message;

import java.io.Serializable;

/**
 * One order message. The adapters read some fields under other names (getProjectName is the
 * title, getRegionCode the area, ...); those return the same fields.
 */
public class MessageOrder implements Serializable {

    private String id;
    private String type;
    private String name;
    private String content;
    private String isView;
    private String createtime;
    private String updatetime;
    /**
     * One of the few fields with a getter under its own name.
     */
    private String sorderId;
    /**
     * Read back only as getUnreadCount.
     */
    private String count;
    private String regionCode;
    private String title;
    private String link;
    /**
     * Read back only as getImagePath, so the list picture is the thumbnail, not link.
     */
    private String imgThumb;
    /**
     * Read back as getRegionName. Its "null" text arrives as a string, so a plain null check does
     * not catch it.
     */
    private String province;
    private String defaultAddress;
    /**
     * Read back only as getOrderNumber.
     */
    private String orderNo;
    /**
     * Text as sent; getIncome returns it unparsed.
     */
    private String totalPrice;
    private String status;
    private String orderType;
    private String cancelCause;
    private String cancelResult;
    private String viewstatus;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsView(String isView) {
        this.isView = isView;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * Returns the same field as getTime, so both readers always agree.
     */
    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getSorderId() {
        return sorderId;
    }

    public void setSorderId(String sorderId) {
        this.sorderId = sorderId;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImgThumb(String imgThumb) {
        this.imgThumb = imgThumb;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setDefaultAddress(String defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setCancelCause(String cancelCause) {
        this.cancelCause = cancelCause;
    }

    public void setCancelResult(String cancelResult) {
        this.cancelResult = cancelResult;
    }

    public void setViewstatus(String viewstatus) {
        this.viewstatus = viewstatus;
    }

    public String getImagePath() {
        return imgThumb;
    }

    public String getProjectName() {
        return title;
    }

    // epoch seconds
    public String getTime() {
        return updatetime;
    }

    /**
     * The message body, not the message type, which getMessageType returns from name.
     */
    public String getRemark() {
        return content;
    }

    public String getUnreadCount() {
        return count;
    }

    // epoch seconds
    public String getCreateTime() {
        return createtime;
    }

    // e.g. "订单消息提醒", "订单取消提醒", "订单支付提醒"
    public String getMessageType() {
        return name;
    }

    // "null" when there is none
    public String getRegionName() {
        return province;
    }

    // the area code
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Returns defaultAddress; the area comes separately through getRegionName and getRegionCode.
     */
    public String getAddress() {
        return defaultAddress;
    }

    public String getIncome() {
        return totalPrice;
    }

    public String getOrderNumber() {
        return orderNo;
    }
}
