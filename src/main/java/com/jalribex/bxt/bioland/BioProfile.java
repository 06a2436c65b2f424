/*
 * All values are fixed UUIDs parsed once at class load. CORE only groups the service with its two
 * characteristic UUIDs, and nothing here opens a connection.
 */
package com.jalribex.bxt.bioland;

import java.util.UUID;

/**
 * 血压仪的BLE服务与特征值
 */
public class BioProfile {
	// 客户端特征值配置描述符（开启通知）
	public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static class CORE {
		public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
		public static final UUID CHAR_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
		public static final UUID CHAR_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	}
}
