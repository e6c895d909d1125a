/*
 * One skill category holding its Skills entries. isShow is text, not a boolean. The skills list is
 * kept and returned by reference, so a caller that toggles a Skills flag through getSkillsList
 * changes this category's own entries.
 */
package com.weldero.msater.bean.skill;

import java.util.List;

public class SkillsList {
    private String id;// 技能类型编号
    private String catName;// 技能类型名称
    private String isShow;// 是否被选中
    private List<Skills> skillsList;// 所有技能列表

    public String getId() {
        return id;
    }

    public void setSkillsList(List<Skills> skillsList) {
        this.skillsList = skillsList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    public List<Skills> getSkillsList() {
        return skillsList;
    }

    /**
     * Nested skills print under the label list, each entry through Skills.toString.
     */
    @Override
    public String toString() {
        return "SkillsList{" +
                "id='" + id + '\'' +
                ", catName='" + catName + '\'' +
                ", isShow='" + isShow + '\'' +
                ", list=" + skillsList +
                '}';
    }
}
