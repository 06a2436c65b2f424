/*
 * Serializable profile of one user. It holds identity and contact strings, ids linking the user to
 * a doctor, area and group, body measures and a steps goal, stored device addresses, service
 * counters and flags, and sync bookkeeping. It is a plain getter/setter bean: no field is derived
 * from another and no value is checked, so ints default to 0 and strings to null.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {
    /**
     * Fixed serialization id; stored objects stay readable only while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * id and userId are two separate ints and nothing here keeps them equal, so code that compares
     * users must pick one of them consistently.
     */
    private int id;
    private String name;
    private String phone;
    /**
     * sex and birthday are free strings; no format or range is enforced here.
     */
    private String sex;
    private String birthday;
    private String cardNo;
    private String headIcon;
    private int userId;
    /**
     * doctorId, areaId and groupId are plain ints. 0 is both the default and a value a caller can
     * set, so 0 alone cannot mark a missing link.
     */
    private int doctorId;
    private int areaId;
    private int groupId;
    /**
     * groupName is stored apart from groupId and is never looked up from it.
     */
    private String groupName;
    private int memNum;
    /**
     * height and weight are ints with no unit or scaling fixed in this class.
     */
    private int height;
    private int weight;
    private int stepsGoal;
    /**
     * Device addresses are kept exactly as given. If one is passed to BleTool as scanAddress, it
     * is compared with the scanned address using String.equals, so it must match that text
     * exactly, including case, to win over other name matches.
     */
    private String bandAddress;
    private String scaleAddress;
    private String bpmAddress;
    private String bgmAddress;
    private String fetalAddress;
    private String expectDate;
    private String healthLevel;
    /**
     * remainTimes, remainDays and expireDate are independent; updating one does not recompute the
     * others.
     */
    private int remainTimes;
    private int remainDays;
    private String expireDate;
    private String deviceState;
    private String deviceSn;
    /**
     * needSms and needMsg are ints, not booleans, so any value can be stored; which value means on
     * is left to callers.
     */
    private int needSms;
    private int needMsg;
    private int sync;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMemNum() {
        return memNum;
    }

    public void setMemNum(int memNum) {
        this.memNum = memNum;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getStepsGoal() {
        return stepsGoal;
    }

    public void setStepsGoal(int stepsGoal) {
        this.stepsGoal = stepsGoal;
    }

    public String getBandAddress() {
        return bandAddress;
    }

    public void setBandAddress(String bandAddress) {
        this.bandAddress = bandAddress;
    }

    public String getScaleAddress() {
        return scaleAddress;
    }

    public void setScaleAddress(String scaleAddress) {
        this.scaleAddress = scaleAddress;
    }

    public String getBpmAddress() {
        return bpmAddress;
    }

    public void setBpmAddress(String bpmAddress) {
        this.bpmAddress = bpmAddress;
    }

    public String getBgmAddress() {
        return bgmAddress;
    }

    public void setBgmAddress(String bgmAddress) {
        this.bgmAddress = bgmAddress;
    }

    public String getFetalAddress() {
        return fetalAddress;
    }

    public void setFetalAddress(String fetalAddress) {
        this.fetalAddress = fetalAddress;
    }

    public String getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(String expectDate) {
        this.expectDate = expectDate;
    }

    public String getHealthLevel() {
        return healthLevel;
    }

    public void setHealthLevel(String healthLevel) {
        this.healthLevel = healthLevel;
    }

    public int getRemainTimes() {
        return remainTimes;
    }

    public void setRemainTimes(int remainTimes) {
        this.remainTimes = remainTimes;
    }

    public int getRemainDays() {
        return remainDays;
    }

    public void setRemainDays(int remainDays) {
        this.remainDays = remainDays;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getNeedSms() {
        return needSms;
    }

    public void setNeedSms(int needSms) {
        this.needSms = needSms;
    }

    public int getNeedMsg() {
        return needMsg;
    }

    public void setNeedMsg(int needMsg) {
        this.needMsg = needMsg;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
}
