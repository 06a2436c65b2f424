/*
 * Holds one sample of a blood oxygen waveform, tied to its parent blood oxygen record through
 * spo2Id, with a value and a flag.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 血氧详细实体
 */
public class SpO2Wave implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    /**
     * Points at the parent record. Many samples can share the same value.
     */
    private int spo2Id;//血氧id
    private int data;//数据
    private int flag;//标识

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSpo2Id() {
        return spo2Id;
    }

    public void setSpo2Id(int spo2Id) {
        this.spo2Id = spo2Id;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
