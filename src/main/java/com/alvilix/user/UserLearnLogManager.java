package com.alvilix.user;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvilix.common.HttpRequestAsync;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 用户对于课程学习记录日志管理操作
 * @Description
 * 主要负责日志的上传
 * */
public class UserLearnLogManager {

	private Context context;
	private UserLearnLogDAO dao;
	private HttpRequestAsync requestAsync= new HttpRequestAsync();//网络访问
	private String responseText="";//访问返回结果
	private boolean _flag_network_status=false;//true:有连接对象,false:没有
	/**
	 * init must be called first, because dao and context are null until then.
	 */
	public void init(Context context){
		this.dao = new UserLearnLogDAO(context);
		this.context = context;
	}
	
	/**
	 * 上传学习记录
	 * @param status 查询方式 0 查询所有的学习记录,否则按状态查询
	 * */
	public synchronized void report_learnlog(int status){
		// Starts one upload thread per record, at most 20. synchronized only serializes the
		// launching: the requests run concurrently and this method returns before they finish.
		// A record answered 200 is marked complete, so it is reported once.
		List<UserLearnLogEntity> return_list= dao.query_learnlog(status);
		for (int i = 0; i < return_list.size(); i++) {
			String url=String.format("http://ml.learning.example/mobile/report.ashx?cmd=addstudy&stuid=%s&cid=%s&duration=%s",return_list.get(i).stuid,return_list.get(i).courseid,Integer.valueOf(return_list.get(i).duration));
			Report_learn report_learn = new Report_learn(url, return_list.get(i).sid);
			report_learn.start();
		}
	}
	
	
	public void now_status_network(){
		// Checks once, 300 ms later, on a Timer thread, and the flag keeps its last value before
		// and after that. The flag is true if any network reports CONNECTED.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				timer.cancel();//只检查一次,结束计时线程
				 //获取网络连接管理的对象 
				ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
				if(cManager!=null){
					NetworkInfo[] nInfo = cManager.getAllNetworkInfo();
					for (int i = 0; i < nInfo.length; i++) {
						if(nInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							_flag_network_status=true;
							return;
						}
					}
				}
				_flag_network_status=false;
			}
		}, 300);
	}
	
	public boolean get_flag_network_status(){
		return _flag_network_status;
	}
	/**
	 * Sends one GET. On a 200 response the record is marked complete and the body is kept in
	 * responseText, which whichever thread finishes last overwrites. Other statuses are ignored
	 * and errors are only logged.
	 */
	public class Report_learn extends Thread{
		
		private String url = "";//请求链接
		private long sid;//学习记录ID
		
		public Report_learn(String url, long sid){
			this.url=url;
			this.sid=sid;
		}
		
		@Override
		public void run() {
			try{
				HttpClient httClient= new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse requestResponse = httClient.execute(httpRequest);
				if(requestResponse.getStatusLine().getStatusCode()==200){
					HttpEntity entity= requestResponse.getEntity();
					if(entity==null)
						throw new Exception("HttpEntity.getEntity Error!");
					responseText= EntityUtils.toString(entity);
					dao.UpdateLearningLog_Status(sid, UserLearnLogDAO.STATUS_COMPLETE);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
