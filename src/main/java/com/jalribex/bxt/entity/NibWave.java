/*
 * Holds one sample of a non-invasive blood pressure waveform, linked to its parent record through
 * nibId.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 无创血压波形
 */
public class NibWave implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    /**
     * Id of the record this sample belongs to. Nothing in this class checks that the record
     * exists.
     */
    private int nibId;
    private int data;
    private int flag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNibId() {
        return nibId;
    }

    public void setNibId(int nibId) {
        this.nibId = nibId;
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
