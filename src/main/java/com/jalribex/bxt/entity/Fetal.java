/*
 * Serializable fetal-monitoring session that holds averages and counts as ints alongside the
 * string fields fhr, toco and fm, plus timing, audio, advice and sync fields, all behind unchecked
 * getters and setters. FhrAdapter reads beginTime, duration, fhrAvg and sync from it.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 胎心监护
 */
public class Fetal implements Serializable {
    /**
     * Fixed at 1 so that compatible field changes keep older serialized sessions loadable.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int userId;
    private int deviceId;
    /**
     * battery is an int with no range check.
     */
    private int battery;
    /**
     * FhrAdapter prints fhrAvg followed by bpm.
     */
    private int fhrAvg;
    /**
     * fhr, toco and fm are kept as opaque strings. This class neither parses them nor checks them
     * against fhrAvg, tocoAvg or fmCnt, so the pairs can disagree if set separately.
     */
    private String fhr;
    private int tocoAvg;
    private String toco;
    private int fmCnt;
    private String fm;
    /**
     * duration is passed to Utils.toMinuteAndSecond for display.
     */
    private int duration;
    /**
     * audio is an opaque string that nothing here reads or checks.
     */
    private String audio;
    private String desc;
    /**
     * beginTime is shown in the list cell exactly as stored.
     */
    private String beginTime;
    private String endTime;
    /**
     * advice and adviceTime are set separately, and neither is required for the other.
     */
    private String advice;
    private String adviceTime;
    private String doctor;
    private String hospital;
    /**
     * FhrAdapter treats only sync 2 as uploaded. A new instance holds 0 and so reads as not
     * uploaded.
     */
    private int sync;
    private int recordId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getFhrAvg() {
        return fhrAvg;
    }

    public void setFhrAvg(int fhrAvg) {
        this.fhrAvg = fhrAvg;
    }

    public String getFhr() {
        return fhr;
    }

    public void setFhr(String fhr) {
        this.fhr = fhr;
    }

    public int getTocoAvg() {
        return tocoAvg;
    }

    public void setTocoAvg(int tocoAvg) {
        this.tocoAvg = tocoAvg;
    }

    public String getToco() {
        return toco;
    }

    public void setToco(String toco) {
        this.toco = toco;
    }

    public int getFmCnt() {
        return fmCnt;
    }

    public void setFmCnt(int fmCnt) {
        this.fmCnt = fmCnt;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public String getAdviceTime() {
        return adviceTime;
    }

    public void setAdviceTime(String adviceTime) {
        this.adviceTime = adviceTime;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
