/*
 * Groups a balance pair with its list of MoneyDetail entries, and all amounts stay strings. The
 * list is stored and returned as the same reference, so a change made through either side shows up
 * in the other.
 */
package com.weldero.msater.bean.money;

import java.util.List;

public class Money {
    private String membMoney;
    private String frozenMoney;
    private List<MoneyDetail> moneyDetails;

    public String getFrozenMoney() {
        return frozenMoney;
    }

    public void setMoneyDetails(List<MoneyDetail> moneyDetails) {
        this.moneyDetails = moneyDetails;
    }

    public void setMembMoney(String membMoney) {
        this.membMoney = membMoney;
    }

    public List<MoneyDetail> getMoneyDetails() {
        return moneyDetails;
    }

    public void setFrozenMoney(String frozenMoney) {
        this.frozenMoney = frozenMoney;
    }

    /**
     * The list prints through its own toString, which for standard List types calls
     * MoneyDetail.toString on each entry.
     */
    @Override
    public String toString() {
        return "Money{" +
                "memb_money='" + membMoney + '\'' +
                ", frozen_money='" + frozenMoney + '\'' +
                ", list=" + moneyDetails +
                '}';
    }
}
