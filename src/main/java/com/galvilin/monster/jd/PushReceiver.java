/*
 * Keeps a local notification schedule in the "pushData" file as a JSON object keyed by
 * notification id; each entry holds type, time, content and lastPushDay. initPushDataFile rebuilds
 * the schedule from a delimited string, and reFreashPushData adds a one-off entry. onReceive
 * either shows the notification carried by the intent or calls pushNotify, which checks every
 * entry against the local clock. Type 2 is daily "HH:mm", type 3 is weekly "w:HH:mm" with Monday
 * as 1, and type 4 is a minute-aligned epoch time in milliseconds. Due entries are shown through
 * sendNotify1, and lastPushDay is saved back to the file.
 */
package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.senjia.run3go.R;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地通知触发时，调入此类。
 * 
 */
public class PushReceiver extends BroadcastReceiver{
	/**
	 * Every method reads this whole file through FileUtil, changes the JSON and writes all of it
	 * back.
	 */
	private static final String pushDataFileName = "pushData";
    private static AlarmManager alarm;

    
    
    
	/**
	 * 初始化时 pushData 的格式
	 * 
	 * @param pushData 
	 * id|type|time|content^id|type|time|content^
	 * 
	 */
	public static void initPushDataFile(String pushData){
		// Records are separated by "^" and fields by "|". For example,
		// "1|2|08:30|Hi^2|3|1:20:00|Bye" gives id 1 daily at 08:30 and id 2 weekly on Monday at
		// 20:00. String.split drops trailing empties, so "^" alone gives no records.
		String[] pushs = pushData.split("\\^");
		if(pushs.length < 1){
		}else{
			try{
				//先读尼玛的文件，看看之前有没有推送通知
				String pushDataJsonStr = FileUtil.readFile(pushDataFileName);
				
				// The new object starts empty, so ids not in pushData are dropped from the file,
				// including entries added by reFreashPushData.
				JSONObject newPushDataJson = new JSONObject();
				JSONObject oldPushDataJson;
				if(pushDataJsonStr == null || pushDataJsonStr.isEmpty()){
					oldPushDataJson = new JSONObject();
				}else{
					oldPushDataJson = new JSONObject(pushDataJsonStr);
				}
				
				for(int i=0;i< pushs.length ; i++){
					String tempJson = pushs[i];
					String[] tempPushs = tempJson.split("\\|");
					// A record with fewer than four fields, or with a non-numeric id or type,
					// throws into the outer catch. That catch skips the write and leaves the file
					// as it was; an empty pushData fails the same way.
					int id  = Integer.parseInt(tempPushs[0]);
					int type = Integer.parseInt(tempPushs[1]);
					String time = tempPushs[2];
					// Fields after the fourth are ignored, so the content stops at its first "|".
					String content = tempPushs[3];

					JSONObject pushDetail = new JSONObject();
					pushDetail.put("type", type);
					pushDetail.put("time", time);
					pushDetail.put("content", content);

					//默认时0，之前有推送的话，那么到本地获取数据
					try {
						// Keeps the stored lastPushDay, so re-sending the same schedule on a day a
						// notification was already shown does not show it again. An id never saved
						// before throws here and starts at 0.
						int lastPushDay = oldPushDataJson.getJSONObject(id + "").getInt("lastPushDay");
						pushDetail.put("lastPushDay", lastPushDay);
					} catch (JSONException e) {
						//之前从来没有保存过这个通知。那么异常 主要是oldPushDataJson.getJSONObject("id")这个异常
						e.printStackTrace();
						pushDetail.put("lastPushDay", 0);
					}
					
					// A repeated id overwrites the earlier record.
					newPushDataJson.put(id+"", pushDetail);
				}
				FileUtil.writeFile(pushDataFileName, newPushDataJson.toString());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Stores a one-off type 4 entry. The time is rounded down to the minute, e.g. 90061000 ms
     * becomes 90060000, so pushNotify can compare it with its own minute-rounded clock.
     */
    public static void reFreashPushData(int id,String content,long millis){
		try{
			long time = millis - millis % 60000;

			String pushDataJsonStr = FileUtil.readFile(pushDataFileName);
			JSONObject pushDataJson;
			if(pushDataJsonStr ==null || pushDataJsonStr.isEmpty()){
				pushDataJson = new JSONObject();
			}else{
				pushDataJson = new JSONObject(pushDataJsonStr);
			}

			JSONObject pushDetail = new JSONObject();
			pushDetail.put("type", 4);
			pushDetail.put("time", time);
			pushDetail.put("content", content);
			pushDetail.put("lastPushDay", 0);
			
			// Replaces any entry with the same id; the file is left unchanged if reading or
			// parsing throws.
			pushDataJson.put(id+"", pushDetail);
			FileUtil.writeFile(pushDataFileName, pushDataJson.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    //刷新通知
    private void refreshAlarms(Context ctx){
		try{
			String pushDataJsonStr = FileUtil.readFile(pushDataFileName);
			JSONObject pushDataJson;
			if(pushDataJsonStr ==null || pushDataJsonStr.isEmpty()){
				pushDataJson = new JSONObject();
			}else{
				pushDataJson = new JSONObject(pushDataJsonStr);
			}
			
	        Iterator<String> it =pushDataJson.keys();

        	NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        while(it.hasNext()){
	        	String id = it.next();
	        	JSONObject pushDetail = pushDataJson.getJSONObject(id);
	        	int type = pushDetail.getInt("type");
	        	String time = pushDetail.getString("time");
	        	String content  = pushDetail.getString("content");
	        	
	    		//这里的Calendar.DAY_OF_WEEK是安卓的星期上的定义，周日=1，周一=2，周六=7
	    		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); 	
	    		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	    		String strHour;
	    		if(hour <= 9){
	    			strHour ="0"+hour;
	    		}else{
	    			strHour = hour+"";
	    		}
	    		
	    		int minute = Calendar.getInstance().get(Calendar.MINUTE);
	    		String strMinute ;
	    		if(minute <= 9){
	    			strMinute = "0" + minute;
	    		}else{
	    			strMinute = minute +"";
	    		}
	    		boolean shouldNoti = false;
	    		if(type == 2){
	    			//时:分
	    	        String[] tarTime = time.split(":");
	    	        String tarHour =tarTime[0];
	    	        String tarMin = tarTime[1];
	    	        int tarHourInt = Integer.parseInt(tarHour);
	    	        int tarMinInt = Integer.parseInt(tarMin);
	    	        int curHourInt = Integer.parseInt(strHour);
	    	        int curMinInt = Integer.parseInt(strMinute);
	    	        if(tarHourInt == curHourInt && tarMinInt == curMinInt){
	    	        	shouldNoti = true;
	    	        	Calendar cal = Calendar.getInstance();
	    		        cal.set(Calendar.HOUR_OF_DAY, tarHourInt);
	    	        	cal.set(Calendar.MINUTE, tarMinInt);
	    			    long  millis  = cal.getTimeInMillis();//时间
	    	        }
	    		}else if(type == 3){
	    	        String[] tarTime = time.split(":");
	    	        int tarWeek =Integer.parseInt(tarTime[0]);

	    	    	 if(tarWeek == week){
	    	    		//周:时:分
		    	        String tarHour = tarTime[1];
		    	        String tarMin = tarTime[2];
		    	        int tarHourInt = Integer.parseInt(tarHour);
		    	        int tarMinInt = Integer.parseInt(tarMin);
		    	        int curHourInt = Integer.parseInt(strHour);
		    	        int curMinInt = Integer.parseInt(strMinute);
		    	        if(tarHourInt == curHourInt && tarMinInt == curMinInt){
		    	        	shouldNoti = true;
		    	        	Calendar cal = Calendar.getInstance();
		    		        cal.set(Calendar.HOUR_OF_DAY, tarHourInt);
		    	        	cal.set(Calendar.MINUTE, tarMinInt);
		    			    long  millis  = cal.getTimeInMillis();//时间
		    	        }
	    	    	 }
	    		}else if(type == 4){
	    			//定时事件，按分钟对齐的毫秒时间
	    			long tarTime = Long.parseLong(time);
	    	        long curtime  = System.currentTimeMillis();
	    	        curtime = curtime - curtime % 60000;
	    	        if(tarTime == curtime){
	    	        	//正好
	    	        	shouldNoti = true;
	    	        }
	    		}
	    		
	    		if(shouldNoti){
	    			sendNotify1(Integer.parseInt(id), content,ctx);
	    		}
	        }

	    }catch(Exception e){
	    	e.printStackTrace();
	    }
    }
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing type extra reads as 0, so such broadcasts run the full schedule scan.
		int type = intent.getIntExtra("type", 0);
		if(type == 2){
			sendNotify1(intent.getIntExtra("id", 0),intent.getStringExtra("content"),context);
		}else{
			pushNotify(context);
		}
	}

	/**
	 * Compares each stored entry with the local clock and shows the ones that are due. Type 2 and
	 * 3 entries record the day of year they were shown, so each one shows at most once per day.
	 */
	public static void pushNotify(Context ctx){
		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); 	//这里的Calendar.DAY_OF_WEEK是安卓的星期上的定义，周日=1，周一=2，周六=7
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String strHour;
		// Zero-padding makes 8:05 read "08:05", matching the "HH:mm" form that stored times are
		// compared with as strings.
		if(hour <= 9){
			strHour ="0"+hour;
		}else{
			strHour = hour+"";
		}
		
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		String strMinute ;
		if(minute <= 9){
			strMinute = "0" + minute;
		}else{
			strMinute = minute +"";
		}
		
		try{
			//先读尼玛的文件，看看之前有没有推送通知
			String pushDataJsonStr = FileUtil.readFile(pushDataFileName);
			JSONObject pushDataJson;
			if(pushDataJsonStr == null || pushDataJsonStr.isEmpty()){
				pushDataJson = new JSONObject();
			}else{
				pushDataJson = new JSONObject(pushDataJsonStr);
			}
			
			
			Iterator<String> it =pushDataJson.keys();
			while(it.hasNext()){
				String id = it.next();
				JSONObject pushDetail = pushDataJson.getJSONObject(id);
	        	int type = pushDetail.getInt("type");
	        	String time = pushDetail.getString("time");
	        	String content  = pushDetail.getString("content");
	        	int lastPushDay = pushDetail.getInt("lastPushDay");
	        	
				switch(type){
				case 2://每天定时，按天判断是否弹出
					String t = strHour + ":" + strMinute;
					// Exact minute match; the day-of-year check stops a second show when the scan
					// runs twice in that minute.
					if(time.equals(t)){
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
							sendNotify1(Integer.parseInt(id), content, ctx);
							
							//打开了这个就保存。
							lastPushDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			        		pushDetail.put("lastPushDay", lastPushDay);
			        		pushDataJson.put(id, pushDetail);
						}
						
					}else{
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){//上次通知不是今天
		    	        	String[] tarTime = time.split(":");
		    	        	String tarHour =tarTime[0];
		    	        	String tarMin = tarTime[1];
		    	        	int tarHourInt = Integer.parseInt(tarHour);
		    	        	int tarMinInt = Integer.parseInt(tarMin);
		    	        	int curHourInt = Integer.parseInt(strHour);
		    	        	int curMinInt = Integer.parseInt(strMinute);
		    	        	// Catch-up when the exact minute was missed: same hour, and the target
		    	        	// minute has passed. For "08:30", a scan at 08:45 shows the
		    	        	// notification, but one at 09:10 does not.
		    	        	if(tarHourInt == curHourInt && tarMinInt <= curMinInt){
		    	        		sendNotify1(Integer.parseInt(id), content, ctx);
		    	        		
		    	        		//打开了这个就保存。
		    	        		lastPushDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		    	        		pushDetail.put("lastPushDay", lastPushDay);
		    	        		pushDataJson.put(id, pushDetail);
		    	        	}
						}
					}
					//每天通知，小于等于就弹
					break;
				case 3://每周定时
					int tempWeek = 0;
					// Maps Calendar's Sunday=1 numbering to the stored Monday=1 to Sunday=7 form,
					// e.g. Calendar.SUNDAY becomes 7.
					switch(week){
					case Calendar.SUNDAY:
						tempWeek = 7;
						break;
					case Calendar.MONDAY:
						tempWeek = 1;
						break;
					case Calendar.TUESDAY:
						tempWeek = 2;
						break;
					case Calendar.WEDNESDAY:
						tempWeek = 3;
						break;
					case Calendar.THURSDAY:
						tempWeek = 4;
						break;
					case Calendar.FRIDAY:
						tempWeek = 5;
						break;
					case Calendar.SATURDAY:
						tempWeek = 6;
						break;
					}
					//和当前时刻进行比较
					String t1 = tempWeek + ":" + strHour + ":" + strMinute;
					//完全相等
					if(time.equals(t1)){
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
							sendNotify1(Integer.parseInt(id), content, ctx);
							
							//打开了这个就保存。
							lastPushDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			        		pushDetail.put("lastPushDay", lastPushDay);
			        		pushDataJson.put(id, pushDetail);
						}
					}else{
						//不完全相等的话，同一天同一小时内过了目标分钟也弹出
			        	String[] tarTime = time.split(":");
			        	int tarWeek =Integer.parseInt(tarTime[0]);
			        	
			        	 if(tarWeek == tempWeek && (lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))){//上次通知不是今天
				        	String tarHour = tarTime[1];
				        	String tarMin = tarTime[2];
				        	int tarHourInt = Integer.parseInt(tarHour);
				        	int tarMinInt = Integer.parseInt(tarMin);
				        	int curHourInt = Integer.parseInt(strHour);
				        	int curMinInt = Integer.parseInt(strMinute);
				        	// For "3:20:15", a Wednesday scan at 20:40 shows the notification, but
				        	// one at 21:00 does not.
				        	if(tarHourInt == curHourInt && tarMinInt <= curMinInt){
				        		sendNotify1(Integer.parseInt(id), content, ctx);
				        		
				        		//打开了这个就保存。
				        		lastPushDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				        		pushDetail.put("lastPushDay", lastPushDay);
				        		pushDataJson.put(id, pushDetail);
				        	}
			        	}
					}
					break;
				case 4://定时事件，按分钟对齐的毫秒时间
					long curtime = System.currentTimeMillis();
					// Fires only when a scan lands in the stored minute. There is no lastPushDay
					// check, so another scan in that minute posts again with the same id and
					// replaces the shown notification.
					if(Long.parseLong(time) == curtime - curtime % 60000){
						sendNotify1(Integer.parseInt(id), content, ctx);
					}
					break;
				}
			}
			//存进通知的最后通知时间
			FileUtil.writeFile(pushDataFileName, pushDataJson.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * Uses the push id as both the notification id and the PendingIntent request code, so a new
     * notification with the same id replaces the old one and its tap intent.
     */
    public static void sendNotify1(int id,String body,Context ctx){
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        Notification noti = new Notification(R.drawable.ic_launcher, body, System.currentTimeMillis());
        noti.defaults=Notification.DEFAULT_SOUND;
        String title=ctx.getString(R.string.app_name);

        // Auto-cancel removes the notification once it is tapped.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        //从通知栏点击进入游戏
        Intent intent = new Intent(ctx, Monster.class);
        // NEW_TASK is needed because ctx can be a receiver's context rather than an activity;
        // CLEAR_TOP clears any activities above an existing Monster.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent=PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        noti.setLatestEventInfo(ctx, title, body, contentIntent);
        nm.notify(id, noti);
    }
}
