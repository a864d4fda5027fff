/*
 * Downloads a PDF into the app cache, shows it with PDFView and reports learning progress while it
 * is open. onCreate takes the address either from a "url" extra or from entity.path, prepares the
 * cache file, starts the HttpTask thread and shows a cancellable progress dialog. The thread
 * writes the response to localPath and posts a PDFVIEW_WHAT_COMPLETE message carrying a result
 * code. On success the handler opens the file on the main thread, enables logging, sends a first
 * report and schedules reportTask every two minutes. learningLog, logEnabled and startTime are
 * shared by the lifecycle callbacks, the handler and the timer.
 */
package com.alvilix.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestProgressDialog;
import com.alvilix.mlearning.R;
import com.alvilix.global.ComException;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class PlayerPDFActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener {
    public static final String TAG = "PlayerPDFActivity";

    /**
     * Message code posted by the download thread; arg1 carries 0 for success, -1 for an I/O error
     * and -2 for a bad HTTP status.
     */
    public static final int PDFVIEW_WHAT_COMPLETE = 1024;
	
    public ServiceRequestProgressDialog progressDialog;
    public PlayerEntity entity;
    public String pdfDir;
    public String url = "";
    public String localPath = "";
    /**
     * Created with the activity and started once in onCreate; a Thread can't be started twice, so
     * each new activity instance gets its own task.
     */
    public HttpTask httptask = new HttpTask();
    public String title;
    /**
     * Zero-based current page, used as the default page when the file is opened.
     */
    public int page = 0;
    public PDFView pdfView;
    public PlayerLearningLog learningLog;
    /**
     * Start of the current one-hour study window; it is reset in onCreate and when the user
     * continues from the hour dialog.
     */
    public long startTime = System.currentTimeMillis();
    /**
     * Set only after a successful download; it gates the final report in onDestroy and restarting
     * the log in onResume.
     */
    public boolean logEnabled = false;
    public Dialog hourDialog;
    
    @Override
	public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.player_pdf);
    	
    	Bundle bundle = getIntent().getExtras();   	
    	entity = (PlayerEntity) bundle.getSerializable("param");
    	String temp = bundle.getString("url");
    	// A non-empty "url" extra wins: the file is shown with a fixed title, and no learning log
    	// is created, so learningLog stays null.
    	if( temp != null && temp.length() > 0 ) {
    		url = temp;
    		title = "课件播放";
    	} else {
    		//播放资源准备
    		url = getCourseUrl(entity.path, "PDF", "FILE.pdf");
    		if( entity.external != null ){
    	    	LoginEntity login = BaseApplication.getInstance().getLoginEntity();	
    			learningLog = new PlayerLearningLog();
    	    	learningLog.init(login.stuid, login.fenyuan, entity.classid, entity.courseid, entity.name, 0, 0, 100, "", 0, 0, entity.external, this);    	
    	    	learningLog.start();
    		} else {
    			learningLog = null;
    		}    		
    		title = entity.name;
    	}    
    	startTime = System.currentTimeMillis();
    	
        ((BaseApplication)getApplication()).initCommonActionBar(this, title);
        
        //界面初始化
        pdfView = (PDFView)findViewById(R.id.pdfView);
        pdfView.setBackgroundColor(Color.LTGRAY);
        
        //设置本地文件路径
        pdfDir = getCacheDir() + "/pdf";
        new File(pdfDir).mkdir();//创建目录
        localPath = pdfDir + "/temp.pdf";
        // Every download reuses the single temp.pdf; deleting it first matters because the "rws"
        // RandomAccessFile does not truncate, so a longer old file would otherwise leave trailing
        // bytes.
        new File(localPath).delete();//删除历史文件
        
        //开始下载文档资源
        httptask.start();
        // The thread may finish first, but its message is handled only after onCreate returns on
        // the main thread, so this dialog is shown before the handler dismisses it.
        showProcessDialog(true, "正在下载文档资料...");    
    }

    @Override
    public void onDestroy() {
    	// Removing the timer and sending the final report (code 2) happen only when the download
    	// succeeded.
    	if( logEnabled ) {
    		handler.removeCallbacks(reportTask);
    		if( learningLog != null ) {
				learningLog.report(2, 0, 0);
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The log is stopped on every pause, even before the download finishes, while onResume
    	// restarts it only after logEnabled is set.
    	if( learningLog != null ){
    		learningLog.stop();
    	}
    }
 
    @Override
    public void onResume() {
    	super.onResume();
    	if( logEnabled && learningLog != null ){
    		learningLog.start();
    	}
    }
    
    @Override
    public void onStop() {
    	// Cuts off a download in progress when the screen leaves view; the thread is not restarted
    	// in onStart.
    	httptask.disconnect();
    	super.onStop();
    }
    
 
    @Override
    public void onPageChanged(int page, int pageCount) {
        this.page = page;
        // page is zero-based, so the title shows page + 1; page 0 of 12 reads "title 1 / 12".
        setTitle(String.format("%s %s / %s", title, page + 1, pageCount));
        // The action bar shows only its custom view (initCommonActionBar), so its title gets the text too.
        if( getSupportActionBar() != null && getSupportActionBar().getCustomView() != null )
        	((TextView)getSupportActionBar().getCustomView().findViewById(R.id.common_title_name)).setText(getTitle());
    }
    
    @Override
    public void loadComplete(int nbPages) {
        // Only logs document metadata and the bookmark tree; no state changes here.
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());
 
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }
 
    /**
     * Recurses depth-first and adds one dash per level, so a child of a top-level bookmark prints
     * as "-- name, p 3".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {
            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));
            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }
    
    @SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch( msg.what ){
			case PDFVIEW_WHAT_COMPLETE:
				showProcessDialog(false, "");
				// A non-zero arg1 only shows a toast; the screen stays open with nothing loaded,
				// and no timer is started.
				if( msg.arg1 != 0 ){
					Toast.makeText(PlayerPDFActivity.this, "获取文档资源失败！", Toast.LENGTH_LONG).show();	
				} else {
					openFile(localPath);
					logEnabled = true;					
					if( learningLog != null ){
						learningLog.report(0, 0, 0);
					}					
					//每隔2分钟发送学习状态请求			
					handler.postDelayed(reportTask, 1000*120);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs every 120 s on the main thread and sends report code 1 each time. Once an hour has
	 * passed since startTime, it stops the log and shows a non-cancellable dialog. It always
	 * reschedules itself, so the hour check repeats.
	 */
	public Runnable reportTask = new Runnable() { 
        public void run() {   
    		if( learningLog != null ){
    			learningLog.report(1, 0, 0);
    		}	
    		//如果学习超过一小时，需要延迟学习提示
    		if( System.currentTimeMillis()-startTime > 1000*3600 && (hourDialog == null || !hourDialog.isShowing()) ) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(PlayerPDFActivity.this);
    			builder.setMessage("本课件您已经学习超过1小时，是否继续学习！");
        		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				if( learningLog != null ){
        					learningLog.start();
        				}
        				// Continuing restarts the log and begins a new one-hour window.
        				startTime = System.currentTimeMillis();	
        				dialog.dismiss();
        			}
        		});
        		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
        				// Finishing leads to onDestroy, which removes the pending reportTask.
        				PlayerPDFActivity.this.finish();
        			}
        		});	
    			if( learningLog != null ){
    				learningLog.stop();
    			}
        		Dialog dialog = hourDialog = builder.create();
        		// Not cancelable, so Back can't dismiss it, and the log stays stopped until a
        		// button is pressed.
        		dialog.setCancelable(false);
        		dialog.show();
    		}
            handler.postDelayed(this, 1000*120);   
        }   
    }; 
	
    /**
     * Called from the download thread; the handler moves the result to the main thread, where
     * views may be touched.
     */
    public final void sendDownloadResult(int nResult){
    	if( handler != null ){
    		Message msg = new Message();
			msg.what = PlayerPDFActivity.PDFVIEW_WHAT_COMPLETE;
			msg.arg1 = nResult;
			handler.sendMessage(msg);
    	}
    }
    
	public final class HttpTask extends Thread {
	    
	    public HttpURLConnection connection = null;
	    
	    private HttpTask() {}
	    
	    @Override
	    public void run() {
	    	try {
		    	URL url = new URL(PlayerPDFActivity.this.url);
			    // The path is URL-encoded, then slashes and spaces are restored as "/" and "%20",
			    // so "/a b/c.pdf" becomes "/a%20b/c.pdf".
			    connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), URLEncoder.encode(url.getFile()).replace("%2F", "/").replace("+", "%20")).openConnection();
				connection.setReadTimeout(30000);	    			
				int nResult = connection.getResponseCode();
				// A 301 is retried once over https on the same host, port and path rather than on
				// the Location header.
				if( nResult == HttpURLConnection.HTTP_MOVED_PERM ){
					connection = (HttpURLConnection) new URL("https", url.getHost(), url.getPort(), URLEncoder.encode(url.getFile()).replace("%2F", "/").replace("+", "%20")).openConnection();
					connection.setReadTimeout(30000);	    			
					nResult = connection.getResponseCode();				
				}			
				// Any status other than 200 or 206 becomes a ComException and result -2.
				if( nResult != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL ){
					throw new ComException(2, 0, "");
				}
				File file = new File(localPath);		
				// "rws" writes each chunk synchronously to the file, which onCreate already
				// deleted, so it starts empty.
				RandomAccessFile raf = new RandomAccessFile(file, "rws");			
				InputStream in = connection.getInputStream();	
				byte[] buf = new byte[16384];
				int canRead = 0;
				do {
					canRead = in.read(buf);
					// read returns -1 at end of stream; each pass copies up to 16 KB.
					if (canRead == -1) break;
					raf.write(buf, 0, canRead);			    	   
				} while( true );
				in.close();
				raf.close();
		    	sendDownloadResult(0);
			} catch (IOException e) {
				sendDownloadResult(-1);
				e.printStackTrace();
			} catch (ComException e) {
				sendDownloadResult(-2);
				e.printStackTrace();
			}
		}
		   
	    /**
	     * Called from onStop and when the progress dialog is cancelled; connection is still null
	     * if the thread has not connected yet.
	     */
	    public void disconnect() {
	    	try {
		    	if( connection != null ){
		    		connection.disconnect();
		    	}
	    	} catch( Exception e ){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	public void showProcessDialog(boolean show, String message) {
		if( show ) {
			// Each show creates a new dialog and replaces the reference; hiding dismisses and
			// clears it, so a second hide does nothing.
			progressDialog = new ServiceRequestProgressDialog(this, R.style.progressdialog);		
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling with Back aborts the download but leaves the activity open.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					httptask.disconnect();				
				}
			});
	        progressDialog.show();
		} else {
			if( progressDialog != null ) {
				progressDialog.dismiss(); 
				progressDialog = null;
			}
		}
	}
   
	public void openFile(String url) {  
	    // Opens at the saved page; this activity receives both page changes and load completion.
	    pdfView.fromFile(new File(url))
	            .defaultPage(page)
	            .onPageChange(this)
	            .enableAnnotationRendering(true) 
	            .onLoad(this)
	            .scrollHandle(new DefaultScrollHandle(this))
	            .spacing(10) // in dp
	            .load();
	}
	
    /**
     * Appends a slash to code only when one is missing, and skips the platform segment when it is
     * empty.
     */
    public String getCourseUrl(String code, String platform, String filename) {
    	String dir = code;
    	if( !dir.endsWith("/") ) {
    		dir += "/";
    	}
    	if( !platform.isEmpty() ){
    		dir += platform;
    		dir += "/";
    	} 
    	dir += filename;
    	return dir;
    }
    
    public String getCourseUrl(String code, String platform, String filename, String rootUrl, boolean group) {
    	if( code.length() < 6 ){
    		code = "000000" + code;
    		code = code.substring(code.length()-6);    		
    	}
    	String url = code;
    	if( group ){
    		url = code.substring(0, code.length()-3) + "/" + code;
    	}
    	url += "/";    	
    	if(!platform.isEmpty()){
    		url += platform;
    		url += "/";
    	}
    	if(!filename.isEmpty()){
    		url += filename;
    		url += "/";
    	}
    	url += "FILE.pdf";
    	if( rootUrl.endsWith("/") ){
    		url = rootUrl + url;
    	} else {
    		url = rootUrl + "/" + url;
    	}
   		return url;
    }

}
