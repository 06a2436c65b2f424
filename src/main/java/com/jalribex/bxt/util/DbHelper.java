/*
 * Stores users, devices, health measurements, messages and feedback in a local SQL database and
 * keeps them in step with a remote server over HTTP form posts. Each record type has a
 * row-to-entity mapper, a getter by local id, a setter that inserts only when the server recordId
 * is not already stored, list queries, and an upload method that posts the row and, through
 * uploadInfo, writes back sync=2 and the server's recordid. New local ids come from per-table
 * counters in TblsID via getNextId. The highest server recordId downloaded per table and user is
 * kept in LastID, so downloadData asks only for newer rows. downloadSave turns the returned JSON
 * list into entities and routes them through the same setters.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.util.Log;

import com.jalribex.bxt.entity.BandActivity;
import com.jalribex.bxt.entity.BandHeartRate;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.entity.EcgWave;
import com.jalribex.bxt.entity.Feedback;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.Glu;
import com.jalribex.bxt.entity.LastData;
import com.jalribex.bxt.entity.Msg;
import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.entity.NibWave;
import com.jalribex.bxt.entity.Scale;
import com.jalribex.bxt.entity.SpO2;
import com.jalribex.bxt.entity.SpO2Wave;
import com.jalribex.bxt.entity.Temp;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.entity.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DbHelper {

	/**
	 * The mapTo methods read the selected columns back by name, so a column added here also needs
	 * a matching dic.get in the mapper. Each int column there goes through Integer.parseInt, which
	 * throws NumberFormatException on null or non-numeric text.
	 */
	private static String USER_SELECT = "select id,name,phone,sex,birthday,cardNo,headIcon,userId,doctorId,areaId,groupId,groupName,memNum,height,weight,stepsGoal,bandAddress,scaleAddress,bpmAddress,bgmAddress,fetalAddress,expectDate,healthLevel,remainTimes,remainDays,expireDate,deviceState,deviceSn,needSms,needMsg,sync from User";
	/**
	 * In every INSERT and UPDATE the id column comes last, so each args array built for it ends
	 * with the row's local id. Here index 30 holds model.getId(), and the 31 placeholders must
	 * stay in the same order as the args array in setUser.
	 */
	private static String USER_INSERT = "insert into User(name,phone,sex,birthday,cardNo,headIcon,userId,doctorId,areaId,groupId,groupName,memNum,height,weight,stepsGoal,bandAddress,scaleAddress,bpmAddress,bgmAddress,fetalAddress,expectDate,healthLevel,remainTimes,remainDays,expireDate,deviceState,deviceSn,needSms,needMsg,sync,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String USER_UPDATE = "update User set name=?,phone=?,sex=?,birthday=?,cardNo=?,headIcon=?,userId=?,doctorId=?,areaId=?,groupId=?,groupName=?,memNum=?,height=?,weight=?,stepsGoal=?,bandAddress=?,scaleAddress=?,bpmAddress=?,bgmAddress=?,fetalAddress=?,expectDate=?,healthLevel=?,remainTimes=?,remainDays=?,expireDate=?,deviceState=?,deviceSn=?,needSms=?,needMsg=?,sync=? where id=?";
	/**
	 * Device rows carry no recordId, so devices are matched locally by userId, name and address
	 * rather than by server record.
	 */
	private static String DEVICE_SELECT = "select id,userId,name,address,sync from Device";
	private static String DEVICE_INSERT = "insert into Device(userId,name,address,sync,id) values(?,?,?,?,?)";
	private static String DEVICE_UPDATE = "update Device set userId=?,name=?,address=?,sync=? where id=?";
	/**
	 * ACTIVITY_INSERT has 15 placeholders, and setBandActivity fills the last one, index 14, with
	 * the id it takes from the Activity counter.
	 */
	private static String ACTIVITY_SELECT = "select id,userId,deviceId,battery,goal,steps,calories,distance,duration,type,desc,beginTime,endTime,sync,recordId from Activity";
	private static String ACTIVITY_INSERT = "insert into Activity(userId,deviceId,battery,goal,steps,calories,distance,duration,type,desc,beginTime,endTime,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String SCALE_SELECT = "select id,userId,deviceId,height,weight,bmi,result,resultDesc,time,sync,recordId from Scale";
	private static String SCALE_INSERT = "insert into Scale(userId,deviceId,height,weight,bmi,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?)";
	private static String HEARTRATE_SELECT = "select id,userId,deviceId,hr,result,resultDesc,time,sync,recordId from HeartRate";
	private static String HEARTRATE_INSERT = "insert into HeartRate(userId,deviceId,hr,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?)";
	private static String TEMP_SELECT = "select id,userId,deviceId,temp,result,resultDesc,time,sync,recordId from Temp";
	private static String TEMP_INSERT = "insert into Temp(userId,deviceId,temp,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?)";
	private static String GLU_SELECT = "select id,userId,deviceId,type,typeDesc,glu,result,resultDesc,time,sync,recordId from Glu";
	private static String GLU_INSERT = "insert into Glu(userId,deviceId,type,typeDesc,glu,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?)";
	private static String URINE_SELECT = "select id,userId,deviceId,leu,nit,ubg,pro,ph,bld,sg,ket,bil,glu,vc,time,sync,recordId from Urine";
	private static String URINE_INSERT = "insert into Urine(userId,deviceId,leu,nit,ubg,pro,ph,bld,sg,ket,bil,glu,vc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String SPO2_SELECT = "select id,userId,deviceId,spo2,spo2Desc,pr,prDesc,pi,mode,modeDesc,time,sync,recordId from SpO2";
	private static String SPO2_INSERT = "insert into SpO2(userId,deviceId,spo2,spo2Desc,pr,prDesc,pi,mode,modeDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Wave tables hold child rows keyed by the parent's local id (spo2Id, ecgId, nibId). The
	 * getters fetch them with a second query after the parent row has been read.
	 */
	private static String SPO2_WAVE_SELECT = "select id,spo2Id,data,flag from SpO2Wave where spo2Id = ?";
	private static String SPO2_WAVE_INSERT = "insert into SpO2Wave(spo2Id,data,flag,id) values(?,?,?,?)";
	private static String ECG_SELECT = "select id,userId,deviceId,beginTime,endTime,result,resultDesc,hr,sync,recordId from Ecg";
	private static String ECG_INSERT = "insert into Ecg(userId,deviceId,beginTime,endTime,result,resultDesc,hr,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?)";
	private static String ECG_WAVE_SELECT = "select id,ecgId,frameNum,data,flag from EcgWave where ecgId = ?";
	private static String ECG_WAVE_INSERT = "insert into EcgWave(ecgId,frameNum,data,flag,id) values(?,?,?,?,?)";
	private static String NIB_SELECT = "select id,userId,deviceId,beginTime,endTime,hr,hrDesc,pulse,map,sys,dia,grade,gradeDesc,sync,recordId from Nib";
	private static String NIB_INSERT = "insert into Nib(userId,deviceId,beginTime,endTime,hr,hrDesc,pulse,map,sys,dia,grade,gradeDesc,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String NIB_WAVE_SELECT = "select id,nibId,data,flag from NibWave where nibId = ?";
	private static String NIB_WAVE_INSERT = "insert into NibWave(nibId,data,flag,id) values(?,?,?,?)";
	/**
	 * The fhr, toco and fm columns are read as text and kept as strings in Fetal, unlike the
	 * numeric wave tables of the other measurements.
	 */
	private static String FETAL_SELECT = "select id,userId,deviceId,battery,fhrAvg,fhr,tocoAvg,toco,fmCnt,fm,duration,audio,desc,desc,beginTime,endTime,advice,adviceTime,doctor,hospital,sync,recordId from Fetal";
	private static String FETAL_INSERT = "insert into Fetal(userId,deviceId,battery,fhrAvg,fhr,tocoAvg,toco,fmCnt,fm,duration,audio,desc,beginTime,endTime,advice,adviceTime,doctor,hospital,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * FETAL_UPDATE lists the same 21 values in the same order as FETAL_INSERT, so setFetal can use
	 * one args array for either statement and only swap the SQL.
	 */
	private static String FETAL_UPDATE = "update Fetal set userId=?,deviceId=?,battery=?,fhrAvg=?,fhr=?,tocoAvg=?,toco=?,fmCnt=?,fm=?,duration=?,audio=?,desc=?,beginTime=?,endTime=?,advice=?,adviceTime=?,doctor=?,hospital=?,sync=?,recordId=? where id=?";
	private static String MSG_SELECT = "select id,docId,memId,userId,message,stat,docStat,time,sync,recordId from Msg";
	private static String MSG_INSERT = "insert into Msg(docId,memId,userId,message,stat,docStat,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?)";
	private static String FEEDBACK_SELECT = "select id,userId,message,time,sync,recordId from Feedback";
	private static String FEEDBACK_INSERT = "insert into Feedback(userId,message,time,sync,recordId,id) values(?,?,?,?,?,?)";
	/**
	 * LastData has neither a recordId nor a sync column, so it takes no part in duplicate checks,
	 * uploads or downloads.
	 */
	private static String LASTDATA_SELECT = "select id,userId,type,typeName,level,levelName,value,desc,time from LastData";
	private static String LASTDATA_INSERT = "insert into LastData(userId,type,typeName,level,levelName,value,desc,time,id) values(?,?,?,?,?,?,?,?,?)";

	/**
	 * Hands out local ids from the counter row for tblName in TblsID. It returns the current value
	 * and advances the stored counter by cnt, so a caller that asks for cnt ids owns ret through
	 * ret+cnt-1. For example, with the counter at 57 and cnt 3 it returns 57 and stores 60, and
	 * the caller uses 57, 58 and 59. When no TblsID row exists for the name, nothing is created
	 * and 0 is returned. The read and the update run as two separate statements.
	 */
	private static int getNextId(Context context, String tblName, int cnt) {
		int ret = 0;
		String sql = "select id from TblsID where name=?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { tblName });
		if (dic != null) {
			// The counter must be stored as numeric text; anything else makes parseInt throw
			// NumberFormatException before the counter is advanced.
			ret = Integer.parseInt(dic.get("id"));
			int val = ret + cnt;
			sql = "update TblsID set id=? where name=?";
			SqlUtils.set(context, sql,
					new String[] { String.valueOf(val), tblName });
		}
		return ret;
	}

	/**
	 * Reads the User counter in TblsID without advancing it, unlike getNextId, so repeated calls
	 * return the same value. When no User row exists it returns 0.
	 */
	public static int getUserId(Context context) {
		int ret = 0;
		String sql = "select id from TblsID where name=?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { "User" });
		if (dic != null) {
			ret = Integer.parseInt(dic.get("id"));
		}
		return ret;
	}

	/**
	 * LastID rows are named by the table name with the userId appended and also carry a separate
	 * userId column. For example, table Temp and user 12 give the name "Temp12". Returns the
	 * stored highest server recordId, or 0 when nothing has been downloaded yet; downloadData
	 * sends this value as lastid.
	 */
	public static int getRecordId(Context context, String tblName, int userId) {
		int ret = 0;
		String sql = "select recordId from LastID where name=? and userId=?";
		Map<String, String> dic = SqlUtils
				.get(context, sql, new String[] { tblName + userId,
						String.valueOf(userId) });
		if (dic != null) {
			ret = Integer.parseInt(dic.get("recordId"));
		}
		return ret;
	}

	public static Hashtable<String, Integer> findRecordIds(Context context,
			int userId) {
		// Collects every LastID high-water mark for one user into a table keyed by lower-case
		// table name. The result is empty, never null, when the user has no rows.
		Hashtable<String, Integer> ret = new Hashtable<String, Integer>();
		String sql = "select name,recordId from LastID where userId=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			for (Map<String, String> dic : list) {
				String key = dic.get("name");
				// Strips the userId suffix by its character length. Name "Temp12" with userId 12
				// loses two characters and becomes "temp", so callers must look up lower-case keys
				// such as "temp", "glu" or "activity".
				int len = String.valueOf(userId).length();
				key = key.substring(0, key.length() - len).toLowerCase();
				int val = Integer.parseInt(dic.get("recordId"));
				ret.put(key, val);
			}
		}
		return ret;
	}

	/**
	 * Returns the local id of a row in tblName that already holds this server recordId, or 0 when
	 * there is none. A recordId of 0 or below never matches, so records created on the device
	 * always count as new and are inserted on every call. The setters use this check to skip rows
	 * that were already downloaded.
	 */
	private static int hasExist(Context context, int recordId, String tblName) {
		int ret = 0;
		if (recordId > 0) {
			// Only recordId is bound as a parameter; the table name is concatenated into the SQL,
			// so callers pass fixed literal table names.
			String sql = "select id from " + tblName + " where recordId=?";
			Map<String, String> dic = SqlUtils.get(context, sql,
					new String[] { String.valueOf(recordId) });
			if (dic != null) {
				ret = Integer.parseInt(dic.get("id"));
			}
		}
		return ret;
	}

	/**
	 * Stamps the row with local id id with the given sync value and the server's recordId in one
	 * update. userId is accepted but does not enter the statement, so the row is matched by id
	 * alone.
	 */
	private static void setSync(Context context, String tblName, int userId,
			int id, int sync, int recordId) {
		Object[] args = new Object[] { sync, recordId, id };
		String sql = "update " + tblName + " set sync=?,recordId=? where id=?";
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Stores the highest downloaded recordId for a table and user. It first checks whether a
	 * LastID row with that name and userId exists, then chooses update or insert. The args are
	 * ordered recordId, name, userId to fit both statements.
	 */
	private static void setLastId(Context context, String tblName, int userId,
			int recordId) {
		int cnt = 0;
		String sql = "select recordId from LastID where name=? and userId=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { tblName + userId, String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			cnt = list.size();
		}
		Object[] args = new Object[] { recordId, tblName + userId, userId };
		if (cnt > 0) {
			sql = "update LastID set recordId=? where name=? and userId=?";
		} else {
			sql = "insert into LastID(recordId,name,userId) values(?,?,?)";
		}
		SqlUtils.set(context, sql, args);
	}

	/**
	 * 按同步状态查询Id
	 * 
	 * @param sync
	 *            同步状态，=2(已同步)
	 */
	public static List<Integer> findIdsBySync(Context context,
			String tableName, int sync) {
		// Returns null rather than an empty list when no rows carry the requested sync value, so
		// callers must null-check before iterating. The table name is concatenated into the SQL
		// and only the sync value is bound.
		List<Integer> ret = null;
		String sql = "select id from " + tableName + " where sync=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(sync) });
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Integer>();
			for (Map<String, String> dic : list) {
				int val = Integer.parseInt(dic.get("id"));
				ret.add(val);
			}
		}
		return ret;
	}

	/**
	 * Shared upload path behind uploadData and uploadFile. It posts postParams, adding a file when
	 * both fileParamName and fileName are non-empty, and reads the JSON reply. On success=true it
	 * copies the server's recordid onto the local row with sync=2 and passes the raw content to
	 * listener.onFinish. On any other outcome it logs, shows an alert built from tips when tips is
	 * non-empty, and reports an Exception to listener.onError. When postParams is null nothing is
	 * sent and the listener is never called.
	 */
	private static void uploadInfo(final Context context,
			final String tblName, final int userId, final String tips,
			final int id, List<NameValuePair> postParams, String fileParamName,
			String fileName, final HttpUtilListener listener) {
		// 处理返回的recordId，若不成功就提示
		if (postParams != null) {
			HttpUtilListener httpListener = new HttpUtilListener() {
				@Override
				public void onFinish(String content) {
					// success stays false for empty content, so an empty reply takes the failure
					// branch with json still null.
					boolean success = false;
					JSONObject json = null;
					try {
						if (!Utils.isEmpty(content)) {
							json = new JSONObject(content);
							success = json.getBoolean("success");
						}
						if (success && json != null) {
							// If a successful reply lacks recordid, getInt throws JSONException
							// and the catch below treats it as a failure. setSync is then skipped
							// and the row keeps its previous sync value.
							int recordId = json.getInt("recordid");
							setSync(context, tblName, userId, id, 2, recordId);
							if (listener != null) {
								listener.onFinish(content);
							}
						} else {
							// With json null (an empty reply), error_msg becomes "" and the delete
							// below is skipped.
							String error_msg = json != null ? json.getString("error_msg") : "";
							// When the server reports the record as a duplicate, the local row is
							// deleted instead of being kept for another try, so findIdsBySync will
							// not return it again. The delete matches both userId and the local
							// id.
							if (error_msg.equals("数据重复")) {
								String sql = "delete from " + tblName
										+ " where userId=? and id=?";
								SqlUtils.set(context, sql, new Object[] { userId, id });
							}
							Log.d("DbHelper", "服务端数据：" + content);
							if (!Utils.isEmpty(tips)) {
								Utils.alert(context, "提示", tips + "失败");
							}
							if (listener != null) {
								listener.onError(new Exception(tips + "失败"));
							}
						}
					} catch (JSONException ex) {
						// Malformed JSON or a missing key ends here and is reported like a failed
						// reply, but no local row is deleted on this path.
						Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
						if (!Utils.isEmpty(tips)) {
							Utils.alert(context, "提示", tips + "失败");
						}
						if (listener != null) {
							listener.onError(new Exception(tips + "失败"));
						}
					}
				}

				@Override
				public void onError(Exception ex) {
					Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
					// A connection failure suppresses the alert, so an offline device does not
					// raise one popup per queued record. The caller's listener still gets onError
					// either way.
					boolean isConnErr = Utils.isConnectError(ex);
					if (!isConnErr && !Utils.isEmpty(tips)) {
						Utils.alert(context, "提示", tips + "失败");
					}
					if (listener != null) {
						listener.onError(new Exception(tips + "失败"));
					}
				}
			};
			// Both names must be non-empty to choose the multipart upload; otherwise a plain form
			// POST is sent and the file arguments are ignored.
			if (!Utils.isEmpty(fileParamName) && !Utils.isEmpty(fileName)) {
				HttpUtil.doUpload(context, tips, "", postParams, fileParamName,
						fileName, httpListener);
			} else {
				HttpUtil.doPost(context, tips, "", postParams, httpListener);
			}
		}
	}

	/**
	 * Upload variant that carries a file part; in this class only uploadFetal uses it.
	 */
	private static void uploadFile(final Context context,
			final String tblName, final int userId, final String tips,
			final int id, List<NameValuePair> postParams, String fileParamName,
			String fileName, final HttpUtilListener listener) {
		uploadInfo(context, tblName, userId, tips, id, postParams,
				fileParamName, fileName, listener);
	}

	/**
	 * Upload variant without a file. It passes empty file arguments, so uploadInfo always picks
	 * HttpUtil.doPost.
	 */
	private static void uploadData(final Context context,
			final String tblName, final int userId, final String tips,
			final int id, List<NameValuePair> postParams,
			final HttpUtilListener listener) {
		uploadInfo(context, tblName, userId, tips, id, postParams, "", "",
				listener);
	}

	/**
	 * Builds a User from a row map, or returns null when dic is null. Every numeric column is
	 * parsed with Integer.parseInt, so a null or non-numeric value in any of them throws
	 * NumberFormatException.
	 */
	private static User mapToUser(Map<String, String> dic) {
		User ret = null;
		if (dic != null) {
			ret = new User();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setName(dic.get("name"));
			ret.setPhone(dic.get("phone"));
			ret.setSex(dic.get("sex"));
			ret.setBirthday(dic.get("birthday"));
			ret.setCardNo(dic.get("cardNo"));
			ret.setHeadIcon(dic.get("headIcon"));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDoctorId(Integer.parseInt(dic.get("doctorId")));
			ret.setAreaId(Integer.parseInt(dic.get("areaId")));
			ret.setGroupId(Integer.parseInt(dic.get("groupId")));
			ret.setGroupName(dic.get("groupName"));
			ret.setMemNum(Integer.parseInt(dic.get("memNum")));
			ret.setHeight(Integer.parseInt(dic.get("height")));
			ret.setWeight(Integer.parseInt(dic.get("weight")));
			ret.setStepsGoal(Integer.parseInt(dic.get("stepsGoal")));
			ret.setBandAddress(dic.get("bandAddress"));
			ret.setScaleAddress(dic.get("scaleAddress"));
			ret.setBpmAddress(dic.get("bpmAddress"));
			ret.setBgmAddress(dic.get("bgmAddress"));
			ret.setFetalAddress(dic.get("fetalAddress"));
			ret.setExpectDate(dic.get("expectDate"));
			ret.setHealthLevel(dic.get("healthLevel"));
			ret.setRemainTimes(Integer.parseInt(dic.get("remainTimes")));
			ret.setRemainDays(Integer.parseInt(dic.get("remainDays")));
			ret.setExpireDate(dic.get("expireDate"));
			ret.setDeviceState(dic.get("deviceState"));
			ret.setDeviceSn(dic.get("deviceSn"));
			ret.setNeedSms(Integer.parseInt(dic.get("needSms")));
			ret.setNeedMsg(Integer.parseInt(dic.get("needMsg")));
			ret.setSync(Integer.parseInt(dic.get("sync")));
		}
		return ret;
	}

	/**
	 * Returns null when no User row has this local id, because mapToUser turns a null row into
	 * null.
	 */
	public static User getUserById(Context context, int id) {
		String sql = USER_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		User ret = mapToUser(dic);
		return ret;
	}

	/**
	 * Inserts or updates a User keyed by model.getId(). The caller supplies the id and no counter
	 * is used. On update, a device address that is non-empty in the stored row but empty in model
	 * is kept. For example, a stored bandAddress with an empty bandAddress in model leaves
	 * args[15] at the stored value, so saving a profile without addresses does not drop paired
	 * devices. All other fields are overwritten as given.
	 */
	public static void setUser(Context context, User model) {
		User stored = getUserById(context, model.getId());
		String sql;
		Object[] args = new Object[] { model.getName(), model.getPhone(),
				model.getSex(), model.getBirthday(), model.getCardNo(),
				model.getHeadIcon(), model.getUserId(), model.getDoctorId(),
				model.getAreaId(), model.getGroupId(), model.getGroupName(),
				model.getMemNum(), model.getHeight(), model.getWeight(),
				model.getStepsGoal(), model.getBandAddress(),
				model.getScaleAddress(), model.getBpmAddress(),
				model.getBgmAddress(), model.getFetalAddress(),
				model.getExpectDate(), model.getHealthLevel(),
				model.getRemainTimes(), model.getRemainDays(),
				model.getExpireDate(), model.getDeviceState(),
				model.getDeviceSn(), model.getNeedSms(), model.getNeedMsg(),
				model.getSync(), model.getId() };
		if (stored == null) {
			sql = USER_INSERT;
		} else {
			String bandAddress = stored.getBandAddress();
			String bandAddress2 = model.getBandAddress();
			if (!Utils.isEmpty(bandAddress) && Utils.isEmpty(bandAddress2)) {
				// args indices 15 to 19 are bandAddress, scaleAddress, bpmAddress, bgmAddress and
				// fetalAddress in the order of USER_UPDATE. Reordering either the array or the SQL
				// must keep these positions in step.
				args[15] = bandAddress;
			}
			String scaleAddress = stored.getScaleAddress();
			String scaleAddress2 = model.getScaleAddress();
			if (!Utils.isEmpty(scaleAddress) && Utils.isEmpty(scaleAddress2)) {
				args[16] = stored.getScaleAddress();
			}
			String bpmAddress = stored.getBpmAddress();
			String bpmAddress2 = model.getBpmAddress();
			if (!Utils.isEmpty(bpmAddress) && Utils.isEmpty(bpmAddress2)) {
				args[17] = bpmAddress;
			}
			String bgmAddress = stored.getBgmAddress();
			String bgmAddress2 = model.getBgmAddress();
			if (!Utils.isEmpty(bgmAddress) && Utils.isEmpty(bgmAddress2)) {
				args[18] = bgmAddress;
			}
			String fetalAddress = stored.getFetalAddress();
			String fetalAddress2 = model.getFetalAddress();
			if (!Utils.isEmpty(fetalAddress) && Utils.isEmpty(fetalAddress2)) {
				args[19] = stored.getFetalAddress();
			}
			sql = USER_UPDATE;
		}
		SqlUtils.set(context, sql, args);
	}

	/**
	 * With isAddSelf, the query adds "or id=?" bound to the same value. The row whose local id
	 * equals userId is then returned together with the rows whose userId column equals it. Returns
	 * null when nothing matches.
	 */
	public static List<User> findUsersByUserId(Context context, int userId,
			boolean isAddSelf) {
		List<User> ret = null;
		String sql = USER_SELECT + " where userId=?";
		String[] args = new String[] { String.valueOf(userId) };
		if (isAddSelf) {
			sql += " or id=?";
			args = new String[] { String.valueOf(userId), String.valueOf(userId) };
		}
		List<Map<String, String>> list = SqlUtils.list(context, sql, args);
		if (list != null && list.size() > 0) {
			ret = new ArrayList<User>();
			for (Map<String, String> dic : list) {
				User model = mapToUser(dic);
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a Device from a row map, or returns null for a null map. id, userId and sync must be
	 * numeric text.
	 */
	private static Device mapToDevice(Map<String, String> dic) {
		Device ret = null;
		if (dic != null) {
			ret = new Device();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setName(dic.get("name"));
			ret.setAddress(dic.get("address"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
		}
		return ret;
	}

	public static Device getDeviceById(Context context, int id) {
		String sql = DEVICE_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		Device ret = mapToDevice(dic);
		return ret;
	}

	/**
	 * userId is passed as a String because every argument here is bound as text. It must therefore
	 * equal the stored value once written as a decimal string.
	 */
	public static Device getDeviceByNameAndAddress(Context context,
			String userId, String name, String address) {
		String sql = DEVICE_SELECT + " where userId = ? and name=? and address=?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] {
				userId, name, address });
		Device ret = mapToDevice(dic);
		return ret;
	}

	/**
	 * Devices are deduplicated by the triple of userId, name and address. A match reuses the
	 * stored local id and updates the row; otherwise a fresh id from the Device counter is
	 * inserted. In both cases model.setId leaves the caller holding the row's id.
	 */
	public static void setDevice(Context context, Device model) {
		Device stored = getDeviceByNameAndAddress(context,
				String.valueOf(model.getUserId()), model.getName(),
				model.getAddress());
		String sql;
		Object[] args = new Object[] { model.getUserId(), model.getName(),
				model.getAddress(), model.getSync(), null };
		if (stored == null) {
			int id = getNextId(context, "Device", 1);
			model.setId(id);
			sql = DEVICE_INSERT;
		} else {
			model.setId(stored.getId());
			sql = DEVICE_UPDATE;
		}
		// The id is filled in after the branch because DEVICE_INSERT and DEVICE_UPDATE both take
		// it as the last placeholder.
		args[4] = model.getId();
		SqlUtils.set(context, sql, args);
	}

	/**
	 * 返回用户的设备
	 */
	public static List<Device> findDevicesByUserId(Context context, int userId) {
		// Returns null, not an empty list, when the user has no device rows.
		List<Device> ret = null;
		String sql = DEVICE_SELECT + " where userId=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Device>();
			for (Map<String, String> dic : list) {
				Device model = mapToDevice(dic);
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a BandActivity from a row map, or returns null for a null map. All numeric columns,
	 * including type, sync and recordId, are parsed as int.
	 */
	private static BandActivity mapToBandActivity(Map<String, String> dic) {
		BandActivity ret = null;
		if (dic != null) {
			ret = new BandActivity();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setBattery(Integer.parseInt(dic.get("battery")));
			ret.setGoal(Integer.parseInt(dic.get("goal")));
			ret.setSteps(Integer.parseInt(dic.get("steps")));
			ret.setCalories(Integer.parseInt(dic.get("calories")));
			ret.setDistance(Integer.parseInt(dic.get("distance")));
			ret.setDuration(Integer.parseInt(dic.get("duration")));
			ret.setType(Integer.parseInt(dic.get("type")));
			ret.setDesc(dic.get("desc"));
			ret.setBeginTime(dic.get("beginTime"));
			ret.setEndTime(dic.get("endTime"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	/**
	 * Returns null when no Activity row has this local id.
	 */
	public static BandActivity getBandActivityById(Context context, int id) {
		String sql = ACTIVITY_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		BandActivity ret = mapToBandActivity(dic);
		return ret;
	}

	/**
	 * Inserts a BandActivity unless a row with the same positive recordId already exists; in that
	 * case the call changes nothing and model keeps its id. A new id comes from the Activity
	 * counter and is written back into model. Downloaded rows (recordId > 0) are then stamped
	 * sync=2, so they are not uploaded again. Rows recorded on the device keep the sync value they
	 * came with.
	 */
	public static void setBandActivity(Context context, BandActivity model) {
		int recordId = model.getRecordId();
		String tblName = "Activity";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getBattery(), model.getGoal(),
					model.getSteps(), model.getCalories(), model.getDistance(),
					model.getDuration(), model.getType(), model.getDesc(),
					model.getBeginTime(), model.getEndTime(), model.getSync(),
					model.getRecordId(), null };
			sql = ACTIVITY_INSERT;
			int id = getNextId(context, "Activity", 1);
			model.setId(id);
			// Index 14 is the id placeholder at the end of ACTIVITY_INSERT.
			args[14] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条活动
	 */
	public static List<BandActivity> findLastBandActivitiesByUserId(
			Context context, int userId, int take) {
		// A take below 1 returns null without querying. Otherwise the empty time bounds make the
		// private overload select the newest take rows.
		return take < 1 ? null : findBandActivitiesByUserId(context, userId, "", "", take);
	}

	/**
	 * 返回日期段内的活动
	 */
	public static List<BandActivity> findBandActivitiesByUserId(
			Context context, int userId, String time1, String time2) {
		// With both bounds non-empty this is a range query and the take of 10 is not used. If
		// either bound is empty, the newest ten rows are returned instead.
		return findBandActivitiesByUserId(context, userId, time1, time2, 10);
	}

	/**
	 * 返回按天分组后的步数
	 */
	public static List<BandActivity> groupBandActivityStepsByUserId(
			Context context, int userId, String time1, String time2) {
		// Sums steps, distance and calories per day over rows with steps > 0. The day key is the
		// first ten characters of endTime, so stored end times must begin with the date. Missing
		// bounds default to ten days before the start of today for time1 and the start of tomorrow
		// for time2. Bounds are compared as strings, so they need the same format as the stored
		// endTime values.
		List<BandActivity> ret = null;
		String col = "substr(endTime,1,10)";
		String sql = "select " + col
				+ " as endTime,sum(steps) as steps,sum(distance) as distance,sum(calories) as calories"
				+ " from Activity where steps>0 and userId=? and endTime>=? and endTime<? group by "
				+ col + " order by endTime";
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			Date now = Utils.Now();
			Date today = Utils.toDate0(now);
			if (Utils.isEmpty(time1)) {
				Date date = Utils.addDays(today, -10);
				time1 = Utils.formatDateTime(date);
			}
			if (Utils.isEmpty(time2)) {
				Date date = Utils.addDays(today, 1);
				time2 = Utils.formatDateTime(date);
			}
		}
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), time1, time2 });
		if (list != null && list.size() > 0) {
			ret = new ArrayList<BandActivity>();
			for (Map<String, String> dic : list) {
				// Only the day key and the three sums are set; the other fields of each returned
				// BandActivity keep their default values.
				BandActivity model = new BandActivity();
				model.setEndTime(dic.get("endTime"));
				model.setSteps(Integer.parseInt(dic.get("steps")));
				model.setDistance(Integer.parseInt(dic.get("distance")));
				model.setCalories(Integer.parseInt(dic.get("calories")));
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * 返回按天分组后的睡眠时长
	 */
	public static List<BandActivity> groupBandActivitySleepsByUserId(
			Context context, int userId, String time1, String time2) {
		// Sums sleep per night over rows with type > 20. duration totals all of them, and the
		// steps field carries the duration of type 22 rows only. The window defaults to ten days
		// back through the start of tomorrow when a bound is empty.
		List<BandActivity> ret = null;
		// 按天group
		String col = "strftime('%Y-%m-%d',datetime(endTime,'+12 hour'))";
		String sql = "select " + col + " as endTime"
				+ ",sum(duration) as duration"
				+ ",sum(case type when 22 then duration else 0 end) as steps"
				+ " from Activity where type>20 and userId=? and endTime>=? and endTime<? group by "
				+ col + " order by endTime";
		Date now = Utils.Now();
		Date today = Utils.toDate0(now);
		Date d1, d2;
		if (Utils.isEmpty(time1)) {
			d1 = Utils.addDays(today, -10);
		} else {
			d1 = Utils.toDateTime(time1);
		}
		// 减少12小时，为了跨天
		d1 = Utils.addHours(d1, -12);
		time1 = Utils.formatDateTime(d1);
		if (Utils.isEmpty(time2)) {
			d2 = Utils.addDays(today, 1);
		} else {
			d2 = Utils.toDateTime(time2);
		}
		// 减少12小时，为了跨天
		d2 = Utils.addHours(d2, -12);
		time2 = Utils.formatDateTime(d2);
		// 执行查询
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), time1, time2 });
		if (list != null && list.size() > 0) {
			ret = new ArrayList<BandActivity>();
			for (Map<String, String> dic : list) {
				BandActivity model = new BandActivity();
				model.setEndTime(dic.get("endTime"));
				model.setDuration(Integer.parseInt(dic.get("duration")));
				// steps here holds the summed duration of type 22 rows, not a step count.
				model.setSteps(Integer.parseInt(dic.get("steps")));
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * Works in two modes. If either bound is empty, it takes the newest take rows by endTime
	 * descending and reverses them, so the result runs oldest first. With both bounds it returns
	 * the half-open range [time1, time2) in ascending order. For example, take 3 over rows ending
	 * at t1<t2<t3<t4 selects t4, t3, t2 and returns t2, t3, t4. Returns null when no rows match.
	 */
	private static List<BandActivity> findBandActivitiesByUserId(
			Context context, int userId, String time1, String time2, int take) {
		List<BandActivity> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean needReverseSort = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			// take is an int concatenated into the LIMIT clause, so only digits reach the SQL.
			sql = ACTIVITY_SELECT + " where userId=? order by endTime desc limit 0," + take;
			list = SqlUtils.list(context, sql, new String[] { String.valueOf(userId) });
			needReverseSort = true;
		} else {
			sql = ACTIVITY_SELECT + " where userId=? and endTime>=? and endTime<? order by endTime";
			list = SqlUtils.list(context, sql, new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<BandActivity>();
			for (Map<String, String> dic : list) {
				BandActivity model = mapToBandActivity(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (needReverseSort) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts one activity row under the pedometer code. Only types above 10 are sent. The sleep
	 * flag is type >= 20 and the intensity flag is set for types 12 and 22, the reverse of the
	 * type mapping in downloadSave. For types 10 and below the listener finishes with a fixed
	 * message, and the row is neither posted nor marked synced.
	 */
	public static void uploadBandActivity(final Context context,
			final String tips, final int id, final HttpUtilListener listener) {
		BandActivity act = getBandActivityById(context, id);
		if (act != null) {
			int type = act.getType();
			if (type > 10) {
				boolean isSleep = type >= 20;
				boolean isRun = type == 12 || type == 22;
				// The Device row for act.getDeviceId() must exist, because its address and name
				// fill several parameters below. Downloaded activities point at device id 1.
				Device device = getDeviceById(context, act.getDeviceId());

				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		        int userId = act.getUserId();
		        postParams.add(new BasicNameValuePair("apptype",
		        		Const.HTTP_APP_TYPE));
		        postParams.add(new BasicNameValuePair("datatype",
		        		Const.HTTP_DATA_TYPE));
		        postParams.add(new BasicNameValuePair("clienttype",
		                Const.HTTP_CLIENT_TYPE));
		        postParams.add(new BasicNameValuePair("act", "getdata"));
		        postParams.add(new BasicNameValuePair("code", "pedometer"));
		        User user = getUserById(context, userId);
		        String phone = user.getPhone();
		        // The token is MD5.encrypt of the user's phone number. Every upload and download
		        // in this class builds it the same way from the User row.
		        String token = MD5.encrypt(phone);
		        postParams.add(new BasicNameValuePair("token", token));
		        postParams.add(new BasicNameValuePair("userid", String
		                .valueOf(userId)));
		        postParams.add(new BasicNameValuePair("devicesn", device
		                .getAddress()));
		        postParams.add(new BasicNameValuePair("devicetype", device
		                .getName()));
		        postParams.add(new BasicNameValuePair("dailywalkinggoal",
		        		String.valueOf(act.getGoal())));
		        postParams.add(new BasicNameValuePair("steps",
		               String.valueOf(act.getSteps())));
		        postParams.add(new BasicNameValuePair("calories",
		        		String.valueOf(act.getCalories())));
		        // distance is stored as an int and divided by 1000F, so 2500 is sent as "2.5".
		        // downloadSave multiplies by 1000 on the way back.
		        postParams.add(new BasicNameValuePair("distance",
						String.valueOf(act.getDistance() / 1000F)));
		        postParams.add(new BasicNameValuePair("exercisetime",
						String.valueOf(act.getDuration())));
		        postParams.add(new BasicNameValuePair("batterylevel",
						String.valueOf(act.getBattery())));
		        postParams.add(new BasicNameValuePair("sleepstatus",
		                String.valueOf(isSleep ? 1 : 0)));
		        // Types 12 and 22 send "1", all other uploaded types send "0". downloadSave uses
		        // this flag to choose between 12/11 and 22/21.
		        postParams.add(new BasicNameValuePair("exerciseintensitylevel",
						isRun ? "1" : "0"));
		        postParams.add(new BasicNameValuePair("met", "0"));
		        postParams.add(new BasicNameValuePair("picture", device
		                .getName()));
		        postParams.add(new BasicNameValuePair("modelnum", device
		                .getName()));
		        postParams.add(new BasicNameValuePair("producttypeid", device
		                .getName()));
		        postParams.add(new BasicNameValuePair("measurementdate", act
		                .getBeginTime()));
		        postParams.add(new BasicNameValuePair("updatetime", act
		                .getEndTime()));
		        postParams.add(new BasicNameValuePair("meno", act
		                .getDesc()));
		        postParams.add(new BasicNameValuePair("deleted", "0"));
		        postParams.add(new BasicNameValuePair("datatype", "1"));

		        uploadData(context, "Activity", userId, tips, id,
		        		postParams, listener);
			} else {
				if (listener != null) {
					listener.onFinish("没带或没动不用上传到云平台");
				}
			}
		}
	}

	/**
	 * Builds a Scale from a row map, or returns null for a null map. Weight, height and bmi are
	 * stored as ints.
	 */
	private static Scale mapToScale(Map<String, String> dic) {
		Scale ret = null;
		if (dic != null) {
			ret = new Scale();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setHeight(Integer.parseInt(dic.get("height")));
			ret.setWeight(Integer.parseInt(dic.get("weight")));
			ret.setBmi(Integer.parseInt(dic.get("bmi")));
			ret.setResult(Integer.parseInt(dic.get("result")));
			ret.setResultDesc(dic.get("resultDesc"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Scale getScaleById(Context context, int id) {
		String sql = SCALE_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		Scale ret = mapToScale(dic);
		return ret;
	}

	/**
	 * Same insert-once rule as setBandActivity. The Scale counter gives the new id, placed at
	 * index 10, and a positive recordId makes the row synced immediately.
	 */
	public static void setScale(Context context, Scale model) {
		int recordId = model.getRecordId();
		String tblName = "Scale";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getHeight(), model.getWeight(),
					model.getBmi(), model.getResult(), model.getResultDesc(),
					model.getTime(), model.getSync(), model.getRecordId(), null };
			sql = SCALE_INSERT;
			int id = getNextId(context, tblName, 1);
			model.setId(id);
			args[10] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Scale> findScalesByUserId(Context context, int userId,
			String time1, String time2, boolean needReverseSort) {
		// With empty bounds the newest ten rows come back newest first when needReverseSort is
		// true and oldest first when it is false. With both bounds the range result is ascending
		// whatever the flag, because the flag only reverses the descending query.
		List<Scale> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = SCALE_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = SCALE_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Scale>();
			for (Map<String, String> dic : list) {
				Scale model = mapToScale(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (!needReverseSort && sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts one weighing under the weightdata code, with timetype fixed at "1" and the device's
	 * address and name.
	 */
	public static void uploadScale(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Scale scl = getScaleById(context, id);
		if (scl != null) {
			Device device = getDeviceById(context, scl.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = scl.getUserId();
	        User user = getUserById(context, userId);
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "weightdata"));
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("timetype", "1"));
	        // Weight is stored in tenths and divided by 10F, so 655 is sent as "65.5".
	        // downloadSave multiplies cevalue by 10 to store it.
	        postParams.add(new BasicNameValuePair("weight", String
					.valueOf(scl.getWeight() / 10F)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", scl
	                .getTime()));

	        uploadData(context, "Scale", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * Builds a BandHeartRate from a row map, or returns null for a null map.
	 */
	private static BandHeartRate mapToHeartRate(Map<String, String> dic) {
		BandHeartRate ret = null;
		if (dic != null) {
			ret = new BandHeartRate();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setHr(Integer.parseInt(dic.get("hr")));
			ret.setResult(Integer.parseInt(dic.get("result")));
			ret.setResultDesc(dic.get("resultDesc"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static BandHeartRate getHeartRateById(Context context, int id) {
		String sql = HEARTRATE_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		BandHeartRate ret = mapToHeartRate(dic);
		return ret;
	}

	/**
	 * Same insert-once rule as the other measurement setters, with the id at index 8 of
	 * HEARTRATE_INSERT.
	 */
	public static void setHeartRate(Context context, BandHeartRate model) {
		int recordId = model.getRecordId();
		String tblName = "HeartRate";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getHr(), model.getResult(),
					model.getResultDesc(), model.getTime(), model.getSync(),
					model.getRecordId(), null };
			sql = HEARTRATE_INSERT;
			int id = getNextId(context, tblName, 1);
			model.setId(id);
			args[8] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<BandHeartRate> findHeartRatesByUserId(Context context,
			int userId, String time1, String time2, boolean needReverseSort) {
		// Same ordering rule as findScalesByUserId: needReverseSort only decides whether the
		// newest-ten result is reversed to oldest first.
		List<BandHeartRate> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = HEARTRATE_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = HEARTRATE_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<BandHeartRate>();
			for (Map<String, String> dic : list) {
				BandHeartRate model = mapToHeartRate(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (!needReverseSort && sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts a heart rate under the bpdata code. sbp and dbp are fixed at "0", hrdesc and
	 * pulsepoints are empty, and heartrate comes from the hr column.
	 */
	public static void uploadHeartRate(final Context context,
			final String tips, final int id, final HttpUtilListener listener) {
		BandHeartRate hr = getHeartRateById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "bpdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getTime()));
	        postParams.add(new BasicNameValuePair("sbp", "0"));
	        postParams.add(new BasicNameValuePair("dbp", "0"));
	        postParams.add(new BasicNameValuePair("heartrate", String
	                .valueOf(hr.getHr())));
	        postParams.add(new BasicNameValuePair("hrdesc", ""));
	        postParams.add(new BasicNameValuePair("pulsepoints", ""));

	        uploadData(context, "HeartRate", userId, tips, id,
	        		postParams, listener);
		}
	}

	/**
	 * Builds a Temp from a row map, or returns null for a null map. temp is kept in tenths as an
	 * int.
	 */
	private static Temp mapToTemp(Map<String, String> dic) {
		Temp ret = null;
		if (dic != null) {
			ret = new Temp();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setTemp(Integer.parseInt(dic.get("temp")));
			ret.setResult(Integer.parseInt(dic.get("result")));
			ret.setResultDesc(dic.get("resultDesc"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Temp getTempById(Context context, int id) {
		String sql = TEMP_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		Temp ret = mapToTemp(dic);
		return ret;
	}

	/**
	 * Same insert-once rule, with the id at index 8 of TEMP_INSERT.
	 */
	public static void setTemp(Context context, Temp model) {
		int recordId = model.getRecordId();
		String tblName = "Temp";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getTemp(), model.getResult(),
					model.getResultDesc(), model.getTime(), model.getSync(),
					model.getRecordId(), null };
			sql = TEMP_INSERT;
			int id = getNextId(context, "Temp", 1);
			model.setId(id);
			args[8] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Temp> findTempsByUserId(Context context, int userId,
			String time1, String time2) {
		// Empty bounds return the newest ten rows reversed to oldest first. Both bounds return the
		// range [time1, time2) in ascending order. There is no flag to keep newest first.
		List<Temp> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = TEMP_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = TEMP_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Temp>();
			for (Map<String, String> dic : list) {
				Temp model = mapToTemp(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts one temperature under the tempdata code, with the level text from resultDesc and
	 * timetype fixed at "1".
	 */
	public static void uploadTemp(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Temp hr = getTempById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "tempdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("timetype", "1"));
	        postParams.add(new BasicNameValuePair("bodytempLevelname", hr
	                .getResultDesc()));
	        // The value is stored in tenths and divided by 10F, so 365 is sent as "36.5".
	        postParams.add(new BasicNameValuePair("bodytemperature", String
					.valueOf((hr.getTemp() / 10F))));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getTime()));

	        uploadData(context, "Temp", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * Builds a Glu from a row map, or returns null for a null map. type is the numeric meal-time
	 * code and typeDesc its label.
	 */
	private static Glu mapToGlu(Map<String, String> dic) {
		Glu ret = null;
		if (dic != null) {
			ret = new Glu();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setType(Integer.parseInt(dic.get("type")));
			ret.setTypeDesc(dic.get("typeDesc"));
			ret.setGlu(Integer.parseInt(dic.get("glu")));
			ret.setResult(Integer.parseInt(dic.get("result")));
			ret.setResultDesc(dic.get("resultDesc"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Glu getGluById(Context context, int id) {
		String sql = GLU_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Glu ret = mapToGlu(dic);
		return ret;
	}

	/**
	 * Same insert-once rule, with the id at index 10 of GLU_INSERT.
	 */
	public static void setGlu(Context context, Glu model) {
		int recordId = model.getRecordId();
		String tblName = "Glu";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getType(), model.getTypeDesc(),
					model.getGlu(), model.getResult(), model.getResultDesc(),
					model.getTime(), model.getSync(), model.getRecordId(), null };
			sql = GLU_INSERT;
			int id = getNextId(context, tblName, 1);
			model.setId(id);
			args[10] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * Posts one glucose reading under the bgdata code. timetype carries the stored type code, the
	 * same 1, 2, 3 or other value that downloadSave reads from cevalue2.
	 */
	public static void uploadGlu(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Glu hr = getGluById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "bgdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("timetype", String
	                .valueOf(hr.getType())));
	        // Glucose is stored in tenths and divided by 10F, so 56 is sent as "5.6".
	        postParams.add(new BasicNameValuePair("glucosevalue", String
					.valueOf(hr.getGlu() / 10F)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getTime()));

	        uploadData(context, "Glu", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Glu> findGlusByUserId(Context context, int userId,
			String time1, String time2) {
		// Ordering follows findTempsByUserId: the newest ten rows run oldest first, and range
		// results are ascending.
		List<Glu> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = GLU_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = GLU_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Glu>();
			for (Map<String, String> dic : list) {
				Glu model = mapToGlu(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Builds a Urine from a row map, or returns null for a null map. All twelve test fields are
	 * ints.
	 */
	private static Urine mapToUrine(Map<String, String> dic) {
		Urine ret = null;
		if (dic != null) {
			ret = new Urine();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setLeu(Integer.parseInt(dic.get("leu")));
			ret.setNit(Integer.parseInt(dic.get("nit")));
			ret.setUbg(Integer.parseInt(dic.get("ubg")));
			ret.setPro(Integer.parseInt(dic.get("pro")));
			ret.setPh(Integer.parseInt(dic.get("ph")));
			ret.setBld(Integer.parseInt(dic.get("bld")));
			ret.setSg(Integer.parseInt(dic.get("sg")));
			ret.setKet(Integer.parseInt(dic.get("ket")));
			ret.setBil(Integer.parseInt(dic.get("bil")));
			ret.setGlu(Integer.parseInt(dic.get("glu")));
			ret.setVc(Integer.parseInt(dic.get("vc")));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Urine getUrineById(Context context, int id) {
		String sql = URINE_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Urine ret = mapToUrine(dic);
		return ret;
	}

	/**
	 * Same insert-once rule. URINE_INSERT has 17 placeholders, so the id goes at index 16.
	 */
	public static void setUrine(Context context, Urine model) {
		int recordId = model.getRecordId();
		String tblName = "Urine";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getLeu(), model.getNit(),
					model.getUbg(), model.getPro(), model.getPh(),
					model.getBld(), model.getSg(), model.getKet(),
					model.getBil(), model.getGlu(), model.getVc(),
					model.getTime(), model.getSync(), model.getRecordId(), null };
			sql = URINE_INSERT;
			int id = getNextId(context, tblName, 1);
			model.setId(id);
			args[16] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * Posts a urine test under the uadata code. The twelve int fields are sent as stored, with no
	 * scaling.
	 */
	public static void uploadUrine(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Urine hr = getUrineById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "uadata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("leu", String
	                .valueOf(hr.getLeu())));
	        postParams.add(new BasicNameValuePair("nit", String
	                .valueOf(hr.getNit())));
	        postParams.add(new BasicNameValuePair("ubg", String
	                .valueOf(hr.getUbg())));
	        postParams.add(new BasicNameValuePair("pro", String
	                .valueOf(hr.getPro())));
	        postParams.add(new BasicNameValuePair("ph", String
	                .valueOf(hr.getPh())));
	        postParams.add(new BasicNameValuePair("bld", String
	                .valueOf(hr.getBld())));
	        postParams.add(new BasicNameValuePair("sg", String
	                .valueOf(hr.getSg())));
	        postParams.add(new BasicNameValuePair("ket", String
	                .valueOf(hr.getKet())));
	        postParams.add(new BasicNameValuePair("bil", String
	                .valueOf(hr.getBil())));
	        postParams.add(new BasicNameValuePair("glu", String
	                .valueOf(hr.getGlu())));
	        postParams.add(new BasicNameValuePair("vc", String
	                .valueOf(hr.getVc())));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getTime()));

	        uploadData(context, "Urine", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Urine> findUrinesByUserId(Context context, int userId,
			String time1, String time2) {
		// Ordering follows findTempsByUserId: the newest ten rows run oldest first, and range
		// results are ascending.
		List<Urine> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = URINE_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = URINE_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Urine>();
			for (Map<String, String> dic : list) {
				Urine model = mapToUrine(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Builds an SpO2 from a row map without its waves, or returns null for a null map. getSpO2ById
	 * attaches the waves separately.
	 */
	private static SpO2 mapToSpO2(Map<String, String> dic) {
		SpO2 ret = null;
		if (dic != null) {
			ret = new SpO2();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setSpo2(Integer.parseInt(dic.get("spo2")));
			ret.setSpo2Desc(dic.get("spo2Desc"));
			ret.setPr(Integer.parseInt(dic.get("pr")));
			ret.setPrDesc(dic.get("prDesc"));
			ret.setPi(Integer.parseInt(dic.get("pi")));
			ret.setMode(Integer.parseInt(dic.get("mode")));
			ret.setModeDesc(dic.get("modeDesc"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	/**
	 * Loads the parent row and then its wave rows by the parent's local id. setWaves is called
	 * only when at least one wave row exists, so a record without waves keeps whatever waves value
	 * a new SpO2 starts with. The wave query has no ORDER BY.
	 */
	public static SpO2 getSpO2ById(Context context, int id) {
		String sql = SPO2_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		SpO2 ret = mapToSpO2(dic);
		//查询关联对象
		if (ret != null) {
			sql = SPO2_WAVE_SELECT;
			List<Map<String, String>> waveList = SqlUtils.list(context, sql,
					new String[] { String.valueOf(id) } );
			if (waveList.size() > 0) {
				List<SpO2Wave> waves = new ArrayList<SpO2Wave>();
				for (Map<String, String> waveDic : waveList) {
					SpO2Wave wave = new SpO2Wave();
					wave.setId(Integer.parseInt(waveDic.get("id")));
					wave.setSpo2Id(Integer.parseInt(waveDic.get("spo2Id")));
					wave.setData(Integer.parseInt(waveDic.get("data")));
					wave.setFlag(Integer.parseInt(waveDic.get("flag")));
					waves.add(wave);
				}
				ret.setWaves(waves);
			}
		}
		return ret;
	}

	/**
	 * Inserts the parent row and its waves in one SqlUtils.set call, with a map from each INSERT
	 * statement to its list of argument arrays. Wave ids are reserved as one block. For example, 4
	 * waves with the SpO2Wave counter at 100 get ids 100 to 103 and leave the counter at 104, and
	 * each wave row points at the parent's new id. Nothing is written when a row with the same
	 * positive recordId exists.
	 */
	public static void setSpO2(Context context, SpO2 model) {
		int recordId = model.getRecordId();
		String tblName = "SpO2";
		if (hasExist(context, recordId, tblName) <= 0) {
			Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>();
			String kM, kF;
			List<Object[]> valsM = new ArrayList<Object[]>();
			Object[] argsM = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getSpo2(), model.getSpo2Desc(),
					model.getPr(), model.getPrDesc(), model.getPi(),
					model.getMode(), model.getModeDesc(), model.getTime(),
					model.getSync(), model.getRecordId(), null };
			kM = SPO2_INSERT;
			int id = getNextId(context, "SpO2", 1);
			model.setId(id);
			// Index 12 is the id placeholder of SPO2_INSERT. The wave rows below reuse
			// model.getId() as their spo2Id.
			argsM[12] = model.getId();
			valsM.add(argsM);
			map.put(kM, valsM);
			//写关联对象
			List<SpO2Wave> waves = model.getWaves();			
			if (waves != null && waves.size() > 0) {
				kF = SPO2_WAVE_INSERT;
				List<Object[]> valsF = new ArrayList<Object[]>();
				// A single getNextId call with waves.size() claims the whole range, so the loop
				// only increments fid locally and does not touch TblsID again.
				int fid = getNextId(context, "SpO2Wave", waves.size());
				for (SpO2Wave f : waves) {
					Object[] argsF = new Object[] { 
							model.getId(), f.getData(),
							f.getFlag(), fid };
					fid++;
					valsF.add(argsF);
				}
				map.put(kF, valsF);
			}
			// Parent and child inserts are handed over together. setSync runs afterwards as a
			// separate statement.
			SqlUtils.set(context, map);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<SpO2> findSpO2sByUserId(Context context, int userId,
			String time1, String time2) {
		// Ordering follows findTempsByUserId; the waves are not loaded here, only the parent rows.
		List<SpO2> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = SPO2_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = SPO2_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<SpO2>();
			for (Map<String, String> dic : list) {
				SpO2 model = mapToSpO2(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts an oxygen reading. It sends the spo2 value and level text, the mode text as the oxygen
	 * remark, the pr value and level as heart rate, and a heart-rate remark built from a fixed
	 * label followed by the pi value and "%". For example, pi 5 gives the label followed by "5%".
	 */
	public static void uploadSpO2(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		// getSpO2ById loads the waves as well, because the waveform below needs them.
		SpO2 hr = getSpO2ById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "tempdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getTime()));

	        postParams.add(new BasicNameValuePair("oxygen", String
	                .valueOf(hr.getSpo2())));
			postParams.add(new BasicNameValuePair("oxygenlevelname", hr
					.getSpo2Desc()));
			postParams.add(new BasicNameValuePair("oxygenlevelremark", hr
					.getModeDesc()));

			postParams.add(new BasicNameValuePair("heartrate", String
					.valueOf(hr.getPr())));
			postParams.add(new BasicNameValuePair("heartratelevelname", hr
					.getPrDesc()));
			postParams.add(new BasicNameValuePair("heartrateremark", "血流凝注指数"
					+ hr.getPi() + "%"));

			// The waveform is the wave data values joined by commas, so waves 12, 15 and 9 become
			// "12,15,9". The parameter is left out when there are no waves.
			List<SpO2Wave> waves = hr.getWaves();
			if (waves != null && waves.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (SpO2Wave o : waves) {
					// A comma goes only between values, never before the first one.
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(String.valueOf(o.getData()));
				}
				if (sb.length() > 0) {
					postParams.add(new BasicNameValuePair("waveformdata", sb.toString()));
				}
			}

	        uploadData(context, "SpO2", userId, tips, id,
	        		postParams, listener);
		}
	}

	/**
	 * Builds an Ecg from a row map without its waves, or returns null for a null map.
	 */
	private static Ecg mapToEcg(Map<String, String> dic) {
		Ecg ret = null;
		if (dic != null) {
			ret = new Ecg();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setBeginTime(dic.get("beginTime"));
			ret.setEndTime(dic.get("endTime"));
			ret.setResult(Integer.parseInt(dic.get("result")));
			ret.setResultDesc(dic.get("resultDesc"));
			ret.setHr(Integer.parseInt(dic.get("hr")));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	/**
	 * Loads the parent row and then its wave rows, including frameNum, by the parent's local id.
	 * Waves are set only when at least one row exists.
	 */
	public static Ecg getEcgById(Context context, int id) {
		String sql = ECG_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Ecg ret = mapToEcg(dic);
		//查询关联对象
		if (ret != null) {
			sql = ECG_WAVE_SELECT;
			List<Map<String, String>> waveList = SqlUtils.list(context, sql,
					new String[] { String.valueOf(id) } );
			if (waveList.size() > 0) {
				List<EcgWave> waves = new ArrayList<EcgWave>();
				for (Map<String, String> waveDic : waveList) {
					EcgWave wave = new EcgWave();
					wave.setId(Integer.parseInt(waveDic.get("id")));
					wave.setEcgId(Integer.parseInt(waveDic.get("ecgId")));
					wave.setFrameNum(Integer.parseInt(waveDic.get("frameNum")));
					wave.setData(Integer.parseInt(waveDic.get("data")));
					wave.setFlag(Integer.parseInt(waveDic.get("flag")));
					waves.add(wave);
				}
				ret.setWaves(waves);
			}
		}
		return ret;
	}

	/**
	 * Same parent-plus-children write as setSpO2. The Ecg id goes at index 9, and each wave row
	 * carries frameNum before data and flag to match ECG_WAVE_INSERT. Wave ids come as one block
	 * from the EcgWave counter.
	 */
	public static void setEcg(Context context, Ecg model) {
		int recordId = model.getRecordId();
		String tblName = "Ecg";
		if (hasExist(context, recordId, tblName) <= 0) {
			Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>();
			String kM, kF;
			List<Object[]> valsM = new ArrayList<Object[]>();
			Object[] argsM = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getBeginTime(),
					model.getEndTime(), model.getResult(),
					model.getResultDesc(), model.getHr(),
					model.getSync(), model.getRecordId(), null };
			kM = ECG_INSERT;
			int id = getNextId(context, "Ecg", 1);
			model.setId(id);
			argsM[9] = model.getId();
			valsM.add(argsM);
			map.put(kM, valsM);
			//写关联对象
			List<EcgWave> waves = model.getWaves();			
			if (waves != null && waves.size() > 0) {
				kF = ECG_WAVE_INSERT;
				List<Object[]> valsF = new ArrayList<Object[]>();
				int fid = getNextId(context, "EcgWave", waves.size());
				for (EcgWave f : waves) {
					Object[] argsF = new Object[] { 
							model.getId(), f.getFrameNum(),
							f.getData(), f.getFlag(), fid };
					fid++;
					valsF.add(argsF);
				}
				map.put(kF, valsF);
			}
			SqlUtils.set(context, map);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Ecg> findEcgsByUserId(Context context, int userId,
			String time1, String time2) {
		// Orders and filters by endTime rather than time. The newest ten rows are reversed to
		// oldest first, and range results are ascending.
		List<Ecg> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = ECG_SELECT
					+ " where userId=? order by endTime desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = ECG_SELECT
					+ " where userId=? and endTime>=? and endTime<? order by endTime";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Ecg>();
			for (Map<String, String> dic : list) {
				Ecg model = mapToEcg(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts an ECG under the ecgdata code. measurementdate and enddate both take endTime, and the
	 * result text goes in as the remark.
	 */
	public static void uploadEcg(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Ecg hr = getEcgById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "ecgdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getEndTime()));
	        postParams.add(new BasicNameValuePair("heartrate", String
	                .valueOf(hr.getHr())));
	        postParams.add(new BasicNameValuePair("remark", hr
	                .getResultDesc()));
	        postParams.add(new BasicNameValuePair("begindate", hr
	                .getBeginTime()));
	        postParams.add(new BasicNameValuePair("enddate", hr
	                .getEndTime()));
	        // Only the data values are joined into pointsdata, e.g. "12,15,9"; frameNum and flag
	        // are not sent. The parameter is left out when there are no waves.
	        List<EcgWave> waves = hr.getWaves();
	        if (waves != null && waves.size() > 0) {
	        	StringBuilder sb = new StringBuilder();
	        	for (EcgWave o : waves) {
	        		if (sb.length() > 0) {
	        			sb.append(",");
	        		}
	        		sb.append(String.valueOf(o.getData()));
	        	}
	        	if (sb.length() > 0) {
	        		postParams.add(new BasicNameValuePair("pointsdata", sb.toString()));
	        	}
	        }
	        uploadData(context, "Ecg", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * Builds a Nib from a row map without its waves, or returns null for a null map. sys, dia, map
	 * and pulse are ints.
	 */
	private static Nib mapToNib(Map<String, String> dic) {
		Nib ret = null;
		if (dic != null) {
			ret = new Nib();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setBeginTime(dic.get("beginTime"));
			ret.setEndTime(dic.get("endTime"));
			ret.setHr(Integer.parseInt(dic.get("hr")));
			ret.setHrDesc(dic.get("hrDesc"));
			ret.setPulse(Integer.parseInt(dic.get("pulse")));
			ret.setMap(Integer.parseInt(dic.get("map")));
			ret.setSys(Integer.parseInt(dic.get("sys")));
			ret.setDia(Integer.parseInt(dic.get("dia")));
			ret.setGrade(Integer.parseInt(dic.get("grade")));
			ret.setGradeDesc(dic.get("gradeDesc"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	/**
	 * Loads the parent row and then its wave rows by nibId; waves are set only when at least one
	 * row exists.
	 */
	public static Nib getNibById(Context context, int id) {
		String sql = NIB_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Nib ret = mapToNib(dic);
		//查询关联对象
		if (ret != null) {
			sql = NIB_WAVE_SELECT;
			List<Map<String, String>> waveList = SqlUtils.list(context, sql,
					new String[] { String.valueOf(id) } );
			if (waveList.size() > 0) {
				List<NibWave> waves = new ArrayList<NibWave>();
				for (Map<String, String> waveDic : waveList) {
					NibWave wave = new NibWave();
					wave.setId(Integer.parseInt(waveDic.get("id")));
					wave.setNibId(Integer.parseInt(waveDic.get("nibId")));
					wave.setData(Integer.parseInt(waveDic.get("data")));
					wave.setFlag(Integer.parseInt(waveDic.get("flag")));
					waves.add(wave);
				}
				ret.setWaves(waves);
			}
		}
		return ret;
	}

	/**
	 * Same parent-plus-children write as setSpO2. The Nib id goes at index 14, and wave ids come
	 * as one block from the NibWave counter.
	 */
	public static void setNib(Context context, Nib model) {
		int recordId = model.getRecordId();
		String tblName = "Nib";
		if (hasExist(context, recordId, tblName) <= 0) {
			Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>();
			String kM, kF;
			List<Object[]> valsM = new ArrayList<Object[]>();
			Object[] argsM = new Object[] { model.getUserId(),
					model.getDeviceId(), model.getBeginTime(),
					model.getEndTime(), model.getHr(),
					model.getHrDesc(), model.getPulse(), model.getMap(),
					model.getSys(), model.getDia(), 
					model.getGrade(), model.getGradeDesc(),
					model.getSync(), model.getRecordId(), null };
			kM = NIB_INSERT;
			int id = getNextId(context, "Nib", 1);
			model.setId(id);
			argsM[14] = model.getId();
			valsM.add(argsM);
			map.put(kM, valsM);
			//写关联对象
			List<NibWave> waves = model.getWaves();			
			if (waves != null && waves.size() > 0) {
				kF = NIB_WAVE_INSERT;
				List<Object[]> valsF = new ArrayList<Object[]>();
				int fid = getNextId(context, "NibWave", waves.size());
				for (NibWave f : waves) {
					Object[] argsF = new Object[] { 
							model.getId(), f.getData(),
							f.getFlag(), fid };
					fid++;
					valsF.add(argsF);
				}
				map.put(kF, valsF);
			}
			SqlUtils.set(context, map);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Nib> findNibsByUserId(Context context, int userId,
			String time1, String time2) {
		// Orders and filters by endTime. The newest ten rows are reversed to oldest first, and
		// range results are ascending.
		List<Nib> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = NIB_SELECT
					+ " where userId=? order by endTime desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = NIB_SELECT
					+ " where userId=? and endTime>=? and endTime<? order by endTime";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Nib>();
			for (Map<String, String> dic : list) {
				Nib model = mapToNib(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts a blood-pressure reading under the bpdata code. sbp and dbp come from sys and dia,
	 * heartrate comes from the pulse column rather than hr, and hrdesc from hrDesc.
	 */
	public static void uploadNib(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Nib hr = getNibById(context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = hr.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "bpdata"));
	        User user = getUserById(context, userId);
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", hr
	                .getEndTime()));
	        postParams.add(new BasicNameValuePair("sbp", String
	                .valueOf(hr.getSys())));
	        postParams.add(new BasicNameValuePair("dbp", String
	                .valueOf(hr.getDia())));
	        postParams.add(new BasicNameValuePair("heartrate", String
	                .valueOf(hr.getPulse())));
	        postParams.add(new BasicNameValuePair("hrdesc", hr
	                .getHrDesc()));
	        // The wave data values are joined with commas into pulsepoints; the parameter is left
	        // out when there are no waves.
	        List<NibWave> waves = hr.getWaves();
	        if (waves != null && waves.size() > 0) {
	        	StringBuilder sb = new StringBuilder();
	        	for (NibWave o : waves) {
	        		if (sb.length() > 0) {
	        			sb.append(",");
	        		}
	        		sb.append(String.valueOf(o.getData()));
	        	}
	        	if (sb.length() > 0) {
	        		postParams.add(new BasicNameValuePair("pulsepoints", sb.toString()));
	        	}
	        }
	        uploadData(context, "Nib", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * Builds a Fetal from a row map, or returns null for a null map. The trace fields fhr, toco
	 * and fm and the audio name stay strings.
	 */
	private static Fetal mapToFetal(Map<String, String> dic) {
		Fetal ret = null;
		if (dic != null) {
			ret = new Fetal();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setDeviceId(Integer.parseInt(dic.get("deviceId")));
			ret.setBattery(Integer.parseInt(dic.get("battery")));
			ret.setFhrAvg(Integer.parseInt(dic.get("fhrAvg")));
			ret.setFhr(dic.get("fhr"));
			ret.setTocoAvg(Integer.parseInt(dic.get("tocoAvg")));
			ret.setToco(dic.get("toco"));
			ret.setFmCnt(Integer.parseInt(dic.get("fmCnt")));
			ret.setFm(dic.get("fm"));
			ret.setDuration(Integer.parseInt(dic.get("duration")));
			ret.setAudio(dic.get("audio"));
			ret.setDesc(dic.get("desc"));
			ret.setBeginTime(dic.get("beginTime"));
			ret.setEndTime(dic.get("endTime"));
			ret.setAdvice(dic.get("advice"));
			ret.setAdviceTime(dic.get("adviceTime"));
			ret.setDoctor(dic.get("doctor"));
			ret.setHospital(dic.get("hospital"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	/**
	 * Returns null when no Fetal row has this local id. Fetal has no wave table, so there is no
	 * second query.
	 */
	public static Fetal getFetalById(Context context, int id) {
		String sql = FETAL_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Fetal ret = mapToFetal(dic);
		return ret;
	}

	/**
	 * Returns the user's Fetal row with the latest endTime, or null when the user has none.
	 */
	public static Fetal getFetalRecentByUserId(Context context, int userId) {
		Fetal ret = null;
		String sql = FETAL_SELECT
				+ " where userId=? order by endTime desc limit 0,1";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			Map<String, String> dic = list.get(0);
			if (dic != null) {
				ret = mapToFetal(dic);
			}
		}
		return ret;
	}

	/**
	 * Counts only rows with sync=2 for the user, that is, rows already confirmed by the server or
	 * downloaded from it. The table name is concatenated into the SQL.
	 */
	public static int getRecordCntByUserId(Context context, String tableName, int userId) {
		int ret = 0;
		String sql = "select count(id) as cnt from " + tableName
				+ " where userId=? and sync=2";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			Map<String, String> dic = list.get(0);
			if (dic != null) {
				ret = Integer.parseInt(dic.get("cnt"));
			}
		}
		return ret;
	}

	/**
	 * Saves without marking the row synced, even when recordId is positive. downloadSaveFetal goes
	 * through this overload, so downloaded fetal rows keep the sync value the entity already
	 * holds.
	 */
	public static void setFetal(Context context, Fetal model) {
		setFetal(context, model, false);
	}

	/**
	 * Unlike the other setters, a row with the same positive recordId is updated instead of
	 * skipped, so a fetal record downloaded again overwrites the local copy. Otherwise a new id
	 * comes from the Fetal counter. The row is stamped sync=2 only when isDownList is true and
	 * recordId is positive.
	 */
	public static void setFetal(Context context, Fetal model, boolean isDownList) {
		String tblName = "Fetal";
		int recordId = model.getRecordId();
		int id = hasExist(context, recordId, tblName);
		String sql;
		if (id > 0) {
			sql = FETAL_UPDATE;
		} else {
			id = getNextId(context, "Fetal", 1);
			sql = FETAL_INSERT;
		}
		// The same 21-value array serves both FETAL_UPDATE and FETAL_INSERT, because both end with
		// the id.
		Object[] args = new Object[] { model.getUserId(),
				model.getDeviceId(), model.getBattery(),
				model.getFhrAvg(), model.getFhr(),
				model.getTocoAvg(), model.getToco(),
				model.getFmCnt(), model.getFm(),
				model.getDuration(), model.getAudio(),
				model.getDesc(), model.getBeginTime(),
				model.getEndTime(), model.getAdvice(),
				model.getAdviceTime(), model.getDoctor(),
				model.getHospital(), model.getSync(),
				model.getRecordId(), id };
		// model takes the id in both branches, so after an update it points at the row that was
		// overwritten.
		model.setId(id);
		SqlUtils.set(context, sql, args);
		if (recordId > 0 && isDownList) {
			setSync(context, tblName, model.getUserId(), id, 2, recordId);
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Fetal> findFetalsByUserId(Context context, int userId,
			String time1, String time2, boolean needReverseSort) {
		// The range branch already sorts by endTime descending and sets no sortedDesc, so range
		// results come newest first whatever needReverseSort says. The flag only matters for the
		// newest-ten query, where false reverses it to oldest first.
		List<Fetal> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = FETAL_SELECT
					+ " where userId=? order by endTime desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = FETAL_SELECT
					+ " where userId=? and endTime>=? and endTime<? order by endTime desc";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Fetal>();
			for (Map<String, String> dic : list) {
				Fetal model = mapToFetal(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (!needReverseSort && sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Posts a fetal recording under the beatdata code as a multipart upload with the audio file.
	 * The file path is Const.FILE_DIR, a separator and the stored audio name. measurementdate uses
	 * beginTime, and fhr, toco and fm are sent as their stored strings.
	 */
	public static void uploadFetal(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Fetal fetal = getFetalById(context, id);
		if (fetal != null) {
			User user = getUserById(context, fetal.getUserId());
			Device device = getDeviceById(context, fetal.getDeviceId());

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = fetal.getUserId();
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "beatdata"));
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("devicesn", device
	                .getAddress()));
	        postParams.add(new BasicNameValuePair("devicetype", device
	                .getName()));
	        postParams.add(new BasicNameValuePair("measurementdate", fetal
	                .getBeginTime()));
	        int len = fetal.getDuration();
	        // Integer division by 1000 drops any remainder, so a duration of 125900 is sent as
	        // "125".
	        len /= 1000;
	        postParams.add(new BasicNameValuePair("tlong", String.valueOf(len)));
	        postParams.add(new BasicNameValuePair("fhr", fetal.getFhr()));
	        postParams.add(new BasicNameValuePair("toco", fetal.getToco()));
	        postParams.add(new BasicNameValuePair("fm", fetal.getFm()));
	        String fileParamName = "wavefile";
	        String fileName = Const.FILE_DIR + File.separator + fetal.getAudio();
	        uploadFile(context, "Fetal", userId, tips, id, postParams,
	        		fileParamName, fileName, listener);
		}
	}

	/**
	 * Builds a Msg from a row map, or returns null for a null map. docId, memId and userId are all
	 * kept.
	 */
	private static Msg mapToMsg(Map<String, String> dic) {
		Msg ret = null;
		if (dic != null) {
			ret = new Msg();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setDocId(Integer.parseInt(dic.get("docId")));
			ret.setMemId(Integer.parseInt(dic.get("memId")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setMessage(dic.get("message"));
			ret.setStat(Integer.parseInt(dic.get("stat")));
			ret.setDocStat(Integer.parseInt(dic.get("docStat")));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Msg getMsgById(Context context, int id) {
		String sql = MSG_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Msg ret = mapToMsg(dic);
		return ret;
	}

	/**
	 * Same insert-once rule as the measurement setters. A new id comes from the Msg counter and
	 * goes at index 9, and downloaded messages with a positive recordId are stamped synced right
	 * away.
	 */
	public static void setMsg(Context context, Msg model) {
		int recordId = model.getRecordId();
		String tblName = "Msg";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getDocId(), model.getMemId(),
					model.getUserId(), model.getMessage(), model.getStat(),
					model.getDocStat(), model.getTime(), model.getSync(),
					model.getRecordId(), null };
			sql = MSG_INSERT;
			int id = getNextId(context, "Msg", 1);
			model.setId(id);
			args[9] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getMemId(), id, 2, recordId);
			}
		}
	}

	/**
	 * Posts one message under the sendmess code to the doctor in docId. The token and userid come
	 * from the message's userId, whose User row must exist.
	 */
	public static void uploadMsg(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Msg msg = getMsgById(context, id);
		if (msg != null) {
	        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = msg.getUserId();
	        User user = getUserById(context, userId);
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "sendmess"));
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("docid", String
	                .valueOf(msg.getDocId())));
	        postParams.add(new BasicNameValuePair("message", msg
	                .getMessage()));

	        uploadData(context, "Msg", userId, tips, id, postParams, listener);
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Msg> findMsgsByUserId(Context context, int userId,
			String time1, String time2) {
		// Filters on the userId column, unlike findAllMsgsByUserId and findNewMsgsCntByUserId,
		// which filter on memId. The newest ten rows run oldest first, and range results are
		// ascending.
		List<Msg> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = MSG_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = MSG_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Msg>();
			for (Map<String, String> dic : list) {
				Msg model = mapToMsg(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * 返回全部消息
	 */
	public static List<Msg> findAllMsgsByUserId(Context context, int userId) {
		// Returns an empty list, never null, for a user with no messages. Messages known to the
		// server (recordId > 0) come first, ordered by recordId and then id. Messages that exist
		// only locally (recordId 0) follow in id order, so unsent messages always appear after
		// server-numbered ones.
		List<Msg> ret = new ArrayList<Msg>();
		List<Map<String, String>> list;
		String sql;
		// 有recordId
		sql = MSG_SELECT
				+ " where memId=? and recordId>0 order by recordId,id";
		list = SqlUtils
				.list(context, sql, new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			for (Map<String, String> dic : list) {
				Msg model = mapToMsg(dic);
				if (model != null) {
					ret.add(model);
				}
			}
		}
		// 无recordId
		sql = MSG_SELECT
				+ " where memId=? and recordId=0 order by id";
		list = SqlUtils
				.list(context, sql, new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			for (Map<String, String> dic : list) {
				Msg model = mapToMsg(dic);
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * 返回新消息数
	 */
	public static int findNewMsgsCntByUserId(Context context, int userId) {
		// Counts the rows for memId whose stat is 0, the value downloadSave forces when docid
		// equals userid. It loads the full rows only to take their number.
		int ret = 0;
		String sql = MSG_SELECT + " where memId=? and stat=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), "0" });
		if (list != null && list.size() > 0) {
			ret = list.size();
		}
		return ret;
	}

	/**
	 * Builds a Feedback from a row map, or returns null for a null map.
	 */
	private static Feedback mapToFeedback(Map<String, String> dic) {
		Feedback ret = null;
		if (dic != null) {
			ret = new Feedback();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setMessage(dic.get("message"));
			ret.setTime(dic.get("time"));
			ret.setSync(Integer.parseInt(dic.get("sync")));
			ret.setRecordId(Integer.parseInt(dic.get("recordId")));
		}
		return ret;
	}

	public static Feedback getFeedbackById(Context context, int id) {
		String sql = FEEDBACK_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		Feedback ret = mapToFeedback(dic);
		return ret;
	}

	/**
	 * Same insert-once rule. A new id comes from the Feedback counter and goes at index 5.
	 */
	public static void setFeedback(Context context, Feedback model) {
		int recordId = model.getRecordId();
		String tblName = "Feedback";
		if (hasExist(context, recordId, tblName) <= 0) {
			String sql;
			Object[] args = new Object[] { model.getUserId(),
					model.getMessage(), model.getTime(), model.getSync(),
					model.getRecordId(), null };
			sql = FEEDBACK_INSERT;
			int id = getNextId(context, tblName, 1);
			model.setId(id);
			args[5] = model.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, model.getUserId(), id, 2, recordId);
			}
		}
	}

	/**
	 * Posts one feedback message under the sendbug code; the token comes from the feedback user's
	 * phone.
	 */
	public static void uploadFeedback(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Feedback feedback = getFeedbackById(context, id);
		if (feedback != null) {
	        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        int userId = feedback.getUserId();
	        User user = getUserById(context, userId);
	        postParams.add(new BasicNameValuePair("apptype",
	        		Const.HTTP_APP_TYPE));
	        postParams.add(new BasicNameValuePair("datatype",
	        		Const.HTTP_DATA_TYPE));
	        postParams.add(new BasicNameValuePair("clienttype",
	                Const.HTTP_CLIENT_TYPE));
	        postParams.add(new BasicNameValuePair("act", "getdata"));
	        postParams.add(new BasicNameValuePair("code", "sendbug"));
	        String phone = user.getPhone();
	        String token = MD5.encrypt(phone);
	        postParams.add(new BasicNameValuePair("token", token));
	        postParams.add(new BasicNameValuePair("userid", String
	                .valueOf(userId)));
	        postParams.add(new BasicNameValuePair("message", feedback
	                .getMessage()));

	        uploadData(context, "Feedback", userId, tips, id, postParams,
	        		listener);
		}
	}

	/**
	 * 返回最新n条
	 */
	public static List<Feedback> findFeedbacksByUserId(Context context,
			int userId, String time1, String time2) {
		// Ordering follows findTempsByUserId: the newest ten rows run oldest first, and range
		// results are ascending.
		List<Feedback> ret = null;
		List<Map<String, String>> list;
		String sql;
		boolean sortedDesc = false;
		if (Utils.isEmpty(time1) || Utils.isEmpty(time2)) {
			sql = FEEDBACK_SELECT
					+ " where userId=? order by time desc limit 0,10";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			sortedDesc = true;
		} else {
			sql = FEEDBACK_SELECT
					+ " where userId=? and time>=? and time<? order by time";
			list = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId), time1, time2 });
		}
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Feedback>();
			for (Map<String, String> dic : list) {
				Feedback model = mapToFeedback(dic);
				if (model != null) {
					ret.add(model);
				}
			}
			if (sortedDesc) {
				ret = Utils.reverseList(ret);
			}
		}
		return ret;
	}

	/**
	 * Builds a LastData from a row map, or returns null for a null map. type and value are kept as
	 * strings, and level is parsed as an int.
	 */
	private static LastData mapToLastData(Map<String, String> dic) {
		LastData ret = null;
		if (dic != null) {
			ret = new LastData();
			ret.setId(Integer.parseInt(dic.get("id")));
			ret.setUserId(Integer.parseInt(dic.get("userId")));
			ret.setType(dic.get("type"));
			ret.setTypeName(dic.get("typeName"));
			ret.setLevel(Integer.parseInt(dic.get("level")));
			ret.setLevelName(dic.get("levelName"));
			ret.setValue(dic.get("value"));
			ret.setDesc(dic.get("desc"));
			ret.setTime(dic.get("time"));
		}
		return ret;
	}

	public static LastData getLastDataById(Context context, int id) {
		String sql = LASTDATA_SELECT + " where id = ?";
		Map<String, String> dic = SqlUtils.get(context, sql, new String[] { String
				.valueOf(id) });
		LastData ret = mapToLastData(dic);
		return ret;
	}

	/**
	 * Always inserts a new row with a fresh id from the LastData counter. There is no check for an
	 * existing row of the same user and type, so repeated calls add rows, and
	 * findLastDatasByUserId returns all of them.
	 */
	public static void setLastData(Context context, LastData model) {
		String sql;
		Object[] args = new Object[] { model.getUserId(), model.getType(),
				model.getTypeName(), model.getLevel(), model.getLevelName(),
				model.getValue(), model.getDesc(), 
				model.getTime(), null };
		sql = LASTDATA_INSERT;
		int id = getNextId(context, "LastData", 1);
		model.setId(id);
		args[8] = model.getId();
		SqlUtils.set(context, sql, args);
	}

	/**
	 * 返回用户的全部最新数据
	 */
	public static List<LastData> findLastDatasByUserId(Context context,
			int userId) {
		// Orders by id, and ids grow from the counter, so rows come back in insertion order.
		// Returns null when the user has none.
		List<LastData> ret = null;
		List<Map<String, String>> list;
		String sql;
		sql = LASTDATA_SELECT + " where userId=? order by id";
		list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			ret = new ArrayList<LastData>();
			for (Map<String, String> dic : list) {
				LastData model = mapToLastData(dic);
				if (model != null) {
					ret.add(model);
				}
			}
		}
		return ret;
	}

	/**
	 * Routes an upload by table name to the matching upload method. Any name not listed here, for
	 * example Fetal, Feedback or HeartRate, returns without calling the listener. tblName must not
	 * be null, because equals is called on it.
	 */
	public static void syncData(final Context context, final String tips,
			final String tblName, final int id, final HttpUtilListener listener) {
		if (tblName.equals("Temp")) {
			uploadTemp(context, tips, id, listener);
		} else if (tblName.equals("Glu")) {
			uploadGlu(context, tips, id, listener);
		} else if (tblName.equals("Urine")) {
			uploadUrine(context, tips, id, listener);
		} else if (tblName.equals("SpO2")) {
			uploadSpO2(context, tips, id, listener);
		} else if (tblName.equals("Ecg")) {
			uploadEcg(context, tips, id, listener);
		} else if (tblName.equals("Nib")) {
			uploadNib(context, tips, id, listener);
		} else if (tblName.equals("Msg")) {
			uploadMsg(context, tips, id, listener);
		} else if (tblName.equals("Activity")) {
			uploadBandActivity(context, tips, id, listener);
		} else if (tblName.equals("Scale")) {
			uploadScale(context, tips, id, listener);
		}
	}

	public static void downloadData(final Context context, final String tips,
			final String tblName, final int userId, final String typeId,
			final HttpUtilListener listener) {
		// lastid is the high-water mark from LastID, so the server is asked only for records after
		// the last one stored locally; 0 asks from the start. The User row for userId must exist
		// to build the token.
		int recordId = getRecordId(context, tblName, userId);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		User user = getUserById(context, userId);
		postParams.add(new BasicNameValuePair("apptype",
				Const.HTTP_APP_TYPE));
		postParams.add(new BasicNameValuePair("datatype",
				Const.HTTP_DATA_TYPE));
		postParams.add(new BasicNameValuePair("clienttype",
				Const.HTTP_CLIENT_TYPE));
		postParams.add(new BasicNameValuePair("act", "getdata"));
		// Messages use the getmess code without a typeid. Every other table uses getdatalist with
		// the caller's typeId.
		if (tblName.equals("Msg")) {
			//消息
			postParams.add(new BasicNameValuePair("code", "getmess"));
		} else {
			//其他列表
			postParams.add(new BasicNameValuePair("code", "getdatalist"));
			postParams.add(new BasicNameValuePair("typeid",
					String.valueOf(typeId)));
		}
		String phone = user.getPhone();
		String token = MD5.encrypt(phone);
		postParams.add(new BasicNameValuePair("token", token));
		postParams.add(new BasicNameValuePair("userid", String
				.valueOf(userId)));
		postParams.add(new BasicNameValuePair("lastid", String
				.valueOf(recordId)));

		HttpUtil.doPost(context, tips, "", postParams, new HttpUtilListener() {
			@Override
			public void onFinish(String content) {
				boolean success = false;
				JSONObject json = null;
				try {
					if (!Utils.isEmpty(content)) {
						json = new JSONObject(content);
						success = json.getBoolean("success");
					}
					if (success && json != null) {
						//保存数据
						int cnt = downloadSave(context, json, tblName, userId);
						if (listener != null) {
							listener.onFinish(String.valueOf(cnt));
						}
					} else {
						Log.d("DbHelper", "服务端数据：" + content);
						if (!Utils.isEmpty(tips)) {
							Utils.alert(context, "提示", tips + "失败");
						}
						if (listener != null) {
							listener.onError(new Exception(tips + "失败"));
						}
					}
				} catch (Exception ex) {
					Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
					if (!Utils.isEmpty(tips)) {
						Utils.alert(context, "提示", tips + "失败");
					}
					if (listener != null) {
						listener.onError(new Exception(tips + "失败"));
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
				boolean isConnErr = Utils.isConnectError(ex);
				if (!isConnErr && !Utils.isEmpty(tips)) {
					Utils.alert(context, "提示", tips + "失败");
				}
				if (listener != null) {
					listener.onError(new Exception(tips + "失败"));
				}
			}
		});
	}

	/**
	 * Stores each item of the JSON list through the setter for tblName and returns the list
	 * length. Every item gets id 0, sync 0 and its server recordId, so the setter assigns a new
	 * local id and stamps sync=2. The highest recordId seen is saved in LastID once all items
	 * succeed. A table name with no branch here still returns the count but stores nothing.
	 */
	private static int downloadSave(Context context, JSONObject json,
			String tblName, int userId) throws Exception {
		int cnt = 0;
		JSONArray list = json.getJSONArray("list");
		if (list != null && list.length() > 0) {
			cnt = list.length();
			// Tracks the largest recordId in the batch, not the last one. For recordids 41, 45 and
			// 43 the stored mark is 45.
			int maxRecordId = 0;
			if (tblName.equals("Msg")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					// Message items carry their server number under "id", not "recordid" as the
					// other tables do.
					int recordId = Integer.parseInt(obj.getString("id"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Msg msg = new Msg();
					msg.setId(0);
					msg.setSync(0);
					int docid = Integer.parseInt(obj.getString("docid"));
					int memid = Integer.parseInt(obj.getString("memid"));
					int userid = Integer.parseInt(obj.getString("userid"));
					msg.setDocId(docid);
					msg.setMemId(memid);
					msg.setUserId(userid);
					msg.setMessage(obj.getString("message"));
					int stat = Integer.parseInt(obj
							.getString("stat"));
					// stat 0 makes the message count in findNewMsgsCntByUserId.
					if (docid == userid) {
						// docid与userid相同时标为新消息(stat=0)
						stat = 0;
					}
					msg.setStat(stat);
					msg.setDocStat(Integer.parseInt(obj.getString("docstat")));
					msg.setTime(obj.getString("inputtime"));
					msg.setRecordId(recordId);
					setMsg(context, msg);
				}
			} else if (tblName.equals("Temp")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Temp temp = new Temp();
					temp.setId(0);
					temp.setSync(0);
					temp.setUserId(Integer.parseInt(obj.getString("userid")));
					// Downloaded measurements all get deviceId 1 whatever device produced them, so
					// uploads of these rows later read Device id 1.
					temp.setDeviceId(1);
					// cevalue is scaled to tenths and the int cast truncates, so "36.55" becomes
					// 365.5 and then 365.
					float tmp = Float.parseFloat(obj.getString("cevalue")) * 10F;
					temp.setTemp((int) tmp);
					temp.setResult(Integer.parseInt(obj.getString("celevel")));
					temp.setResultDesc(obj.getString("celevelname"));
					temp.setTime(obj.getString("inputtime"));
					temp.setRecordId(recordId);
					setTemp(context, temp);
				}
			} else if (tblName.equals("Glu")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Glu glu = new Glu();
					glu.setId(0);
					glu.setSync(0);
					glu.setUserId(Integer.parseInt(obj.getString("userid")));
					glu.setDeviceId(1);
					float tmp = Float.parseFloat(obj.getString("cevalue")) * 10F;
					glu.setGlu((int) tmp);
					String typeDesc = "";
					// cevalue2 is optional. A missing key falls back to "" here, and an empty
					// value then defaults to type 1 below.
					try {
						typeDesc = obj.getString("cevalue2");
					} catch (Exception ex) {
						typeDesc = "";
					}
					if (Utils.isEmpty(typeDesc)) {
						//类型：1餐前 2餐后 3空腹 其他睡前，如无则设为1
						typeDesc = "1";
					}
					// Type codes 1, 2 and 3 get their own labels, and any other number, including
					// 0, gets the fourth label. Text that is not a number makes parseInt throw,
					// which downloadData reports as a failed download.
					int type = Integer.parseInt(typeDesc);
					switch (type) {
					case 0X01:
						typeDesc = "餐前";
						break;
					case 0X02:
						typeDesc = "餐后";
						break;
					case 0X03:
						typeDesc = "空腹";
						break;
					default:
						typeDesc = "睡前";
						break;
					}
					glu.setType(type);
					glu.setTypeDesc(typeDesc);
					glu.setResult(Integer.parseInt(obj.getString("celevel")));
					glu.setResultDesc(obj.getString("celevelname"));
					glu.setTime(obj.getString("inputtime"));
					glu.setRecordId(recordId);
					setGlu(context, glu);
				}
			} else if (tblName.equals("Urine")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Urine urine = new Urine();
					urine.setId(0);
					urine.setSync(0);
					urine.setUserId(Integer.parseInt(obj.getString("userid")));
					urine.setDeviceId(1);
					urine.setLeu(Integer.parseInt(obj.getString("leu")));
					urine.setNit(Integer.parseInt(obj.getString("nit")));
					urine.setUbg(Integer.parseInt(obj.getString("ubg")));
					urine.setPro(Integer.parseInt(obj.getString("pro")));
					urine.setPh(Integer.parseInt(obj.getString("ph")));
					urine.setBld(Integer.parseInt(obj.getString("bld")));
					urine.setSg(Integer.parseInt(obj.getString("sg")));
					urine.setKet(Integer.parseInt(obj.getString("ket")));
					urine.setBil(Integer.parseInt(obj.getString("bil")));
					urine.setGlu(Integer.parseInt(obj.getString("glu")));
					urine.setVc(Integer.parseInt(obj.getString("vc")));
					urine.setTime(obj.getString("inputtime"));
					urine.setRecordId(recordId);
					setUrine(context, urine);
				}
			} else if (tblName.equals("SpO2")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					SpO2 spo2 = new SpO2();
					spo2.setId(0);
					spo2.setSync(0);
					spo2.setUserId(Integer.parseInt(obj.getString("userid")));
					spo2.setDeviceId(1);
					// Only the oxygen value and its level text come from the server; pr, pi and
					// mode are zeroed and their descriptions left empty.
					spo2.setSpo2(Integer.parseInt(obj.getString("cevalue")));
					spo2.setSpo2Desc(obj.getString("celevelname"));
					spo2.setPr(0);
					spo2.setPrDesc("");
					spo2.setPi(0);
					spo2.setMode(0);
					spo2.setModeDesc("");
					spo2.setTime(obj.getString("inputtime"));
					spo2.setRecordId(recordId);
					setSpO2(context, spo2);
				}
			} else if (tblName.equals("Ecg")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Ecg ecg = new Ecg();
					ecg.setId(0);
					ecg.setSync(0);
					ecg.setUserId(Integer.parseInt(obj.getString("userid")));
					ecg.setDeviceId(1);
					ecg.setHr(Integer.parseInt(obj.getString("cevalue")));
					ecg.setResult(Integer.parseInt(obj.getString("celevel")));
					ecg.setResultDesc(obj.getString("celevelname"));
					// The server gives a single time, so begin and end are both set to inputtime.
					ecg.setBeginTime(obj.getString("inputtime"));
					ecg.setEndTime(obj.getString("inputtime"));
					ecg.setRecordId(recordId);
					setEcg(context, ecg);
				}
			} else if (tblName.equals("Nib")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Nib nib = new Nib();
					nib.setId(0);
					nib.setSync(0);
					nib.setUserId(Integer.parseInt(obj.getString("userid")));
					nib.setDeviceId(1);
					nib.setHr(0);
					nib.setHrDesc(obj.getString("hrdesc"));
					// pulse comes from heartrate, and sys and dia from cevalue and cevalue2; hr
					// and map are set to 0.
					nib.setPulse(Integer.parseInt(obj.getString("heartrate")));					
					nib.setMap(0);
					nib.setSys(Integer.parseInt(obj.getString("cevalue")));
					nib.setDia(Integer.parseInt(obj.getString("cevalue2")));
					nib.setGrade(Integer.parseInt(obj.getString("celevel")));
					nib.setGradeDesc(obj.getString("celevelname"));
					nib.setBeginTime(obj.getString("inputtime"));
					nib.setEndTime(obj.getString("inputtime"));
					nib.setRecordId(recordId);
					setNib(context, nib);
				}
			} else if (tblName.equals("Activity")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					BandActivity ba = new BandActivity();
					ba.setId(0);
					ba.setSync(0);
					ba.setUserId(Integer.parseInt(obj.getString("userid")));
					ba.setDeviceId(1);
					ba.setGoal(Integer.parseInt(obj
							.getString("dailywalkinggoal")));
					ba.setSteps(Integer.parseInt(obj.getString("steps")));
					double cc = Double.parseDouble(obj.getString("calories"));
					// Calories are rounded to the nearest int, so "12.6" becomes 13. Distance is
					// scaled by 1000 and truncated, so "2.5" becomes 2500.
					int calories = (int) Math.round(cc);
					ba.setCalories(calories);
					double dd = Double.parseDouble(obj.getString("distance"));
					int distance = (int) (1000D * dd);
					ba.setDistance(distance);
					ba.setDuration(Integer.parseInt(obj.getString("exercisetime")));
					// Battery is not part of the download, so it is fixed at 100.
					ba.setBattery(100);
					int asleep = Integer.parseInt(obj
							.getString("sleepstatus"));
					int intensity = Integer.parseInt(obj
							.getString("exerciseintensitylevel"));
					int type;
					// Rebuilds the stored type from the two flags: asleep with intensity 1 gives
					// 22, asleep otherwise 21, awake with intensity 1 gives 12, awake otherwise
					// 11. Every result is above 10, so uploadBandActivity would accept these rows.
					if (asleep == 1) {
						type = intensity == 1 ? 22 : 21;
					} else {
						type = intensity == 1 ? 12 : 11;
					}
					ba.setType(type);
					ba.setDesc(obj.getString("meno"));
					ba.setBeginTime(obj.getString("inputtime"));
					ba.setEndTime(obj.getString("updatetime"));
					ba.setRecordId(recordId);
					setBandActivity(context, ba);
				}
			} else if (tblName.equals("Scale")) {
				// The user is loaded once for the whole list, because every item takes its height
				// from the User row. userId comes from the method argument, not from the JSON.
				User user = getUserById(context, userId);
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Scale scl = new Scale();
					scl.setId(0);
					scl.setSync(0);
					scl.setUserId(userId);
					scl.setDeviceId(1);
					int height = Utils.getUserHeight(user);
					scl.setHeight(height);
					double dd = obj.getDouble("cevalue");
					// Weight is scaled to tenths and truncated, so 65.5 becomes 655. The BMI and
					// its level are then derived from this weight and the user's height.
					int weight = (int) (10D * dd);
					scl.setWeight(weight);
					int bmi = Utils.calcUserBmi(weight, height);
					scl.setBmi(bmi);
					int result = Utils.getBmiLevel(bmi);
					scl.setResult(result);
					String resultDesc = Utils.getBmiLevelDesc(bmi);
					scl.setResultDesc(resultDesc);
					scl.setTime(obj.getString("inputtime"));
					scl.setRecordId(recordId);
					setScale(context, scl);
				}
			} else if (tblName.equals("Fetal")) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					// downloadSaveFetal reads recordid again from the same object and saves the
					// record with update-or-insert semantics.
					downloadSaveFetal(context, obj, userId);
				}
			}
			// LastID is written only when at least one item had a positive recordId; an empty list
			// leaves the stored mark unchanged.
			if (!Utils.isEmpty(tblName) && maxRecordId > 0) {
				setLastId(context, tblName, userId, maxRecordId);
			}
		}
		return cnt;
	}

	/**
	 * Fetches one fetal record by its server recordid (passed as id) under the getlast code and
	 * stores only the first list item. The listener gets the raw reply, not a count, and LastID is
	 * not touched.
	 */
	public static void downloadFetal(final Context context,
			final String tips, final int userId, final int id,
			final HttpUtilListener listener) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		User user = getUserById(context, userId);
		postParams.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
		postParams.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
		postParams.add(new BasicNameValuePair("clienttype",
				Const.HTTP_CLIENT_TYPE));
		postParams.add(new BasicNameValuePair("act", "getdata"));
		postParams.add(new BasicNameValuePair("code", "getlast"));
		String phone = user.getPhone();
		String token = MD5.encrypt(phone);
		postParams.add(new BasicNameValuePair("token", token));
		postParams.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		postParams.add(new BasicNameValuePair("recordid", String.valueOf(id)));

		HttpUtil.doPost(context, tips, "", postParams, new HttpUtilListener() {
			@Override
			public void onFinish(String content) {
				boolean success = false;
				JSONObject json = null;
				try {
					if (!Utils.isEmpty(content)) {
						json = new JSONObject(content);
						success = json.getBoolean("success");
					}
					// A successful reply with an empty list still calls listener.onFinish,
					// although nothing was stored.
					if (success && json != null) {
						//保存数据
						JSONArray items = json.getJSONArray("list");
						if (items != null && items.length() > 0) {
							JSONObject obj = items.getJSONObject(0);
							if (obj != null) {
								downloadSaveFetal(context, obj, userId);
							}
						}
						if (listener != null) {
							listener.onFinish(content);
						}
					} else {
						Log.d("DbHelper", "服务端数据：" + content);
						if (!Utils.isEmpty(tips)) {
							Utils.alert(context, "提示", tips + "失败");
						}
						if (listener != null) {
							listener.onError(new Exception(tips + "失败"));
						}
					}
				} catch (Exception ex) {
					Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
					if (!Utils.isEmpty(tips)) {
						Utils.alert(context, "提示", tips + "失败");
					}
					if (listener != null) {
						listener.onError(new Exception(tips + "失败"));
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
				boolean isConnErr = Utils.isConnectError(ex);
				if (!isConnErr && !Utils.isEmpty(tips)) {
					Utils.alert(context, "提示", tips + "失败");
				}
				if (listener != null) {
					listener.onError(new Exception(tips + "失败"));
				}
			}
		});
	}

	/**
	 * Every key read here must be present, because getString and getInt throw JSONException for a
	 * missing key, and the callers report that as a failure. The record goes through the
	 * two-argument setFetal, so an existing row with the same recordId is overwritten and sync is
	 * not stamped here.
	 */
	private static void downloadSaveFetal(Context context, JSONObject obj, int userId) throws Exception {
		if (obj != null) {
			int recordId = obj.getInt("recordid");
			String advice = obj.getString("yzremark");// 医嘱
			String adviceTimeStr = obj.getString("yzinputtime");//医嘱时间
			String beginTimeStr = obj.getString("inputtime");//录入时间
			String fhrStr = obj.getString("fhr");
			String tocoStr = obj.getString("toco");
			String fmStr = obj.getString("fm");
			String audio = obj.getString("wavefile");
			String doctor = obj.getString("docname");
			String hospital = obj.getString("hospital");
			String score = obj.getString("pingfen");
			// 有医嘱而无医生时，记录日志
			if (!Utils.isEmpty(advice) && Utils.isEmpty(doctor)) {
				Log.e("DbHelper", "有医嘱但没有医嘱医生：recordId=" + recordId + "，advice=" + advice);
			}

			// Utils.makeFetal builds the entity from the raw strings, including the score, the
			// advice and its time, and the audio file name used later by uploadFetal.
			Fetal fetal = Utils.makeFetal(userId, recordId, fhrStr, tocoStr, fmStr,
					beginTimeStr, doctor, hospital, score, advice,
					adviceTimeStr, audio);
			setFetal(context, fetal);
		}
	}

}
