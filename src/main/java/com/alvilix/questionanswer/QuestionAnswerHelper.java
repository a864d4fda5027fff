/*
 * Loads, caches and pages a list of question entries for one room, under three order types (new,
 * hot, all), each with its own cache file. refresh() and more() each build a URL from format_url
 * and start a ThreadTask that fetches JSON over HTTP. The result comes back through
 * receive_notify, which replaces or extends the shared list and tells the Handler with a Message
 * whose arg1 is a HANDLER_NOTIFY_* code. Only one request runs at a time: threadTask is the
 * in-flight marker, and the public methods lock on the helper, so the list is changed and read
 * under one lock. A full refresh is saved to the tab's file, and queary_tab_local reads it back
 * when the tab changes.
 */
package com.alvilix.questionanswer;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.alvilix.global.ComConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionAnswerHelper {
	
	public static final  int 		NOTIFY_UPDATE_SYNC						= 0;
	public static final  int 		NOTIFY_UPDATE_MORE						= 1;
	
	/**
	 * Chooses the JSON shape parse_string expects: an object with an "items" array for HTTP, or a
	 * bare array for the cache file.
	 */
	public static final int 	REQUEST_HTTP							= 0;
	public static final int 	REQUEST_CACHE							= 1;

	public static final int 		REQUEST_ORDER_TYPE_NEW					= 0;
	public static final int 		REQUEST_ORDER_TYPE_HOT					= 1;
	public static final int 		REQUEST_ORDER_TYPE_ALL					= 3;

	
	public static final int 		REQUEST_CMD_SYNC						= 0;
	public static final int 		REQUEST_CMD_MORE						= 1;
	
	/**
	 * Values sent in Message.arg1 by send_message, together with the error codes below.
	 */
	public static final int 	HANDLER_NOTIFY_SYNC							= 1;
	public static final int 	HANDLER_NOTIFY_MORE							= 2;
	public static final int 	HANDLER_NOTIFY_CACHE						= 3;


	public static final int 		HANDLER_NOTIFY_ERROR					= 0;
	public static final int 	HANDLER_NOTIFY_EXCEPTION						= 4;
	public static final int 	HANDLER_NOTIFY_NODATA							= 5;
	public static final int 	HANDLER_NOTIFY_NEWWORK_ERROR					= 6;
	
	public static final int 		max_count								= 60;
	public static final String 					filename_new			= "question_new.info";
	public static final String 					filename_hot			= "question_hot.info";
	public static final String 					filename_all			= "question_all.info";
		
	
	/**
	 * Copied into Message.what on every message, so the receiving Handler can tell this helper's
	 * messages apart.
	 */
	private int	what 												= 0;
	private int roomid												= 0;
	private int	order_type											= 0;
	/**
	 * A format string with four arguments: the qid cursor, 0, roomid and the sort column from
	 * get_order_type().
	 */
	private String format_url										= null;

	/**
	 * Directory that holds the three per-tab cache files.
	 */
	private String path									    		= null;
	
	private List<QuestionAnswerEntity> question_anwser_list			= null;	
	private Handler handler 										= null;
	/**
	 * Non-null only while a request is running; receive_notify also uses it to accept only the
	 * current thread's result.
	 */
	private ThreadTask threadTask 									= null;
	private QuestionAnswerHeader qaheader							= new QuestionAnswerHeader();
	
	private boolean initialized 									= false;
	
	
	
	public QuestionAnswerHelper(){}

	/**
	 * A second call is ignored until free() runs. Parsing the empty string makes parse_string
	 * return null, so the list starts empty and the hot tab is selected.
	 */
	public synchronized void init(Handler handler,int what,String format_url,String path,int roomid){
		if(!this.initialized){
			this.handler = handler;
			this.what = what;
			this.order_type  = REQUEST_ORDER_TYPE_HOT;
			this.format_url = format_url;
			this.path = path;
			this.roomid = roomid;
			question_anwser_list = new ArrayList<QuestionAnswerEntity>();
		
			String datastr =  "";
		
			List<QuestionAnswerEntity> return_list = null;
			return_list = parse_string(datastr,REQUEST_CACHE);
			if(return_list != null){
				for(int i=0;i<return_list.size();i++){
					question_anwser_list.add(return_list.get(i));
				}
			}
			
			initialized = true;
		}
	}
	
	/**
	 * The type argument is not read. Clearing threadTask and initialized makes receive_notify drop
	 * any result still on its way.
	 */
	public synchronized void free(int type){
		if(this.initialized){
			if(this.threadTask != null)
				threadTask = null;
			this.order_type = REQUEST_ORDER_TYPE_NEW;
			if(question_anwser_list != null)
				question_anwser_list.clear();
			handler = null;
			what = 0;
			this.path = null;
			question_anwser_list = null;
			initialized = false;
		}
	}
	
	/**
	 * Switches tab and shows that tab's cache file. If the file cannot be read or parsed, it loads
	 * from the network instead. A request still running for the old tab is dropped.
	 */
	public synchronized void queary_tab_local(int order_type){
		this.order_type = order_type;
		this.threadTask = null;
		// order_type must be set before this, because query_local picks the file by it. Expects
		// init() to have run, since it uses question_anwser_list.
		String datastr =  query_local();
		List<QuestionAnswerEntity> return_list = null;
		return_list = parse_string(datastr,REQUEST_CACHE);
		if(return_list != null){
			question_anwser_list.clear();
			for(int i=0;i<return_list.size();i++){
				question_anwser_list.add(return_list.get(i));
			}
			send_message(HANDLER_NOTIFY_CACHE,0);
		}else{
			refresh();
		}
	}
	
	/**
	 * Hot sorts by "accesscount"; new, all and any other value use "qid".
	 */
	public String get_order_type(){
		String order_typestr ="qid";
		if(this.order_type == REQUEST_ORDER_TYPE_ALL)
			order_typestr = "qid";
		else if(this.order_type == REQUEST_ORDER_TYPE_HOT)
			order_typestr = "accesscount";
		else if(this.order_type == REQUEST_ORDER_TYPE_NEW)
			order_typestr = "qid";
		return order_typestr;
	}
	
	public synchronized void refresh(){
		// Does nothing while a request is running. If String.format throws, the exception is
		// printed and threadTask stays null.
		if(this.initialized)
		if(threadTask == null){
			 try {
			Object[] param={0,0,this.roomid,get_order_type()};				
			String url = String.format(this.format_url,param);
				
			this.threadTask = new ThreadTask(url,REQUEST_CMD_SYNC,this.order_type);
				this.threadTask.start();
			  } catch (Exception e) {
					e.printStackTrace();
			   }
			
		}
	}
	
	public synchronized void more(){
		if(this.initialized)
		if(threadTask == null){
			// With nothing loaded there is no cursor to page from, so it falls back to a full
			// refresh.
			if(this.question_anwser_list.size() <= 0)
				this.refresh();
			else{
				   try {
						Object[] param={getqid(),0,this.roomid,get_order_type()};				
						String url  = String.format(this.format_url,param);
						
						this.threadTask = new ThreadTask(url,REQUEST_CMD_MORE,this.order_type);
						this.threadTask.start();
				   } catch (Exception e) {
						e.printStackTrace();
				   }
			}
		}
	}
	
	/**
	 * Cursor for the next page. For new and all it is the qid of the last item. For hot it is the
	 * smallest qid in the list, for example qids 5, 9, 3 give 3. Needs a non-empty list, which
	 * more() checks.
	 */
	public int getqid(){
		int qid = this.question_anwser_list.get(this.question_anwser_list.size()-1).getQid();
		if(this.order_type == REQUEST_ORDER_TYPE_HOT){
			int maxid = this.question_anwser_list.get(0).getQid();
			for(int i=0;i<this.question_anwser_list.size();i++){
				if(maxid >= this.question_anwser_list.get(i).getQid())
					maxid = this.question_anwser_list.get(i).getQid();
			}
			qid = maxid;
		}
		return qid;
	}
	
	/**
	 * Returns a copy from index start to the end. It is empty before init or when start is at or
	 * past the size; for example, size 10 and start 10 give an empty list.
	 */
	public synchronized List<QuestionAnswerEntity> getList(int start){
		List<QuestionAnswerEntity> return_list = new ArrayList<QuestionAnswerEntity>();
		if(this.initialized)
		if(start < this.question_anwser_list.size())
			for(int i=start;i<this.question_anwser_list.size();i++)
				return_list.add(this.question_anwser_list.get(i));
		return return_list;
	}
	
	public synchronized boolean getRequesting(){
		return (this.threadTask != null);
	}
	
	/**
	 * The file holds a 512-byte header and then UTF-8 JSON. available() is taken as the whole
	 * length, so a file shorter than 512 bytes returns null, and the caller then refreshes from
	 * the network.
	 */
	private String query_local(){
		String str =null;
	    FileInputStream in = null;
		try{
			 File file = get_query_file();
			 in = new FileInputStream(file);
			 int len = in.available();
			 if(len < 512)
				 return null;
			 byte[] bytes_header = new byte[512];
			 in.read(bytes_header);
			 // Only the stream header is checked; qaheader's fields, including time, are not
			 // restored from the file.
			 this.qaheader.load(bytes_header);
			 
			 byte[] buffer = new byte[len-512];
			 in.read(buffer);
			 str = EncodingUtils.getString( buffer, "utf-8" );
			 in.close();
		}catch(Exception e){
			 e.printStackTrace();
			 str = null;
		}    
		return str;
	}

	/**
	 * Called only after a sync, so the cache holds the first page of the current tab. The header
	 * bytes are written first so query_local can skip exactly 512 bytes.
	 */
	private void save_local(int cmd){
		   try {	
			 FileOutputStream out = null;
			 File file = get_query_file();
			 out= new FileOutputStream(file);
             byte[] byte_header = new byte[512];
             this.qaheader.save(byte_header);
             out.write(byte_header);
             
			 Gson gson = new Gson();
			 // Builds a JSON array by joining each entity's Gson output with commas; an empty list
			 // gives "[]".
			 String jsonstr = "[";
			 for(int i=0;i<question_anwser_list.size();i++){
				jsonstr += gson.toJson(question_anwser_list.get(i));
				if(i+1 != question_anwser_list.size())
					jsonstr += ",";
			 }
			 jsonstr = jsonstr + "]";
			 out.write(jsonstr.getBytes());
			 out.close();
			}   
			catch(Exception e)   
			{
			   e.printStackTrace();
			}    
		}
	
	/**
	 * Returns null for an order type that matches none of the three constants.
	 */
	public File   get_query_file(){
		File file = null;
		if(this.order_type == REQUEST_ORDER_TYPE_ALL)
			file = new File(path, filename_all);
		else if(this.order_type == REQUEST_ORDER_TYPE_HOT)
			file = new File(path, filename_hot);
		else if(this.order_type == REQUEST_ORDER_TYPE_NEW)
			file = new File(path, filename_new);
		return file;
	}
	
	
	
    public List<QuestionAnswerEntity> parse_string(String datastr,int request_type){
		List<QuestionAnswerEntity> parse_list = null;
		// Null or empty input returns null. Callers take null as "nothing usable": the cache path
		// then falls back to refresh().
		if(datastr == null || datastr=="") return parse_list;
		parse_list = new ArrayList<QuestionAnswerEntity>();
		try{
				   JSONArray jsonArray = null;
				   if(request_type == REQUEST_HTTP){
					   JSONObject arrays = new JSONObject(datastr);
					   jsonArray = arrays.getJSONArray("items");
				   }else if(request_type == REQUEST_CACHE){
					   jsonArray = new JSONArray(datastr);
				   }
				   // A missing key or a non-numeric qid, patcount, accesscount or isclosed throws,
				   // and the catch turns the whole result into null rather than a partial list.
				   for (int i = 0 ; i < jsonArray.length(); i++) {
					    JSONObject  jobject  = jsonArray.getJSONObject(i);
					    QuestionAnswerEntity qamodel = new QuestionAnswerEntity();
					    qamodel.setQid(Integer.parseInt(jobject.getString("qid")));
					    qamodel.setQtitle(ComConvert.TextDecodeContext(jobject.getString("qtitle")));
					    qamodel.setQinfo(ComConvert.TextDecodeContext(jobject.getString("qinfo")));
					    qamodel.setOuid(jobject.getString("ouid"));
					    qamodel.setUname(jobject.getString("uname"));
					    qamodel.setCtime(jobject.getString("ctime"));
					    qamodel.setEtime(jobject.getString("etime"));
					    qamodel.setThankcount(jobject.getString("thankcount"));
					    qamodel.setAcount(jobject.getString("acount"));
					    qamodel.setPatcount(Integer.parseInt(jobject.getString("patcount")));
					    qamodel.setAccesscount(Integer.parseInt(jobject.getString("accesscount")));
					    qamodel.setIsclosed(Integer.parseInt(jobject.getString("isclosed")));
					    qamodel.setRimghead(jobject.getString("rimghead"));
					    parse_list.add(qamodel);
				   }
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		parse_list = null;
		    	}
		return parse_list;
	}
	
    public String getrefresh_time(){
    	if(!this.initialized) return "";
    	// time is set only when a network page is parsed in receive_notify, so it shows the last
    	// successful fetch by this helper.
    	return this.qaheader.time;
    }
   
    private void send_message(int notify,int fromindex){
		// After free() the handler is null and messages are silently skipped.
		if(this.handler != null){
			Message msg = new Message();
			msg.what = this.what;
			msg.arg1 = notify;
			msg.arg2 = fromindex;
			this.handler.sendMessage(msg);
		}
    }
	
    /**
     * Runs on the request thread. threadTask is cleared first so refresh() and more() may start a
     * new request. A result that arrives after free(), or from a request that is no longer
     * threadTask (another tab's, or one before free() and init()), is dropped.
     */
    private synchronized void receive_notify(int notify,int cmd,String datastr){
    	if(!initialized || this.threadTask != Thread.currentThread()) return;
    	this.threadTask = null;
    	// Sent only after ThreadTask has used up its retries.
    	if(notify ==  ThreadTask.REQUEST_STATUS_NETWORK_ERROR)
 			this.send_message(HANDLER_NOTIFY_NEWWORK_ERROR, 0);
    	else if(notify == ThreadTask.REQUEST_STATUS_SUCCESS){
    		// The server's errorcode is matched against the ThreadTask status values: -1 error, 2
    		// exception, 1 no data. Any other value, including 4 when errorcode can't be read,
    		// goes on to parse items.
    		int josin_returncode = josin_returncode(datastr);
    		if(josin_returncode == ThreadTask.REQUEST_STATUS_ERROR)
			   this.send_message(HANDLER_NOTIFY_ERROR, 0);
    		else if(josin_returncode == ThreadTask.REQUEST_STATUS_EXCEPTION){
 			   this.send_message(HANDLER_NOTIFY_EXCEPTION, 0);
 		    }else if(josin_returncode == ThreadTask.REQUEST_STATUS_NODATA){
 		       this.send_message(HANDLER_NOTIFY_NODATA, 0);
 		    }else{
    		  List<QuestionAnswerEntity> return_list = parse_string(datastr,REQUEST_HTTP);
			  // If the items fail to parse, the list is unchanged and no message is sent.
			  if(return_list != null){
					Date  nowdateDate = new Date();
					SimpleDateFormat  sdateformat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");                    
                    this.qaheader.time 	= sdateformat.format(nowdateDate);	
					// Sync replaces the list and rewrites the cache. More appends and leaves the
					// cache alone.
					if(cmd == REQUEST_CMD_SYNC){
						this.question_anwser_list.clear();
						for(int i=0;i<return_list.size();i++){
							this.question_anwser_list.add(return_list.get(i));
						}
						this.save_local(cmd);
						this.send_message(HANDLER_NOTIFY_SYNC, 0);
					}else if(cmd == REQUEST_CMD_MORE){
						// arg2 carries the number of newly appended items, not their starting
						// index.
						int pos = return_list.size();
						for(int i=0;i<return_list.size();i++){
							this.question_anwser_list.add(return_list.get(i));
						}
						this.send_message(HANDLER_NOTIFY_MORE, pos);
					}
				}
 		    }
    	}
    }
	
    /**
     * errorcode must be a JSON string; a missing key, a number (the cast fails) or text that isn't
     * an integer all give 4.
     */
    public int josin_returncode(String datastr){
    	int code = -1;
		try{
					JSONObject  jobject  = new JSONObject(datastr);
					String errorcodestr  = (String) jobject.get("errorcode");
					code = Integer.parseInt(errorcodestr);
			} catch (Exception e) {
				e.printStackTrace();
				code = 4;
			}
		return code;
	}
    
    /**
     * Each request runs on its own thread and reports exactly once through receive_notify, with
     * either the body or a network error.
     */
    private final class ThreadTask extends Thread {
    	
    	/**
    	 * These codes describe both the thread's outcome and the server's "errorcode" values that
    	 * josin_returncode returns.
    	 */
    	public static final int REQUEST_STATUS_ERROR						= -1;
    	public static final int REQUEST_STATUS_SUCCESS						= 0;
    	public static final int REQUEST_STATUS_NODATA						= 1;
    	public static final int REQUEST_STATUS_EXCEPTION					= 2;
    	public static final int REQUEST_STATUS_NETWORK_ERROR				= 3;
		private String requesturl										= "";
		private int requestcmd											= 0;
		private int order_type										    = REQUEST_ORDER_TYPE_HOT;
		
		public ThreadTask(String url,int cmd,int order_type) {
			this.requesturl = url;
			this.requestcmd = cmd;
			this.order_type = order_type;
		}

		@Override
		public void run() {
			// Any failure, including a status other than 200 or a missing entity, counts as one
			// error. The loop retries at once, with no delay, up to four attempts, and then
			// reports a network error.
			int errorcount = 0;
			HttpClient httpclient = new DefaultHttpClient();
			while(true){
			try{
					HttpGet httpget = new HttpGet(requesturl);
					HttpResponse response = httpclient.execute(httpget);
					if(response.getStatusLine().getStatusCode() != 200){
						throw new Exception("Unknown Error!");
					}
					HttpEntity entity = response.getEntity();
					if(entity == null)
						throw new Exception("HttpEntity.getEntity Error!");
					String datastr = EntityUtils.toString(entity);
					QuestionAnswerHelper.this.receive_notify(REQUEST_STATUS_SUCCESS,requestcmd,datastr);
					return;
			  } catch (Exception e) {
				    e.printStackTrace();
				    errorcount++;
				    if(errorcount > 3){
				    	QuestionAnswerHelper.this.receive_notify(REQUEST_STATUS_NETWORK_ERROR,requestcmd,"");
				    	return;
				    }
			  }
			}
		}
	}
    
    /**
     * The 512-byte header block at the start of each cache file: a marker, a version and the last
     * refresh time.
     */
    public class QuestionAnswerHeader  implements Serializable {
    	
    	public int flag 	= 0x12345687;
    	public int version 	= 1;
    	public String time = "";
    	
    	/**
    	 * Copies the serialized bytes into the front of byte_array, followed by one zero byte.
    	 * Exceptions are caught and printed, so save_local still writes all 512 bytes.
    	 */
    	public void save(byte[] byte_array){
    		try {
        		ByteArrayOutputStream byte_output = new ByteArrayOutputStream();   
        		ObjectOutputStream object_output  = new ObjectOutputStream(byte_output);   
        		object_output.writeObject(this);
        		byte[] bbyte = byte_output.toByteArray();
        		for(int i=0;i<bbyte.length;i++)
        			byte_array[i] = bbyte[i];
        		byte_array[bbyte.length] = 0;
        	} catch (Exception ex) {   
        		ex.printStackTrace();
        	}   
    	}
    	
    	/**
    	 * Exceptions are printed, not thrown, so query_local goes on to read the JSON even when
    	 * the header doesn't check out.
    	 */
    	public void load(byte[] byte_array){
    		try {
    			ByteArrayInputStream byte_input = new ByteArrayInputStream(byte_array); 
    			// only checks the serialization stream header, no object is read
    			new ObjectInputStream(byte_input);   
    		}catch (Exception ex) {   
    			ex.printStackTrace();
    		} 
    		
    	}
    }

}
