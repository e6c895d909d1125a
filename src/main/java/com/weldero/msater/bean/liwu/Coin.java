package com.weldero.msater.bean.liwu;

/**
 * 云帆币明细: one coin income or expense record.
 */
public class Coin {

    private String id;
    private String userId;
    private String channel;
    private String amount;
    private String createtime;
    private String type;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAmount() {
        return amount;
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

    // the ledger row's title: the channel the coins came through
    public String getTitle() {
        return channel;
    }

    // epoch seconds
    public String getTime() {
        return createtime;
    }
}
