/*
 * Writes the standard 44-byte RIFF/WAVE header for mono 8-bit linear PCM at 4000 samples per
 * second. The size fields are set through setDataSize, and writeFileHeader overwrites the start of
 * a file in place. It can be written once as a placeholder and again when the data length is
 * known.
 */
package com.jalribex.bxt.luckcome;

import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFileHeader {
	public static final int sFmtSize = 16;// fmt chunk的记录长度
	public static final byte[] sRiffID = { (byte) 'R', (byte) 'I', (byte) 'F',
			(byte) 'F' };// "RIFF"
	public static final byte[] sRiffFormat = { (byte) 'W', (byte) 'A',
			(byte) 'V', (byte) 'E' };// "WAVE"
	public static final byte[] sFmtID = { (byte) 'f', (byte) 'm', (byte) 't',
			(byte) ' ' };// "fmt "
	public static final byte[] sDataID = { (byte) 'd', (byte) 'a', (byte) 't',
			(byte) 'a' };// "data"
	public static final short sFormatTag = 1;// Wave type 线性PCM编码
	public static final short sChannels = 1;// 声道数
	public static final int sSamplesPerSec = 4000;// 采样率
	/**
	 * Equals 4000 × 8 × 1 / 8 = 4000 bytes per second.
	 */
	public static final int sAvgBytesPerSec = 4000;// 传输速率 Sample Rate *
														// Bits Per Sample *
														// Channels / 8
	public static final short sBlockAlign = 1;// 数据块对齐大小
	public static final short sBitsPerSample = 8;// 采样精度

	/**
	 * Both sizes stay zero until setDataSize is called.
	 */
	public int mRiffSize;// RIFF chunk的实际大小 - 8
	public int mDataSize;// data chunk的实际大小

	public WaveFileHeader() {
	}

	/**
	 * Any I/O failure is printed and swallowed, and the caller is not told.
	 */
	public void writeFileHeader(File file) {
		try {
			// Opening in "rw" mode and seeking to 0 overwrites only the first 44 bytes. Data
			// already appended after the header is kept.
			RandomAccessFile rf = new RandomAccessFile(file, "rw");
			rf.seek(0);
			rf.write(sRiffID);
			// RandomAccessFile writes numbers big-endian, while the RIFF format stores these
			// fields little-endian, so every number goes through the Utils conversion first.
			rf.writeInt(Utils.BigEndian2LittleEndian32(mRiffSize));
			rf.write(sRiffFormat);
			rf.write(sFmtID);
			rf.writeInt(Utils.BigEndian2LittleEndian32(sFmtSize));
			rf.writeShort(Utils.BigEndian2LittleEndian16(sFormatTag));
			rf.writeShort(Utils.BigEndian2LittleEndian16(sChannels));
			rf.writeInt(Utils.BigEndian2LittleEndian32(sSamplesPerSec));
			rf.writeInt(Utils.BigEndian2LittleEndian32(sAvgBytesPerSec));
			rf.writeShort(Utils.BigEndian2LittleEndian16(sBlockAlign));
			rf.writeShort(Utils.BigEndian2LittleEndian16(sBitsPerSample));
			rf.write(sDataID);
			rf.writeInt(Utils.BigEndian2LittleEndian32(mDataSize));
			rf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setDataSize(int size) {
		// 36 is the 44-byte header minus the 8 bytes of the RIFF id and size field. For example,
		// 4000 data bytes give a RIFF size of 4036.
		mRiffSize = size + 36;
		mDataSize = size;
	}
}
