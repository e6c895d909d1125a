/*
 * Holds one worker who bid on an order, as one entry of Product's list. Each field is text as
 * sent, star and totalPrice included. Every field except status has a getter, and Serializable
 * lets the entry travel inside a serialized Product.
 */
package com.weldero.msater.bean.product;

import java.io.Serializable;

/**
 * A worker who bid on an order (the order PK page).
 */
public class ShiFu implements Serializable {

    private String face;
    /**
     * Passed through as text; this class gives its values no meaning.
     */
    private String isActiveS;
    private String nick;
    private String phone;
    private String star;
    /**
     * The bid as text. Comparing or sorting bids needs parsing outside this class.
     */
    private String totalPrice;
    private String truename;
    /**
     * Has a setter only; nothing in this class reads it back.
     */
    private String status;

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getIsActiveS() {
        return isActiveS;
    }

    public void setIsActiveS(String isActiveS) {
        this.isActiveS = isActiveS;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
