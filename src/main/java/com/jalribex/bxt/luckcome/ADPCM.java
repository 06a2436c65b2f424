/*
 * Decodes one self-contained ADPCM packet per call and keeps no state between calls, because each
 * packet restarts from its own predictor and step index. The output is 8-bit unsigned samples.
 */
package com.jalribex.bxt.luckcome;

/**
 * 胎心仪声音包解码（IMA ADPCM）：104字节的包为2字节初始预测值（小端）、1字节步长索引、1字节保留，
 * 其后100字节共200个4位样本（先低4位）；解码为200个8位无符号样本（4000Hz）
 */
public class ADPCM {
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
			2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	public static void decodeAdpcm(byte[] out, byte[] in) {
		// Little-endian 16-bit value; the short cast restores its sign.
		int predictor = (short) ((in[0] & 0xFF) | (in[1] << 8));
		// A byte above 127 reads as negative and clamps to 0; 88 is the last valid STEP_TABLE
		// index.
		int index = Math.min(Math.max(in[2], 0), 88);
		// Stops at the end of either out or the input: a 104-byte packet gives 200 samples, and
		// even values of i take the low nibble.
		for (int i = 0; i < out.length && 4 + i / 2 < in.length; i++) {
			int nibble = (i % 2 == 0) ? in[4 + i / 2] & 0x0F : (in[4 + i / 2] >> 4) & 0x0F;
			int step = STEP_TABLE[index];
			// Example at index 0 (step 7) with nibble 5: 7>>3 gives 0, bit 4 adds 7 and bit 1 adds
			// 7>>2 = 1, so diff is 8 and the index moves up by 4.
			int diff = step >> 3;
			if ((nibble & 4) != 0) {
				diff += step;
			}
			if ((nibble & 2) != 0) {
				diff += step >> 1;
			}
			if ((nibble & 1) != 0) {
				diff += step >> 2;
			}
			predictor += (nibble & 8) != 0 ? -diff : diff;
			predictor = Math.min(Math.max(predictor, -32768), 32767);
			index = Math.min(Math.max(index + INDEX_TABLE[nibble], 0), 88);
			// Keeps the high byte and shifts it to unsigned: 0 becomes 128 and -32768 becomes 0.
			out[i] = (byte) ((predictor >> 8) + 128);
		}
	}
}
