/*
 * Holds one response for the order messages page: the MessageOrder rows plus summary text about
 * the latest chat. Count, viewchat and lastcontent can be read back, while viewtime and lastname
 * have setters only.
 */
package com.weldero.msater.bean.message;

import java.io.Serializable;
import java.util.List;

/**
 * The order messages page: its orders and the chat summary that comes with them.
 */
public class ListMessage implements Serializable {

    /**
     * Kept as text, not a number; parse it before doing any arithmetic.
     */
    private String count;
    private String viewchat;
    private String viewtime;
    private String lastname;
    private String lastcontent;
    /**
     * Stays null until set, with no empty default, so readers must check for null before
     * iterating.
     */
    private List<MessageOrder> messageOrders;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getViewchat() {
        return viewchat;
    }

    public void setViewchat(String viewchat) {
        this.viewchat = viewchat;
    }

    public void setViewtime(String viewtime) {
        this.viewtime = viewtime;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastcontent() {
        return lastcontent;
    }

    public void setLastcontent(String lastcontent) {
        this.lastcontent = lastcontent;
    }

    public List<MessageOrder> getMessageOrders() {
        return messageOrders;
    }

    public void setMessageOrders(List<MessageOrder> messageOrders) {
        this.messageOrders = messageOrders;
    }
}
