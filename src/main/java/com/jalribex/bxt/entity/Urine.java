/*
 * Holds one urine test result for a user and device. It stores eleven test items as plain ints,
 * plus a time string and a sync flag, and does no validation.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 尿常规
 *
 */
public class Urine implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int userId;//用户id
    private int deviceId;//设备id
    /**
     * Kept apart from id, so one row can also point to a separate record.
     */
    private int recordId;//记录id

    /**
     * The eleven test-item fields run from leu to vc. Each is a bare int with no range or unit
     * check in this class.
     */
    private int leu;
    private int nit;
    private int ubg;
    private int pro;
    /**
     * Held as an int like the other items, so any fractional reading must be encoded by whoever
     * sets it.
     */
    private int ph;
    private int bld;//隐血
    private int sg;//比重
    private int ket;
    private int bil;
    private int glu;
    private int vc;//维C

    /**
     * Free-form string. No date format is enforced here.
     */
    private String time;//时间
    /**
     * A plain int flag. Its meaning is set by the code that reads and writes it.
     */
    private int sync;//同步标志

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

    public int getLeu() {
        return leu;
    }

    public void setLeu(int leu) {
        this.leu = leu;
    }

    public int getNit() {
        return nit;
    }

    public void setNit(int nit) {
        this.nit = nit;
    }

    public int getUbg() {
        return ubg;
    }

    public void setUbg(int ubg) {
        this.ubg = ubg;
    }

    public int getPro() {
        return pro;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }

    public int getPh() {
        return ph;
    }

    public void setPh(int ph) {
        this.ph = ph;
    }

    public int getBld() {
        return bld;
    }

    public void setBld(int bld) {
        this.bld = bld;
    }

    public int getSg() {
        return sg;
    }

    public void setSg(int sg) {
        this.sg = sg;
    }

    public int getKet() {
        return ket;
    }

    public void setKet(int ket) {
        this.ket = ket;
    }

    public int getBil() {
        return bil;
    }

    public void setBil(int bil) {
        this.bil = bil;
    }

    public int getGlu() {
        return glu;
    }

    public void setGlu(int glu) {
        this.glu = glu;
    }

    public int getVc() {
        return vc;
    }

    public void setVc(int vc) {
        this.vc = vc;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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
