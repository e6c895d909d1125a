/*
 * Root of the region tree: a province id and name plus its City list, and each City carries its
 * own County list. One toString call therefore prints the whole nested tree.
 */
package com.weldero.msater.bean.region;

import java.util.List;

public class Province {
    private String id;// 省编号
    private String name;// 省名字
    private List<City> cityList;// 省所包含的市

    public String getId() {
        return id;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getCityList.
     */
    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<City> getCityList() {
        return cityList;
    }

    @Override
    public String toString() {
        return "Province{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", list=" + cityList +
                '}';
    }
}
