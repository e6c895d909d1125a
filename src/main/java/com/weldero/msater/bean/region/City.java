/*
 * One city in the region tree: it sits under Province and holds County entries. The county list is
 * stored and returned by reference, so edits made through the getter change this city's own list.
 */
package com.weldero.msater.bean.region;

import java.util.List;

public class City {

    private String id;// 城市编号
    private String name;// 城市名字
    private List<County> countyList;// 城市所包含的县

    public String getId() {
        return id;
    }

    public void setCountyList(List<County> countyList) {
        this.countyList = countyList;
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

    public List<County> getCountyList() {
        return countyList;
    }

    /**
     * Counties print nested under the label list, each through County.toString.
     */
    @Override
    public String toString() {
        return "City{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", list=" + countyList +
                '}';
    }
}
