/*
 * Shows one training class's header (name, zymc, start and end dates, picture) above a
 * pull-to-refresh list of functions read from the "classdetail" section of the application's
 * "default" template. The class normally arrives as the serializable "class" extra. When that
 * extra is absent, a placeholder entity is built from the "classid" and "name" extras, and a
 * non-empty id starts request_server_data, whose reply goes to parse_result_data to replace
 * classEntity and redraw the header. Tapping a row opens YcpxCourseActivity for "classcourse" and
 * otherwise hands the current classEntity to the row's own startFunction. classEntity,
 * imageOptions and the header views are shared between onCreate and the asynchronous reply
 * handler.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxClassDetailActivity extends BaseActivity {

    // 功能列表
    public YcpxClassFuncAdapter funcAdapter;
    /**
     * Rows come only from loadFunctions. The adapter receives this same list in onCreate.
     */
    public PullToRefreshListView refreshListView;
    /**
     * loadFunctions appends without clearing, so each call adds the template's rows again.
     */
    public List<YcpxClassFuncEntity> functions = new ArrayList<>();
    // 班级信息
    public YcpxClassEntity classEntity;
    // 网络请求
    public ServiceRequestAsync serviceRequest = new ServiceRequestAsync(2);
    // 图片加载选项
    public DisplayImageOptions imageOptions;

    // 设置请求参数
    public String build_param_request_message(String user_id, String class_id) {
        // Stays "" if building the JSON throws. For example, user "u1" and class "c9" give
        // {"stuid":"u1","classid":"c9"}.
        String result = "";
        JSONObject json = new JSONObject();
        try {
            json.put("stuid", user_id);
            json.put("classid", class_id);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // 加载Template配置
    public final void loadFunctions() {
        BaseApplication account = BaseApplication.getInstance();
        JSONObject templateJson = account.getTemplate("default");
        // With no "default" template the list stays empty, and the adapter is still set up with
        // that empty list.
        if (templateJson == null) {
            return;
        }

        try {
            // A missing "classdetail" or "functions" key throws JSONException, which is caught
            // here. Rows parsed before a failing element stay in the list.
            JSONObject json = templateJson.getJSONObject("classdetail");
            JSONArray functionArray = json.getJSONArray("functions");
            for (int i = 0; i < functionArray.length(); i++) {
                JSONObject functionJson = functionArray.getJSONObject(i);
                YcpxClassFuncEntity funcEntity = YcpxClassFuncEntity.CreateFromJson(functionJson);
                functions.add(funcEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ycpx_class_detail_layout);

        Bundle bundle = getIntent().getExtras();
        classEntity = (YcpxClassEntity) bundle.getSerializable("class");

        BaseApplication application = BaseApplication.getInstance();
        application.initCommonActionBar(this, bundle.getString("title", "培训班"));

        // Fallback for callers that pass only ids: the header shows the "name" extra until a
        // server reply arrives.
        if (classEntity == null) {
            String class_id = bundle.getString("classid", "");
            classEntity = new YcpxClassEntity(class_id, bundle.getString("name", "培训班"));
            // An empty id sends no request, so the placeholder stays on screen.
            if (!class_id.isEmpty()) {
                // The reply handler uses funcAdapter and refreshListView, and both are assigned
                // further down in this method.
                request_server_data(class_id);
            }
        }

        TextView nameView = ((TextView) findViewById(R.id.training_item_name));
        nameView.setText(classEntity.classname);
        TextView typeView = ((TextView) findViewById(R.id.training_item_type));
        typeView.setText(classEntity.zymc);
        TextView dateView = ((TextView) findViewById(R.id.training_item_date));
        dateView.setText(classEntity.startdate + " - " + classEntity.enddate);

        // Built before the first displayImage below, and reused by parse_result_data for the
        // picture from the reply.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loader_stub)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.info_default_photo)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.image_loader_error)       //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)                                  //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                                    //设置下载的图片是否缓存在SD卡中
                .build();

        // The picture is loaded here, and again from the server's answer.
        ImageView imageView = (ImageView) findViewById(R.id.training_item_image);
        ImageLoader.getInstance().displayImage(classEntity.picurl, imageView, imageOptions);

        //设置listview
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Pulling down only stamps the current time into the label and ends the refresh at once.
        // It sends no request.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(YcpxClassDetailActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshListView.onRefreshComplete();
            }
        });

        //add onItemClickListener
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item, such as a position with no entity behind it, is ignored.
                YcpxClassFuncEntity funcEntity = (YcpxClassFuncEntity) parent.getAdapter().getItem(position);
                if (funcEntity == null)
                    return;
                // The match ignores case, so "ClassCourse" also opens the course screen.
                if (funcEntity.function.equalsIgnoreCase("classcourse")) {
                    Intent intent = new Intent(YcpxClassDetailActivity.this, YcpxCourseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", funcEntity.title);
                    // Passes whatever classEntity holds now, which may already be the entity built
                    // from the server reply.
                    bundle.putSerializable("class", classEntity);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    funcEntity.startFunction(YcpxClassDetailActivity.this, classEntity);
            }
        });

        //add adapter
        loadFunctions();
        funcAdapter = new YcpxClassFuncAdapter(this);
        funcAdapter.init(this.functions);
        refreshListView.setAdapter(funcAdapter);
    }

    //解析服务请求返回的数据
    public boolean parse_result_data(int request_type, String data) {
        List<YcpxClassEntity> listItems = new ArrayList<>();
        try {
            JSONObject jsonResult = new JSONObject(data);
            JSONArray jsonListItems = jsonResult.getJSONArray("items");

            //base info
            for (int i = 0; i < jsonListItems.length(); i++) {
                classEntity = YcpxClassEntity.CreateFromJson(request_type, jsonListItems.getJSONObject(i));
                TextView nameView = ((TextView) findViewById(R.id.training_item_name));
                nameView.setText(classEntity.classname);
                TextView typeView = ((TextView) findViewById(R.id.training_item_type));
                typeView.setText(classEntity.zymc);
                TextView dateView = ((TextView) findViewById(R.id.training_item_date));
                dateView.setText(classEntity.startdate + " - " + classEntity.enddate);
                ImageLoader.getInstance().displayImage(classEntity.picurl, (ImageView) findViewById(R.id.training_item_image), imageOptions);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 从服务器获取班级信息
    public void request_server_data(final String class_id) {
        // A second call while a request is running is dropped, not queued.
        if (serviceRequest.isRequesting()) {
            return;
        }

        serviceRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        // The listener is registered again on every call, so the most recent registration handles
        // the reply.
        serviceRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request_type, int status, ServiceRequestResult result, String data) {
                // The header and the "last updated" label change only when result.code is 0.
                // onRefreshComplete runs in either case.
                if (result.code == 0) {
                    //parse data
                    parse_result_data(request_type, data);
                    //refresh complete
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
                    Date curDate = new Date();
                    String str = formatter.format(curDate);
                    funcAdapter.notifyDataSetChanged();
                    refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(str);
                }

                refreshListView.onRefreshComplete();
            }
        }, true);

        BaseApplication application = (BaseApplication) getApplication();
        LoginEntity loginUser = application.getLoginEntity();
        // The body is the JSON from build_param_request_message, encrypted and sent as the single
        // form field "param".
        String message_content = build_param_request_message(loginUser.stuid, class_id);
        String crypt_content = ServiceRequestHelper.encryptParam(message_content, 2, 2);

        FormBody formBody = new FormBody.Builder()
                .add("param", crypt_content)
                .build();

        String url = loginUser.xtinterface + "wdbj_bjlb";
        // Request type 0 comes back as request_type in onCompletion and is passed on to
        // YcpxClassEntity.CreateFromJson.
        serviceRequest.openPost(url, formBody, 0);
    }
}
