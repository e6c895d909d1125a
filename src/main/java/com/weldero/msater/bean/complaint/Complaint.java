/*
 * Carries one complaint tied to an order as seven string fields, each with a plain getter and
 * setter and no validation. Status, month and result stay raw text, so any comparison or date
 * handling is left to callers, and an unset field reads back as null.
 */
package com.weldero.msater.bean.complaint;

public class Complaint {
    private String orderId;
    private String createtime;
    private String endTime;
    private String status;
    private String month;
    private String result;
    private String other;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    /**
     * toString lists every field under its Java name in declaration order, with each value in
     * single quotes. A null field therefore prints as 'null' and cannot be told apart from the
     * literal text null.
     */
    @Override
    public String toString() {
        return "Complaint{" +
                "orderId='" + orderId + '\'' +
                ", createtime='" + createtime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", status='" + status + '\'' +
                ", month='" + month + '\'' +
                ", result='" + result + '\'' +
                ", other='" + other + '\'' +
                '}';
    }
}
