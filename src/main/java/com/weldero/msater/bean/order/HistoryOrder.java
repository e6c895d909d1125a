/*
 * Represents one past order as a list entry. Every field except id has both a getter and a setter,
 * while id is set but only surfaces through toString. All values, status and total price included,
 * are strings, so a status check means comparing text and a price must be parsed before any sum;
 * nothing here validates or formats them.
 */
package com.weldero.msater.bean.order;

public class HistoryOrder {
    private String id;
    private String orderNo;
    private String status;
    private String totalPrice;
    private String createtime;
    private String title;
    private String address;
    private String image;

    public String getOrderNo() {
        return orderNo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getTitle() {
        return title;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getAddress() {
        return address;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * toString prints orderNo and totalPrice as order_no and total_price and keeps the other field
     * names as labels, following declaration order from id through image.
     */
    @Override
    public String toString() {
        return "HistoryOrder{" +
                "id='" + id + '\'' +
                ", order_no='" + orderNo + '\'' +
                ", status='" + status + '\'' +
                ", total_price='" + totalPrice + '\'' +
                ", createtime='" + createtime + '\'' +
                ", title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", image='" + image + '\'' +
                '}';
    }
}
