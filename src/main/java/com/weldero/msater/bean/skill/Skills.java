/*
 * One selectable skill, grouped under SkillsList. The selection flag is a string, so checks
 * compare text rather than a boolean; nothing here limits its values, and an unset flag reads back
 * as null.
 */
package com.weldero.msater.bean.skill;

public class Skills {
    private String id;// 技能编号
    private String title;// 技能名称
    private String isSelect;// 是否被选中

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(String isSelect) {
        this.isSelect = isSelect;
    }

    @Override
    public String toString() {
        return "Skills{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", isSelect='" + isSelect + '\'' +
                '}';
    }
}
