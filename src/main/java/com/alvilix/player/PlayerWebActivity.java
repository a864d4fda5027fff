/*
 * Shows one course item in a web view fragment and, when the item has an external value, records
 * study time through a PlayerLearningLog. onCreate reads the PlayerEntity from the intent and then
 * picks a path by its type. Type 4 loads an HTML page that wraps a single image. Type 5 fetches
 * RA/index.xml, takes its start page from parseIndexXml and loads that page. Any other type shows
 * an error page. Once content starts, `started` is set, a first report is sent and hourlyCheck is
 * posted; onPause and onResume stop and restart the log, and onDestroy sends the last report.
 */
package com.alvilix.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.R;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestAsyncStream;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayerWebActivity extends BaseActivity {
    /**
     * Sets a viewport and a style that stretches the image to the view's width; it is joined with
     * the formatted body before loading.
     */
    public static final String IMAGE_VIEW_HTML_HEADER = "<!DOCTYPE HTML><html><head><title></title>"
            +"<meta name=\"viewport\" "
            +"content=\"width=device-width,initial-scale=1.0,target-densitydpi=medium-dpi,"
            + "mininum-scale=0.5,maximum-scale=2.0,user-scalable=yes\">"
            +"<style>img{width:100%;}</style>"
            + "</head>";
    /**
     * The %s gets the image URL; for example, path "P/" and extname "jpg" give "P/RA/RAWFILE.jpg".
     */
    public static final String IMAGE_VIEW_HTML_BODY = "<body style=\"margin:0pt;\">"
            +"<img src=\"%s\" /></body></html>";
    /**
     * Loaded when the type is neither 4 nor 5.
     */
    public static final String IMAGE_VIEW_HTML_ERROR = "<!DOCTYPE HTML><html><head><title></title></head><body>加载网页课件失败，请重试</body></html>";
    /**
     * Taken from the "param" extra in onCreate, and later code dereferences it without checks.
     */
    public PlayerEntity playerEntity;

    /**
     * After recreation this is the restored fragment, not a new one.
     */
    public BaseWebViewFragment webFragment=null;
    public ServiceRequestAsyncStream streamRequest=new ServiceRequestAsyncStream();
    public ServiceRequestAsync request=new ServiceRequestAsync(0);
    /**
     * Null unless playerEntity.external is set, so every use is guarded.
     */
    public PlayerLearningLog learningLog;
    /**
     * Set again in onCreate and when the user chooses to continue; hourlyCheck measures elapsed
     * time from it.
     */
    public long startTime = System.currentTimeMillis();
    /**
     * True once a content load has been issued; onResume and onDestroy act on the log only when it
     * is set.
     */
    public boolean started = false;
    /**
     * Built without a looper argument, so it runs hourlyCheck on the thread that constructed the
     * activity.
     */
    public Handler handler = new Handler();
    /**
     * Holds the last hour prompt so a new one is not stacked while it is still showing.
     */
    public Dialog hourDialog;

    /**
     * Returns false and does nothing when the activity has no support action bar; both the back
     * and the close buttons finish the activity.
     */
    public boolean initCommonActionBar(final BaseActivity activity,
                                       String name,
                                       boolean showClose){
        ActionBar bar=activity.getSupportActionBar();
        if(bar==null)return false;
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.common_actionbar);
        bar.getCustomView().findViewById(R.id.common_button_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                });
        // Only visibility depends on showClose; the close listener is attached either way.
        bar.getCustomView().findViewById(R.id.common_title_close).setVisibility(showClose?View.VISIBLE:View.GONE);
        bar.getCustomView().findViewById(R.id.common_title_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        ((TextView)bar.getCustomView().findViewById(R.id.common_title_name)).setText(name);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Portrait leaves full screen and landscape enters it; any other orientation changes
        // nothing.
        switch (newConfig.orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.common_activity_single_fragment);

        // hardware acceleration
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The extras must be present and must hold a PlayerEntity under "param", or this line or
        // the next throws.
        Bundle extras=getIntent().getExtras();
        String title=extras.getString("title",null);
        playerEntity=(PlayerEntity)extras.getSerializable("param");
        initCommonActionBar(this,playerEntity.name,false);
        BaseApplication app = (BaseApplication)getApplication();
        LoginEntity login = app.getLoginEntity();
        // The log gets the student and branch ids from the login together with the course fields,
        // and it starts timing at once.
        if(playerEntity.external!=null){
            learningLog=new PlayerLearningLog();
            learningLog.init(login.stuid,login.fenyuan,playerEntity.classid,
                    playerEntity.courseid,playerEntity.name,0,0,100,"",
                    0,0,playerEntity.external,this);
            learningLog.start();
        }else{
            learningLog=null;
        }
        startTime = System.currentTimeMillis();

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment, so looking it up first keeps a
        // second one from being added.
        webFragment = (BaseWebViewFragment) fm.findFragmentById(R.id.id_fragment_container);

        if(webFragment==null){
            webFragment=BaseWebViewFragment.newInstance(null,null,
                    null,false,false);
            fm.beginTransaction().add(R.id.id_fragment_container,webFragment).commit();
        }


        if(playerEntity.type == 4){
            try {
                String html;
                html=IMAGE_VIEW_HTML_HEADER+String.format(IMAGE_VIEW_HTML_BODY,
                        playerEntity.path+"RA/"+"RAWFILE."+playerEntity.extname);
                webFragment.loadData("",html);
                started = true;
                if(learningLog!=null)
                    learningLog.report(0,0,0);
                // The first progress check runs two minutes after content starts.
                handler.postDelayed(hourlyCheck,2*60*1000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(playerEntity.type == 5){
            streamRequest.setRequestListener(this,
                    new ServiceRequestAsyncStream.OnServiceRequestListener() {
                @Override
                public void onCompletion(int i, int resultcode, byte[] bytes) {
                    if(resultcode==ServiceRequestAsync.STATUS_OK){
                        String index = parseIndexXml(bytes);
                        if(index==null){
                            showAlert("","解析网页课件失败！");
                        }else{
                            // Backslash separators become slashes, so "sub\index.htm" loads as
                            // "sub/index.htm".
                            index=index.replace('\\','/');
                            webFragment.loadUrl(playerEntity.path+"RA/"+index);
                            started = true;

                            if(learningLog!=null)
                                learningLog.report(0,0,0);
                            handler.postDelayed(hourlyCheck,2*60*1000);
                        }

                    }else{
                        showAlert("","访问网页课件失败！");
                    }
                }
            },false,false);
            // The request runs asynchronously; content loads only from the callback above, or an
            // alert is shown instead.
            streamRequest.openGet(playerEntity.path+"RA/index.xml",0);
        } else {
            webFragment.loadData(null,
                    IMAGE_VIEW_HTML_ERROR);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the start page path from the first ENTRY element, or null when parsing fails, no
     * ENTRY exists or its type is not "link". With base "content" and href "a.html" it returns
     * "content/a.html"; a base of "." or an empty base gives "a.html" alone, and a missing
     * attribute reads as an empty string.
     */
    public String parseIndexXml(byte[] bytes){
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A parser that lacks these features throws ParserConfigurationException, which is
            // caught so parsing still goes ahead.
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(bytes));
            if(doc==null){
                return null;
            }

            Element root = doc.getDocumentElement();
            // The search covers all descendants in document order, so the first ENTRY can sit at
            // any depth under the root.
            NodeList entries=root.getElementsByTagName("ENTRY");
            if(entries.getLength()<1){
                return null;
            }
            Element entry=(Element) entries.item(0);
            String type=entry.getAttribute("type");
            String dir=entry.getAttribute("base");
            String file=entry.getAttribute("href");
            if(!type.equals("link")){
                return null;
            }
            if(dir==null||dir.equals(".")||dir.isEmpty()){
                return file;
            }
            return dir+"/"+file;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a dialog with a single button that closes it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("确定",null);
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent keyEvent){
        if(webFragment!=null) {
            if (webFragment.onKeyDown(keyCode, keyEvent))return true;
        }
        return super.onKeyDown(keyCode,keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(learningLog!=null)
            learningLog.stop();
    }

    @Override
    public void onResume() {
        // The log restarts only after content has started.
        super.onResume();
        if(started &&learningLog!=null)
            learningLog.start();
    }

    @Override
    public void onDestroy() {
        // The index.xml request and the pending check are stopped so neither can run after destroy.
        // The final report (code 2) and free happen only once content has started.
        streamRequest.free();
        if(started){
            handler.removeCallbacks(hourlyCheck);
            if(learningLog!=null) {
                learningLog.report(2,0,0);
                learningLog.free();
            }
        }
        super.onDestroy();
    }

    // reports progress every two minutes and asks whether to go on after an hour
    public Runnable hourlyCheck = new Runnable() {
        @Override
        public void run() {
            // Code 1 marks the periodic progress report, code 0 the start and code 2 the end.
            if(learningLog!=null)
                learningLog.report(1,0,0);
            // The prompt needs more than 3,600,000 ms since startTime; with ticks two minutes
            // apart, a start at minute 0 gets it at the 62 minute tick. No prompt is added while
            // one is showing.
            if(System.currentTimeMillis()-startTime>60*60*1000&&(hourDialog==null||!hourDialog.isShowing())){
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerWebActivity.this);
                builder.setMessage("本课件您已经学习超过1小时，是否继续学习！");
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(learningLog!=null)
                            learningLog.start();
                        // Restarting the clock puts the next prompt at least another hour away.
                        startTime = System.currentTimeMillis();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
                // The log stays stopped while the prompt is open and restarts only through the
                // continue button.
                if(learningLog!=null)
                    learningLog.stop();
                Dialog dialog = hourDialog = builder.create();
                // Back or outside taps cannot close it, so the user must pick continue or exit.
                dialog.setCancelable(false);
                dialog.show();
            }
            // The check posts itself again on every run, even while the prompt is open; only
            // onDestroy removes it.
            handler.postDelayed(this,2*60*1000);
        }
    };
}
