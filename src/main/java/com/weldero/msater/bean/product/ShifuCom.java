/*
 * Holds the worker's own rating of an order and travels inside Product. The comment is written
 * with setComment and read back only through getContent. Star and time stay as unparsed text.
 */
package com.weldero.msater.bean.product;

import java.io.Serializable;

/**
 * 师傅评价: the worker's own comment on an order.
 */
public class ShifuCom implements Serializable {

    private String comment;
    private String star;
    private String time;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return comment;
    }
}
