/*
 * Mutable holder of one server reply: a success flag, a JSON object and a message.
 */
package com.jalribex.bxt.util;

import org.json.JSONObject;

/**
 * 服务端返回结果，由Utils.isSuccess填写
 */
public class HttpResult {
	public boolean success;
	public JSONObject obj;
	public String msg;
}
