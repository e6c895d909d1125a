/*
 * Describes one money movement as string fields. Amount, creation time, type and type name can be
 * read back, while id, channel, trade number, order id and title are only written and show up
 * solely in toString. Amount is text, so any arithmetic needs parsing by the caller, and nothing
 * here checks that type and typeName agree.
 */
package com.weldero.msater.bean.money;

public class MoneyDetail {
    private String id;
    private String channel;
    private String tradeNo;
    private String orderId;
    private String amount;
    private String createtime;
    private String type;
    private String typeName;
    private String title;

    public String getAmount() {
        return amount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * toString prints tradeNo, orderId and typeName as trade_no, order_id and type_name, and the
     * other fields under their own names. Values are single-quoted, so a null shows as 'null'.
     */
    @Override
    public String toString() {
        return "MoneyDetail{" +
                "id='" + id + '\'' +
                ", channel='" + channel + '\'' +
                ", trade_no='" + tradeNo + '\'' +
                ", order_id='" + orderId + '\'' +
                ", amount='" + amount + '\'' +
                ", createtime='" + createtime + '\'' +
                ", type='" + type + '\'' +
                ", type_name='" + typeName + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
