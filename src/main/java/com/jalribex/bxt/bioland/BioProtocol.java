/*
 * Builds four-byte command frames for the device, and makeCmd fills in the checksum last.
 */
package com.jalribex.bxt.bioland;

/**
 * 血压仪数据帧：0x55，帧总长度，类型，数据...，校验和（前面各字节之和的低8位）。
 * 设备上报的类型：2压力，3结果，4结束
 */
public class BioProtocol {
	public static final byte HEADER = 0x55;

	public static byte[] makeCmd(byte cmd) {
		byte[] frame = new byte[] { HEADER, 4, cmd, 0 };
		// The cast keeps the low 8 bits. Cmd 0x01 gives 5A, and cmd 0xB0 gives 0x55+4+0xB0=0x109,
		// which is stored as 09.
		frame[3] = (byte) (HEADER + 4 + cmd);
		return frame;
	}
}
