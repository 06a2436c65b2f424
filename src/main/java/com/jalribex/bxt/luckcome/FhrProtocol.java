/*
 * Constants for the fetal monitor's serial packets: two header bytes, packet lengths and command
 * codes.
 */
package com.jalribex.bxt.luckcome;

public class FhrProtocol {
    //// 包头
	public static final int PACK_HEADER0 = 0x55;
	public static final int PACK_HEADER1 = 0xAA;
    //// 包长度
	public static final int PACK_LENGTH_FHR = 7;
	public static final int PACK_LENGTH_WAV = 104;
    //// 指令
    // 基本参数数据
	public static final int CMD_FHR = 0x03;
    // 设置基本参数
	public static final int CMD_SET = 0x0A;
    // 波形数据
	public static final int CMD_WAV = 0x09;
}
