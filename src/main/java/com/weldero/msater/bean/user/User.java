/*
 * Stores one account as a row of an xUtils database table: the class maps to the table user, and
 * each annotated field maps to the column it names, with userId as the row key. Every field is a
 * String except pingJiaOrderNum, which is a String array; this covers balances, counts, flags and
 * image paths alike. Getters and setters only read and assign fields, with no checks or
 * conversions. toString dumps every field in declaration order.
 */
package com.weldero.msater.bean.user;

import java.util.Arrays;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * userId                    用户id
 * headAddress               头像地址
 * userName                  用户昵称
 * trueName                  真实姓名
 * address                   地址
 * wxOpenid                  微信openid
 * bankcard                  银行卡号
 * randNumber                随机码
 * idCard                    身份证号
 * diangongImg               电工证
 * suojiangImg               锁匠证
 * idCardFront               身份证正面
 * idCardReverse             身份证反面
 * starnum                   订单评论平均星数
 * ordernum                  订单数量
 * complaintsnum             投诉数
 * tjCount                   帮忙推荐的人数
 * totalscore                用户积分
 * payPoints                 消费积分
 * isCompany                 是否是企业
 * companyName               公司名称
 * companyImg                公司营业执照图片
 * companyNo                 公司营业执照
 * currentCity               当前位置
 * accountType               账户类型
 * createtime                创建账户时间
 * fieldOne to fieldTwelve   自定义备注字段
 * skillCount                技能列表
 */
@Table(name = "user")
public class User {
    /**
     * isId = true makes this the key column, so xUtils matches stored rows by it, and two objects
     * with the same userId refer to one row. Each column takes its name from the annotation's name
     * attribute, not from the field. Renaming a field alone leaves the table layout unchanged,
     * while editing a name attribute points the field at a different column.
     */
    @Column(name = "userId", isId = true)
    private String userId;
    @Column(name = "phoneNum")
    private String phoneNum;
    @Column(name = "headAddress")
    private String headAddress;
    @Column(name = "userName")
    private String userName;
    @Column(name = "trueName")
    private String trueName;
    /**
     * active and loginState are kept as text, and no code here reads them as booleans, so any
     * state test is a string comparison.
     */
    @Column(name = "active")
    private String active;
    @Column(name = "loginState")
    private String loginState;
    /**
     * The user's skills are one string; no Skills or SkillsList objects are kept on the user, so
     * any list form must be parsed out of this text by the caller.
     */
    @Column(name = "skills")
    private String skills;
    /**
     * These share names with the balance fields in Money but are stored separately, and nothing in
     * these classes keeps the two in step.
     */
    @Column(name = "membMoney")
    private String membMoney;
    @Column(name = "frozenMoney")
    private String frozenMoney;
    /**
     * Region values are plain text with no link to Province, City or County objects, so whether a
     * value is an id or a name depends on what was set.
     */
    @Column(name = "province")
    private String province;
    @Column(name = "county")
    private String county;
    @Column(name = "address")
    private String address;
    @Column(name = "wxOpenid")
    private String wxOpenid;
    @Column(name = "bankcard")
    private String bankcard;
    @Column(name = "margin")
    private String margin;
    /**
     * Column randNumber is bound to the field rand_number, and the accessors getRand_number and
     * setRand_number follow the field spelling. The stored name and the Java name therefore
     * differ, and renaming the field leaves the column as it is.
     */
    @Column(name = "randNumber")
    private String rand_number;
    /**
     * The three codes arrive as text, so a check such as "1".equals(getIsBondMoney()) is needed.
     * Any other value, or null, matches none of them. The same holds for isBondMoneyCompany below.
     */
    @Column(name = "isBondMoney")
    private String isBondMoney;//是否缴纳个人保证金,0未缴纳，1已缴纳，2申请中
    @Column(name = "isBondMoneyCompany")
    private String isBondMoneyCompany;//是否缴纳企业保证金,0未缴纳，1已缴纳，2申请中
    /**
     * bondMoney is its own column, separate from bondMoneyUser and bondMoneyCompany further down;
     * nothing here derives one from the others.
     */
    @Column(name = "bondMoney")
    private String bondMoney;
    /**
     * As with randNumber, the column names drop the underscore that diangong_img, suojiang_img and
     * their accessors keep.
     */
    @Column(name = "diangongImg")
    private String diangong_img;
    @Column(name = "suojiangImg")
    private String suojiang_img;
    @Column(name = "idCardFront")
    private String idCardFront;
    @Column(name = "idCardReverse")
    private String idCardReverse;
    /**
     * Star and order numbers are text, so sorting or comparing them needs parsing first; as
     * strings, "10" sorts before "9" because '1' precedes '9'.
     */
    @Column(name = "starnum")
    private String starnum;
    @Column(name = "ordernum")
    private String ordernum;
    /**
     * The two order counters are independent and not tied to ordernum. A caller wanting a total
     * must parse both: "3" and "4" give 7 after Integer.parseInt, while plain concatenation gives
     * "34".
     */
    @Column(name = "readyOrderCounts")
    private String readyOrderCounts;//待抢单数量
    @Column(name = "proOrderCounts")
    private String proOrderCounts;//已经抢单数量
    @Column(name = "complaintsnum")
    private String complaintsnum;
    @Column(name = "idCard")
    private String idCard;
    @Column(name = "tjCount")
    private String tjCount;
    /**
     * totalscore and payPoints are separate columns, and neither is computed from the other here.
     */
    @Column(name = "totalscore")
    private String totalscore;//用户领取的积分
    /**
     * This is the only array field. toString prints its elements through Arrays.toString, which
     * yields null for a null array and [] for an empty one.
     */
    @Column(name = "pingJiaOrderNum")
    private String[] pingJiaOrderNum;//未评价订单封装
    @Column(name = "payPoints")
    private String payPoints;
    /**
     * Like the bond flags, isCompany is a text code checked with equals, and null matches none of
     * its states. companyName, companyImg and companyNo are independent strings, and nothing here
     * clears them when the code changes.
     */
    @Column(name = "isCompany")
    private String isCompany;//是否绑定了公司:0未绑定，1已绑定，2申请中,
    @Column(name = "companyName")
    private String companyName;//绑定公司名称
    @Column(name = "companyImg")
    private String companyImg;//绑定公司图片
    @Column(name = "companyNo")
    private String companyNo;//公司编号
    /**
     * The rank is text, so parse it before comparing; as strings, "12" orders before "3".
     */
    @Column(name = "dgCoinRank")
    private String dgCoinRank;//多工币排名
    /**
     * The current city is free text with no link to City objects.
     */
    @Column(name = "currentCity")
    private String currentCity;//当前位置

    /**
     * These amounts sit beside the isBondMoney and isBondMoneyCompany flags. Nothing here ties an
     * amount to its flag, so each must be set on its own.
     */
    @Column(name = "bondMoneyUser")
    private String bondMoneyUser;//个人保证金
    @Column(name = "bondMoneyCompany")
    private String bondMoneyCompany;//公司保证金
    /**
     * accountType is compared as text; NoviceActive carries a field of the same name, also a
     * string, and nothing here links the two.
     */
    @Column(name = "accountType")
    private String accountType;//0正常账户，1新手，2达人
    /**
     * The skill list is held as one string, so a list form has to be parsed from this text by the
     * caller.
     */
    @Column(name = "skillCount")
    private String skillCount;//技能列表
    /**
     * The creation time is text with no format enforced here, so any date parsing depends on what
     * the setter was given.
     */
    @Column(name = "createtime")
    private String createtime;//创建账户时间
    /**
     * joinHd is a string, and this class fixes no coding for its values.
     */
    @Column(name = "joinHd")
    private String joinHd;//是否参加了活动

    /**
     * Twelve spare columns, fieldOne through fieldTwelve, with no fixed meaning in this class.
     * They are stored and printed like the rest, and because the columns already exist, giving one
     * a use needs no change to the annotations.
     */
    @Column(name = "fieldOne")
    private String fieldOne;
    @Column(name = "fieldTwo")
    private String fieldTwo;
    @Column(name = "fieldThree")
    private String fieldThree;
    @Column(name = "fieldFour")
    private String fieldFour;
    @Column(name = "fieldFive")
    private String fieldFive;
    @Column(name = "fieldSix")
    private String fieldSix;
    @Column(name = "fieldSeven")
    private String fieldSeven;
    @Column(name = "fieldEight")
    private String fieldEight;
    @Column(name = "fieldNine")
    private String fieldNine;
    @Column(name = "fieldTen")
    private String fieldTen;
    @Column(name = "fieldEleven")
    private String fieldEleven;
    @Column(name = "fieldTwelve")
    private String fieldTwelve;

    /**
     * Getters return the stored value as is, so a field never set, or set to null, reads back as
     * null.
     */
    public String getAccountType() {
        return accountType;
    }

    public String getActive() {
        return active;
    }

    public String getAddress() {
        return address;
    }

    public String getBankcard() {
        return bankcard;
    }

    public String getBondMoney() {
        return bondMoney;
    }

    public String getBondMoneyCompany() {
        return bondMoneyCompany;
    }

    public String getBondMoneyUser() {
        return bondMoneyUser;
    }

    public String getCompanyImg() {
        return companyImg;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getComplaintsnum() {
        return complaintsnum;
    }

    public String getCounty() {
        return county;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getCurrentCity() {
        return currentCity;
    }

    public String getDgCoinRank() {
        return dgCoinRank;
    }

    public String getDiangong_img() {
        return diangong_img;
    }

    public String getFieldEight() {
        return fieldEight;
    }

    public String getFieldEleven() {
        return fieldEleven;
    }

    public String getFieldFive() {
        return fieldFive;
    }

    public String getFieldFour() {
        return fieldFour;
    }

    public String getFieldNine() {
        return fieldNine;
    }

    public String getFieldOne() {
        return fieldOne;
    }

    public String getFieldSeven() {
        return fieldSeven;
    }

    public String getFieldSix() {
        return fieldSix;
    }

    public String getFieldTen() {
        return fieldTen;
    }

    public String getFieldThree() {
        return fieldThree;
    }

    public String getFieldTwelve() {
        return fieldTwelve;
    }

    public String getFieldTwo() {
        return fieldTwo;
    }

    public String getFrozenMoney() {
        return frozenMoney;
    }

    public String getHeadAddress() {
        return headAddress;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getIdCardFront() {
        return idCardFront;
    }

    public String getIdCardReverse() {
        return idCardReverse;
    }

    public String getIsBondMoney() {
        return isBondMoney;
    }

    public String getIsBondMoneyCompany() {
        return isBondMoneyCompany;
    }

    public String getIsCompany() {
        return isCompany;
    }

    public String getJoinHd() {
        return joinHd;
    }

    public String getLoginState() {
        return loginState;
    }

    public String getMargin() {
        return margin;
    }

    public String getMembMoney() {
        return membMoney;
    }

    public String getOrdernum() {
        return ordernum;
    }

    public String getPayPoints() {
        return payPoints;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    /**
     * Returns the array itself, so writing to its elements changes this User's state directly.
     */
    public String[] getPingJiaOrderNum() {
        return pingJiaOrderNum;
    }

    public String getProOrderCounts() {
        return proOrderCounts;
    }

    public String getProvince() {
        return province;
    }

    /**
     * The accessor keeps the field's underscore spelling, while the column is named randNumber.
     */
    public String getRand_number() {
        return rand_number;
    }

    public String getReadyOrderCounts() {
        return readyOrderCounts;
    }

    public String getSkillCount() {
        return skillCount;
    }

    public String getSkills() {
        return skills;
    }

    public String getStarnum() {
        return starnum;
    }

    public String getSuojiang_img() {
        return suojiang_img;
    }

    public String getTjCount() {
        return tjCount;
    }

    public String getTotalscore() {
        return totalscore;
    }

    public String getTrueName() {
        return trueName;
    }

    /**
     * Returns the key value that xUtils uses to identify this user's row.
     */
    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getWxOpenid() {
        return wxOpenid;
    }

    /**
     * Setters assign without checks, so empty strings, null and malformed numbers are stored as
     * given and only surface when a caller parses them.
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBankcard(String bankcard) {
        this.bankcard = bankcard;
    }

    public void setBondMoney(String bondMoney) {
        this.bondMoney = bondMoney;
    }

    public void setBondMoneyCompany(String bondMoneyCompany) {
        this.bondMoneyCompany = bondMoneyCompany;
    }

    public void setBondMoneyUser(String bondMoneyUser) {
        this.bondMoneyUser = bondMoneyUser;
    }

    public void setCompanyImg(String companyImg) {
        this.companyImg = companyImg;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setComplaintsnum(String complaintsnum) {
        this.complaintsnum = complaintsnum;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }

    public void setDgCoinRank(String dgCoinRank) {
        this.dgCoinRank = dgCoinRank;
    }

    public void setDiangong_img(String diangong_img) {
        this.diangong_img = diangong_img;
    }

    public void setFieldEight(String fieldEight) {
        this.fieldEight = fieldEight;
    }

    public void setFieldEleven(String fieldEleven) {
        this.fieldEleven = fieldEleven;
    }

    public void setFieldFive(String fieldFive) {
        this.fieldFive = fieldFive;
    }

    public void setFieldFour(String fieldFour) {
        this.fieldFour = fieldFour;
    }

    public void setFieldNine(String fieldNine) {
        this.fieldNine = fieldNine;
    }

    public void setFieldOne(String fieldOne) {
        this.fieldOne = fieldOne;
    }

    public void setFieldSeven(String fieldSeven) {
        this.fieldSeven = fieldSeven;
    }

    public void setFieldSix(String fieldSix) {
        this.fieldSix = fieldSix;
    }

    public void setFieldTen(String fieldTen) {
        this.fieldTen = fieldTen;
    }

    public void setFieldThree(String fieldThree) {
        this.fieldThree = fieldThree;
    }

    public void setFieldTwelve(String fieldTwelve) {
        this.fieldTwelve = fieldTwelve;
    }

    public void setFieldTwo(String fieldTwo) {
        this.fieldTwo = fieldTwo;
    }

    public void setFrozenMoney(String frozenMoney) {
        this.frozenMoney = frozenMoney;
    }

    public void setHeadAddress(String headAddress) {
        this.headAddress = headAddress;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIdCardFront(String idCardFront) {
        this.idCardFront = idCardFront;
    }

    public void setIdCardReverse(String idCardReverse) {
        this.idCardReverse = idCardReverse;
    }

    public void setIsBondMoney(String isBondMoney) {
        this.isBondMoney = isBondMoney;
    }

    public void setIsBondMoneyCompany(String isBondMoneyCompany) {
        this.isBondMoneyCompany = isBondMoneyCompany;
    }

    public void setIsCompany(String isCompany) {
        this.isCompany = isCompany;
    }

    public void setJoinHd(String joinHd) {
        this.joinHd = joinHd;
    }

    public void setLoginState(String loginState) {
        this.loginState = loginState;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setMembMoney(String membMoney) {
        this.membMoney = membMoney;
    }

    public void setOrdernum(String ordernum) {
        this.ordernum = ordernum;
    }

    public void setPayPoints(String payPoints) {
        this.payPoints = payPoints;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    /**
     * Keeps the caller's array rather than a copy, so later edits to that array also change this
     * User.
     */
    public void setPingJiaOrderNum(String[] pingJiaOrderNum) {
        this.pingJiaOrderNum = pingJiaOrderNum;
    }

    public void setProOrderCounts(String proOrderCounts) {
        this.proOrderCounts = proOrderCounts;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRand_number(String rand_number) {
        this.rand_number = rand_number;
    }

    public void setReadyOrderCounts(String readyOrderCounts) {
        this.readyOrderCounts = readyOrderCounts;
    }

    public void setSkillCount(String skillCount) {
        this.skillCount = skillCount;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public void setStarnum(String starnum) {
        this.starnum = starnum;
    }

    public void setSuojiang_img(String suojiang_img) {
        this.suojiang_img = suojiang_img;
    }

    public void setTjCount(String tjCount) {
        this.tjCount = tjCount;
    }

    public void setTotalscore(String totalscore) {
        this.totalscore = totalscore;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    /**
     * Changing userId on a stored object makes xUtils address a different row on the next save,
     * since this is the key column.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWxOpenid(String wxOpenid) {
        this.wxOpenid = wxOpenid;
    }

    /**
     * Prints every field in declaration order under labels that match the field names, not the
     * column names, so rand_number, diangong_img and suojiang_img appear with underscores. String
     * values are quoted, so a null prints as 'null', while the array goes through Arrays.toString
     * unquoted.
     */
    @Override
    public String toString() {
        return "User{" +
                "userId='" + userId + '\'' +
                ", phoneNum='" + phoneNum + '\'' +
                ", headAddress='" + headAddress + '\'' +
                ", userName='" + userName + '\'' +
                ", trueName='" + trueName + '\'' +
                ", active='" + active + '\'' +
                ", loginState='" + loginState + '\'' +
                ", skills='" + skills + '\'' +
                ", membMoney='" + membMoney + '\'' +
                ", frozenMoney='" + frozenMoney + '\'' +
                ", province='" + province + '\'' +
                ", county='" + county + '\'' +
                ", address='" + address + '\'' +
                ", wxOpenid='" + wxOpenid + '\'' +
                ", bankcard='" + bankcard + '\'' +
                ", margin='" + margin + '\'' +
                ", rand_number='" + rand_number + '\'' +
                ", isBondMoney='" + isBondMoney + '\'' +
                ", isBondMoneyCompany='" + isBondMoneyCompany + '\'' +
                ", bondMoney='" + bondMoney + '\'' +
                ", diangong_img='" + diangong_img + '\'' +
                ", suojiang_img='" + suojiang_img + '\'' +
                ", idCardFront='" + idCardFront + '\'' +
                ", idCardReverse='" + idCardReverse + '\'' +
                ", starnum='" + starnum + '\'' +
                ", ordernum='" + ordernum + '\'' +
                ", readyOrderCounts='" + readyOrderCounts + '\'' +
                ", proOrderCounts='" + proOrderCounts + '\'' +
                ", complaintsnum='" + complaintsnum + '\'' +
                ", idCard='" + idCard + '\'' +
                ", tjCount='" + tjCount + '\'' +
                ", totalscore='" + totalscore + '\'' +
                ", pingJiaOrderNum=" + Arrays.toString(pingJiaOrderNum) +
                ", payPoints='" + payPoints + '\'' +
                ", isCompany='" + isCompany + '\'' +
                ", companyName='" + companyName + '\'' +
                ", companyImg='" + companyImg + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", dgCoinRank='" + dgCoinRank + '\'' +
                ", currentCity='" + currentCity + '\'' +
                ", bondMoneyUser='" + bondMoneyUser + '\'' +
                ", bondMoneyCompany='" + bondMoneyCompany + '\'' +
                ", accountType='" + accountType + '\'' +
                ", skillCount='" + skillCount + '\'' +
                ", createtime='" + createtime + '\'' +
                ", joinHd='" + joinHd + '\'' +
                ", fieldOne='" + fieldOne + '\'' +
                ", fieldTwo='" + fieldTwo + '\'' +
                ", fieldThree='" + fieldThree + '\'' +
                ", fieldFour='" + fieldFour + '\'' +
                ", fieldFive='" + fieldFive + '\'' +
                ", fieldSix='" + fieldSix + '\'' +
                ", fieldSeven='" + fieldSeven + '\'' +
                ", fieldEight='" + fieldEight + '\'' +
                ", fieldNine='" + fieldNine + '\'' +
                ", fieldTen='" + fieldTen + '\'' +
                ", fieldEleven='" + fieldEleven + '\'' +
                ", fieldTwelve='" + fieldTwelve + '\'' +
                '}';
    }
}
