/*
 * Holds one decoded fetal monitor reading. It has two heart rates, contraction and movement
 * values, signal quality, mode and battery level, each paired with a validity value. toString
 * prints every field for debugging.
 */
package com.jalribex.bxt.luckcome;

import java.io.Serializable;

public class FetalHeartRate implements Serializable {
	private static final long serialVersionUID = 1L;
	private int fhr1;// 胎心1
	private int fhr2;// 胎心2
	private int toco;// 宫缩
	private int afm;// 胎动
	private int signalQuality;// 数据质量
	private int autoFhr;// 模式
	private int batteryPower;// 电量

	/**
	 * The four valid values pair with fhr1, fhr2, toco and afm. This class only stores them and
	 * never checks them against the readings.
	 */
	private int validFhr1;
	private int validFhr2;
	private int validToco;
	private int validAfm;

	@Override
	public String toString() {
		// Prints one field per line, with %-3d padding each number on the right to width 3. For
		// example, fhr1 of 5 prints "fhr1：5" followed by two spaces, while 140 fills the width.
		// Larger values are not cut. The last line has no trailing newline.
		String ret = String
				.format("fhr1：%-3d\nfhr2：%-3d\ntoco：%-3d\nafm：%-3d\nsignalQuality：%-3d\nautoFhr：%-3d\nbatteryPower：%-3d\n"
						+ "validFhr1：%-3d\nvalidFhr2：%-3d\nvalidToco：%-3d\nvalidAfm：%-3d", 
						fhr1, fhr2, toco, afm,
						signalQuality, autoFhr, batteryPower,
						validFhr1, validFhr2, validToco, validAfm);
		return ret;
	}

	public int getFhr1() {
		return fhr1;
	}

	public void setFhr1(int fhr1) {
		this.fhr1 = fhr1;
	}

	public int getFhr2() {
		return fhr2;
	}

	public void setFhr2(int fhr2) {
		this.fhr2 = fhr2;
	}

	public int getToco() {
		return toco;
	}

	public void setToco(int toco) {
		this.toco = toco;
	}

	public int getAfm() {
		return afm;
	}

	public void setAfm(int afm) {
		this.afm = afm;
	}

	public int getSignalQuality() {
		return signalQuality;
	}

	public void setSignalQuality(int signalQuality) {
		this.signalQuality = signalQuality;
	}

	public int getAutoFhr() {
		return autoFhr;
	}

	public void setAutoFhr(int autoFhr) {
		this.autoFhr = autoFhr;
	}

	public int getBatteryPower() {
		return batteryPower;
	}

	public void setBatteryPower(int batteryPower) {
		this.batteryPower = batteryPower;
	}

	public int getValidFhr1() {
		return validFhr1;
	}

	public void setValidFhr1(int validFhr1) {
		this.validFhr1 = validFhr1;
	}

	public int getValidFhr2() {
		return validFhr2;
	}

	public void setValidFhr2(int validFhr2) {
		this.validFhr2 = validFhr2;
	}

	public int getValidToco() {
		return validToco;
	}

	public void setValidToco(int validToco) {
		this.validToco = validToco;
	}

	public int getValidAfm() {
		return validAfm;
	}

	public void setValidAfm(int validAfm) {
		this.validAfm = validAfm;
	}

}
