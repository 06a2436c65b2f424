/*
 * Shared constants for drawing the fetal monitoring chart. They cover the heart rate axis from 30
 * to 240 with a normal band of 120 to 160, and the contraction axis from 0 to 100.
 */
package com.jalribex.bxt.luckcome;

public class ConstFetal {
	//胎心图与胎动图之间的间距
	public static final int padding = 10;
    // 胎动曲线的半径
    public static final float fmRadius = 6.0f;
    //// 胎儿心率
    // 高基线值
    public static final float fhrValUp = 160;
    // 低基线值
    public static final float fhrValDown = 120;
    // 胎心最小值
    public static final float fhrMin = 30;
    // 胎心最大值
    public static final float fhrMax = 240;
    // 胎心分隔率
    public static final float fhrRate = 10;
    //// 宫缩
    public static final float tocoMax = 100;  //宫缩的最大值
    public static final float tocoMin = 0;     //宫缩的最小值
    public static final float tocoRate = 10;   //宫缩分隔率
    //胎动
    public static final int cols = 9;
    /**
     * Number of data points that fit across the chart.
     */
    public static final int DATA_CNT = 360;
    public static final int stepColLbl = 3; // 列标记步数
    public static final int stepFhrLbl = 3;  // 胎心纵坐标标记步数
    public static final int stepTocoLbl = 2; // 宫缩纵坐标标记步数

}
