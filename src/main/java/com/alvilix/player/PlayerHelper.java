/*
 * Looks up a courseware resource on the resource server and opens the screen that plays it. The
 * instance Open first checks that the shared request object is idle. It builds the learning-log
 * payload only when both the class id and the lesson id are given, then sends a GET whose listener
 * parses the "item" object. Only when that item's status is 4 does the listener build a
 * PlayerEntity and pass it to the static Open. The static Open picks the target activity from
 * entity.type: 1 or 2 opens the course detail screen, 4 or 5 the web player, 3 the PDF player, and
 * any other type returns false.
 */
package com.alvilix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;
import com.solbemex.ycpx.YcpxCourseDetailActivity;
import com.solbemex.ycpx.YcpxCourseEntity;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestResult;

import java.util.HashMap;

import org.json.JSONObject;

public class PlayerHelper {

	/**
	 * One request object serves each helper, and Open refuses to start while it is still busy, so
	 * a second lookup through the same helper is rejected rather than queued.
	 */
	public ServiceRequestAsync request = new ServiceRequestAsync(0);
	
	/**
	 * 查询课件点播信息并启动对应的播放界面
	 * @param context	当前Activity对象引用
	 * @param classid	课程所属的班级ID，如果没有则传null
	 * @param lessonid	必须的课程ID，如果没有则传null
	 * @param coursetype 没有则传null
	 * @return 网络繁忙时返回false，否则返回true
	 */
	public boolean Open(final Context context, final String classid, final String lessonid, 
			String cid, String catalogId, String fid, String title, String author, String coursetype, String keywords, String remark, final String extra) {
		
		//判断是否有网络调用正在发生
        if(request.isRequesting() == true){
        	Toast.makeText(context, "网络繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
        	return false;
        }
		      
        BaseApplication app = BaseApplication.getInstance();
        LoginEntity login = app.getLoginEntity();
        
        final HashMap<String, String> external;
        // The log payload is built only when both ids are non-empty; otherwise external stays
        // null, and PlayerPDFActivity then creates no learning log.
        if( classid != null && !classid.isEmpty() &&
        		lessonid != null && !lessonid.isEmpty() ) {
        	
        	// Punctuation is stripped only in this branch, so without both ids the raw title
        	// reaches the PlayerEntity; for example "第1课：概述" becomes "第1课概述".
        	if( title != null ){
        	//去除标题中的标点符号
        	title = title.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]+","");
        	}
        	
        	external = PlayerLearningLog.getExternalXml(login.stuid, login.uname, 
        			"", classid, lessonid, cid, fid, title, author, coursetype, keywords, 
        			app.getDeviceId_2(), 4, BaseConstant.getAppNetwork());
        } else {
        	external = null;
        }
        
        // The copy is final because title is reassigned above, and the anonymous listener can only
        // capture effectively final values.
        final String name = title;
        request.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int token, int nResult, ServiceRequestResult result, String data) {
				// A non-zero result code returns here without parsing or a toast from this
				// listener.
				if( result.code != 0 ) return;
				
				try {
					//获取课件数据信息
					JSONObject jso = new JSONObject(data).getJSONObject("item");
					// A missing or non-object "item" makes getJSONObject throw, so that case lands
					// in the catch below with the same message.
					if( jso == null ){
						Toast.makeText(context, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
						return;
					}
					int status = jso.getInt("status");
					// Only status 4 counts as ready; any other value means transcoding has not
					// finished, and nothing is opened.
					if( status != 4 ){
						Toast.makeText(context, "课件尚未转码完成，请稍后再点播！", Toast.LENGTH_SHORT).show();
						return;
					}
					String transUrl = jso.getString("url");
					int type = jso.getInt("type");
					String extName = jso.optString("extname", "mp4");
					String profile = jso.optString("profile", "SD");
					String formats = jso.optString("formats", "");
					PlayerEntity entity = new PlayerEntity(status, cid, type, name, 0, external, "", transUrl, extName, profile, formats, classid, extra);
					PlayerHelper.Open(context, classid, lessonid, entity);
				} catch (Exception e) {
					Toast.makeText(context, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
				}				
			}
		}, true, true);
        
        String cmd = String.format("resource/query?cid=%s&fid=%s&token=%s", cid, fid, "");
		String url = BaseConstant.URL_RESOURCE_SERVER + cmd;	
		// True means only that the request was sent; the player opens later from the listener, or
		// not at all.
		request.openGet(url, 0);		
		return true;	
	}
	
	/**
	 * Returns false only for an unknown type; a type 1 or 2 entity without ids shows a toast yet
	 * still returns true.
	 */
	public static boolean Open(Context context, String classid, String lessonid, PlayerEntity entity){
		//不同类型分发到不同的播放窗口
		switch( entity.type ) {
		//课程详情播放
		case 1:
		case 2:
			// The course entity is filled before the id check, and a null name falls back to a
			// fixed placeholder label.
			YcpxCourseEntity course = new YcpxCourseEntity();
			course.classid = classid;
			course.lessonid = lessonid;
			course.lessonname = entity.name;
			if( course.lessonname == null ) {
				course.lessonname = "课程名称";
			}				
			if( classid == null || lessonid == null ) {
				Toast.makeText(context, "显示课程详细信息参数错误！", Toast.LENGTH_SHORT).show();
				return true;
			}
			//跳转到课程详情点播界面
			Intent intent = new Intent(context, YcpxCourseDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("course_entity", course);
			bundle.putSerializable("play_entity", entity);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
			
		//网页播放
		case 5:
		case 4:
			intent = new Intent(context, PlayerWebActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("param", entity);
			bundle.putBoolean("local", false);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
			
		//PDF文档以下载方式播放
		case 3:
			intent = new Intent(context, PlayerPDFActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("param", entity);
			bundle.putBoolean("local", false);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
			
		default:
			return false;		
		}
		
		return true;
	}
	
}
