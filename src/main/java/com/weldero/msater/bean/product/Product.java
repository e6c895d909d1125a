/*
 * Holds one order as the order lists receive it. Scalar fields stay as the text sent, orderimg is
 * a String array, and nested parts are the list of bidding ShiFu entries plus the KehuCom and
 * ShifuCom ratings. Plain getters share their field's name, and a second group at the end reads
 * the same fields again for the grab page. SkillTitle, updatetime, sorderTime, readyData and
 * readyState have setters only. Nested objects, the list and the array stay null until set and are
 * kept by reference.
 */
package com.weldero.msater.bean.product;

import java.io.Serializable;
import java.util.List;

/**
 * 一个订单: the order fields as the order lists fill them. The grab page reads some of them
 * under other names (getOrderId, getTimeType, ...); those return the same fields.
 */
public class Product implements Serializable {

    /**
     * Also returned by getOrderId, so both names always give the same value.
     */
    private String id;
    private String catId;
    private String orderNo;
    private String orderType;
    private String hasSkill;
    private String skillTitle;
    /**
     * Also read by getTimeType; it decides whether arrvTime is meaningful.
     */
    private String arrvStatus;
    private String arrvTime;
    /**
     * A separate field from arrvTime; getServiceTime reads arrvTime only.
     */
    private String arrcTime;
    private String createtime;
    private String updatetime;
    /**
     * Status and statusOrder are stored side by side, and nothing in this class relates them.
     */
    private String status;
    private String statusOrder;
    private String endtime;
    private String sorderTime;
    /**
     * Three prices are stored, but getPrice reads only price1.
     */
    private String price1;
    private String price2;
    private String price3;
    /**
     * Also read by getNote, so the cause field carries the customer's note there.
     */
    private String cause;
    /**
     * The single path that getImagePath returns; orderimg is a separate array that only
     * getOrderimg exposes.
     */
    private String file;
    private String title;
    /**
     * Also read by getRegion.
     */
    private String county;
    private String address;
    /**
     * Also read by getLocation.
     */
    private String signBuliding;
    private String vagueAdd;
    private String phone;
    private String kehuName;
    /**
     * setOrderimg keeps the caller's array, not a copy.
     */
    private String[] orderimg;
    private String alreadynum;
    private String type;
    /**
     * Stays null until set, with no empty default, so readers must check before iterating.
     */
    private List<ShiFu> list;
    private KehuCom kehuCom;
    private ShifuCom shifuCom;
    /**
     * readyData and readyState have setters only, so nothing in this class reads them back.
     */
    private String readyData;
    private String readyState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getHasSkill() {
        return hasSkill;
    }

    public void setHasSkill(String hasSkill) {
        this.hasSkill = hasSkill;
    }

    public void setSkillTitle(String skillTitle) {
        this.skillTitle = skillTitle;
    }

    public String getArrvStatus() {
        return arrvStatus;
    }

    public void setArrvStatus(String arrvStatus) {
        this.arrvStatus = arrvStatus;
    }

    public String getArrvTime() {
        return arrvTime;
    }

    public void setArrvTime(String arrvTime) {
        this.arrvTime = arrvTime;
    }

    public String getArrcTime() {
        return arrcTime;
    }

    public void setArrcTime(String arrcTime) {
        this.arrcTime = arrcTime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusOrder() {
        return statusOrder;
    }

    public void setStatusOrder(String statusOrder) {
        this.statusOrder = statusOrder;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setSorderTime(String sorderTime) {
        this.sorderTime = sorderTime;
    }

    public String getPrice1() {
        return price1;
    }

    public void setPrice1(String price1) {
        this.price1 = price1;
    }

    public String getPrice2() {
        return price2;
    }

    public void setPrice2(String price2) {
        this.price2 = price2;
    }

    public String getPrice3() {
        return price3;
    }

    public void setPrice3(String price3) {
        this.price3 = price3;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSignBuliding() {
        return signBuliding;
    }

    public void setSignBuliding(String signBuliding) {
        this.signBuliding = signBuliding;
    }

    public String getVagueAdd() {
        return vagueAdd;
    }

    public void setVagueAdd(String vagueAdd) {
        this.vagueAdd = vagueAdd;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getKehuName() {
        return kehuName;
    }

    public void setKehuName(String kehuName) {
        this.kehuName = kehuName;
    }

    public String[] getOrderimg() {
        return orderimg;
    }

    public void setOrderimg(String[] orderimg) {
        this.orderimg = orderimg;
    }

    public String getAlreadynum() {
        return alreadynum;
    }

    public void setAlreadynum(String alreadynum) {
        this.alreadynum = alreadynum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ShiFu> getList() {
        return list;
    }

    public void setList(List<ShiFu> list) {
        this.list = list;
    }

    public KehuCom getKehuCom() {
        return kehuCom;
    }

    public void setKehuCom(KehuCom kehuCom) {
        this.kehuCom = kehuCom;
    }

    public ShifuCom getShifuCom() {
        return shifuCom;
    }

    public void setShifuCom(ShifuCom shifuCom) {
        this.shifuCom = shifuCom;
    }

    public void setReadyData(String readyData) {
        this.readyData = readyData;
    }

    public void setReadyState(String readyState) {
        this.readyState = readyState;
    }

    // the order id
    public String getOrderId() {
        return id;
    }

    // "-1": at a set time (arrvTime), "0": within 24 hours
    public String getTimeType() {
        return arrvStatus;
    }

    // epoch seconds
    public String getServiceTime() {
        return arrvTime;
    }

    /**
     * Returns file, not an element of orderimg.
     */
    public String getImagePath() {
        return file;
    }

    // the customer's note, "null" when none
    public String getNote() {
        return cause;
    }

    // "0.00" when the price is to be agreed
    public String getPrice() {
        return price1;
    }

    // "longitude,latitude"
    public String getLocation() {
        return signBuliding;
    }

    // the area code
    public String getRegion() {
        return county;
    }

    /**
     * Returns address only; the area code and coordinates come separately through getRegion and
     * getLocation.
     */
    public String getStreetAddress() {
        return address;
    }
}
