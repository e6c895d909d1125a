/*
 * Holds a customer's rating of an order and travels inside Product. Comment and table each have
 * two getters: getComment and getContent return the same text, and getTable and getTags return the
 * same array.
 */
package com.weldero.msater.bean.product;

import java.io.Serializable;

/**
 * 客户评价: the customer's rating of an order. The tags are indexes into the tag texts.
 */
public class KehuCom implements Serializable {

    private String head;
    private String name;
    private String time;
    /**
     * Kept as text; nothing here turns it into a number of stars.
     */
    private String star;
    private String comment;
    /**
     * setTable keeps the caller's array rather than a copy, and both getters hand that same array
     * out. Changing an element anywhere changes this rating's tags.
     */
    private String[] table;

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String[] getTable() {
        return table;
    }

    public void setTable(String[] table) {
        this.table = table;
    }

    public String getContent() {
        return comment;
    }

    public String[] getTags() {
        return table;
    }
}
