/*
 * Holds one activity record as plain string fields, filled through setters. Only the title,
 * creation time and images can be read back; the other fields are written but reach the outside
 * only through toString. No field is checked or converted, so times stay in whatever text form the
 * caller supplies, and null passes through unchanged.
 */
package com.weldero.msater.bean.active;

public class NoviceActive {
    private String id;
    private String title;
    private String createtime;
    private String updatetime;
    private String accountType;
    private String images;
    private String beginTime;
    private String endTime;

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImages() {
        return images;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * toString labels accountType, beginTime and endTime as account_type, begintime and endtime,
     * and every other field under its own name, so log output uses those labels. Each value sits
     * in single quotes, so an unset field prints as 'null'.
     */
    @Override
    public String toString() {
        return "NoviceActive{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", createtime='" + createtime + '\'' +
                ", updatetime='" + updatetime + '\'' +
                ", account_type='" + accountType + '\'' +
                ", images='" + images + '\'' +
                ", begintime='" + beginTime + '\'' +
                ", endtime='" + endTime + '\'' +
                '}';
    }
}
