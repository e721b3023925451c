/*
 * Collects analytics events into one JSON payload and tracks the retry timing for sending it. The
 * first addEvent builds a root object of device, app and channel fields with an empty events
 * array. Later calls append to that array and refresh eventsize. Callers check checkReportEnable
 * before sending, call report after each attempt, and serialize with toString, which stamps the
 * current retry count and the seconds elapsed since the first attempt. errorTimes, reportTimes and
 * firstReportTime are shared by these three methods.
 */
package com.brilavan.kafka.util;

import android.os.Build;
import android.text.TextUtils;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.mdid.MdidManager;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventObject {
	private JSONObject object;
	//上报失败一次，增加一次，统计重试次数
	private int errorTimes = 0;
	//上报时间，每隔指数时间后才能再次重试
	private long reportTimes = 0;
	//第一次上报失败的时间
	private long firstReportTime = 0;
	
	/**
	 * Header values are read once, when the first event arrives, and are not refreshed by later
	 * events. retrytimes here takes errorTimes at build time, so it is 0 unless report ran before
	 * the first addEvent.
	 */
	private JSONObject initRoot() {
		JSONObject root = new JSONObject();
		try {
			long curTime = System.currentTimeMillis();
			root.put("idfa", "");
			root.put("oaid", Utils.get_oaid());
			root.put("uuid", Utils.get_uuid());
			root.put("android_id", Utils.get_androidid());
			// imei 在初始化之前是拿不到的
			if(CoreManager.getInstance().isInited()){
				root.put("lsn", Utils.get_c_lsn());
				root.put("imei", Utils.get_imei());
				String lsn_new = Utils.get_dnid();
				root.put("lsn_new",lsn_new);
				if(!TextUtils.isEmpty(lsn_new)){
                    root.put("lsn_model", MdidManager.getInstance().getOther());
                }
			}else{
				root.put("lsn", "");
				root.put("imei", "");
				root.put("lsn_new","");
				root.put("lsn_model", "");
			}
			if(!TextUtils.isEmpty(MmChnlManager.getValueForKey("sid"))){
				root.put("userTag", MmChnlManager.getValueForKey("sid"));
			}else{
				root.put("userTag", "");
			}
			// 一天之内认为是新玩家
			if((curTime - MMKVUtils.getLong("sdk_kafka_launch_time",0)) >= 1000*3600*24){
				root.put("isNewUser", "0");
			} else {
				root.put("isNewUser", "1");
			}

			root.put("appid", Utils.get_appid());
			root.put("channel", Utils.getChannel());
			root.put("sub_channel", Utils.getSubChannel());
			root.put("pid", Utils.get_prjid());
			root.put("ver", Utils.get_app_ver());
			root.put("os", "Android");
			root.put("os_version", Build.VERSION.RELEASE);
			root.put("brand", Build.BRAND);
			root.put("model", Build.MODEL);
			root.put("city", "");
			root.put("country", Locale.getDefault().getCountry());
			root.put("ip", "");
			root.put("wifissid", EventUtil.getInstance().getWifissid());
			root.put("carrier", EventUtil.getInstance().getCarrier());
			root.put("mac", EventUtil.getInstance().getMac());
			root.put("pn", Utils.get_package_name());
			root.put("buy_id", Utils.getNormalBuyID());
			root.put("buy_act",Utils.getNormalBuyAct());
			root.put("is_wifi", EventUtil.getInstance().getIswifi());
			root.put("timestamp", curTime);

			root.put("retrytimes", "" + errorTimes);
			root.put("events", new JSONArray());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}
	
	public void addEvent(Map<String, Object> event) {
		// The root is created lazily, so an instance that never got an event has size 0 and
		// serializes as an empty string.
		if (object == null) {
			object = initRoot();
		}
		try {
			// The Map becomes one JSONObject in the array, and eventsize is stored as a string
			// that matches the array length after each append.
			object.getJSONArray("events").put(new JSONObject(event));
			object.put("eventsize",""+object.getJSONArray("events").length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * return 0：暂停上报
	 * return 1：可以开始上报
	 * return -1：停止上报
	 */
	public int checkReportEnable() {
		//已经重试过多次，不再上报
		if (errorTimes > 4) {
			return -1;
		}
		// The wait doubles with each failure: errorTimes 1, 2, 3 and 4 give 1, 2, 4 and 8 minutes
		// since the last report, and 0 means no wait.
		int interval = 0;
		if(errorTimes > 0){
			interval = (int)Math.pow(2,errorTimes-1) * 60*1000;
		}
		long curTime = System.currentTimeMillis();
		//是否已经到达可以再次上报时间
		if (curTime - reportTimes < interval) {
			return 0;
		}
		return 1;
	}
	
	//上报或重试后调用，用来统计重试时间
	public void report() {
		reportTimes = System.currentTimeMillis();
		if(0 == firstReportTime)
			firstReportTime=reportTimes;
		// Every attempt is counted, the first one included. After one report checkReportEnable
		// waits one minute, and after five it returns -1.
		this.errorTimes++;
	}	
	
	public int size() {
		try {
			if(null != object)
				return object.getJSONArray("events").length();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public String toString() {
		if (object == null)
			return "";
		else {
			if (this.errorTimes > 0) {
				try {
					// These puts change the stored object, so the stamped retrytimes and subtimes
					// stay in it for any later serialization.
					object.put("retrytimes", "" + errorTimes);
					long rtc = (long) (System.currentTimeMillis() - this.firstReportTime);
					// Elapsed seconds since the first report, clamped to the range 0 to 960 (16
					// minutes).
					int stcal=((int) rtc / 1000);
					if(stcal>60*16){
						stcal=60*16;
					}
					if(stcal<0){
						stcal=0;
					}
					object.put("subtimes",""+stcal);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return object.toString();
		}
			
	}

}
