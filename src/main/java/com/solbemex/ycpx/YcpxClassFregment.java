/*
 * Lists the logged-in user's training classes in a pull-to-refresh list. onCreateView sets an
 * empty adapter and starts request_server_data at once. Each pull sends a new request unless one
 * is already running, in which case the spinner is simply closed. A reply with result.code 0 is
 * turned by parse_result_data into YcpxClassEntity rows that replace the adapter's contents.
 * Tapping a row opens YcpxClassDetailActivity with that entity as the "class" extra, and onStop
 * frees the request object.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class YcpxClassFregment extends Fragment {

    //request type
    public final static int REQUEST_TYPE_UPDATE = 0;
    public ServiceRequestAsync serviceRequest = new ServiceRequestAsync(2);

    // 班级列表
    public YcpxClassAdapter adapter;
    public PullToRefreshListView refreshListView;

    // 设置请求参数
    public String build_param_request_message(String user_id) {
        // Stays "" if building the JSON throws. For example, "u1" gives {"stuid":"u1"}.
        String result = "";
        JSONObject json = new JSONObject();
        try {
            json.put("stuid", user_id);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.ycpx_class_fregment, container, false);

        //设置listview
        refreshListView = (PullToRefreshListView) fragmentView.findViewById(R.id.pull_refresh_list);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // request_server_data returns early without ending the refresh when a request is
                // running, so the spinner has to be closed here or it would keep spinning.
                if (serviceRequest.isRequesting()) {
                    refreshListView.onRefreshComplete();
                } else {
                    request_server_data(REQUEST_TYPE_UPDATE);
                }
            }
        });

        //add onItemClickListener
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is ignored, so no detail screen opens for that row.
                YcpxClassEntity classEntity = (YcpxClassEntity) parent.getAdapter().getItem(position);
                if (classEntity == null)
                    return;

                Intent intent = new Intent(getActivity(), YcpxClassDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "班级信息");
                bundle.putSerializable("class", classEntity);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //add adapter
        adapter = new YcpxClassAdapter(getActivity());
        // Starts with an empty list so the ListView has an adapter before the first reply arrives.
        adapter.init(new ArrayList<>());
        refreshListView.setAdapter(adapter);

        //request_server_data
        request_server_data(REQUEST_TYPE_UPDATE);

        return fragmentView;
    }

    @Override
    public void onStop() {
        // Releases serviceRequest whenever the fragment stops.
        serviceRequest.free();
        super.onStop();
    }

    //解析服务请求返回的数据
    public boolean parse_result_data(int request_type, String data) {
        // Only non-null entities are kept. init replaces the adapter's rows, so an empty "items"
        // array clears the list. On any exception the adapter is left untouched and false is
        // returned, which the caller ignores.
        List<YcpxClassEntity> listItems = new ArrayList<>();
        try {
            JSONObject jsonResult = new JSONObject(data);
            JSONArray jsonListItems = jsonResult.getJSONArray("items");
            for (int i = 0; i < jsonListItems.length(); i++) {
                YcpxClassEntity item = YcpxClassEntity.CreateFromJson(request_type, jsonListItems.getJSONObject(i));
                if (item != null) {
                    listItems.add(item);
                }
            }

            adapter.init(listItems);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 从服务器获取班级列表数据
    public void request_server_data(int request_type) {
        if (serviceRequest.isRequesting()) {
            return;
        }

        BaseApplication application = BaseApplication.getInstance();
        serviceRequest.setToken(application.getLoginEntity().uaa_token);
        // The listener is bound to the hosting activity and replaced on every call.
        serviceRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request_type, int status, ServiceRequestResult result, String data) {
                // Rows and label update only when result.code is 0. The spinner is closed either
                // way.
                if (result.code == 0) {
                    //parse data
                    parse_result_data(request_type, data);
                    //refresh complete
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
                    Date curDate = new Date();
                    String str = formatter.format(curDate);
                    adapter.notifyDataSetChanged();
                    refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(str);
                }
                refreshListView.onRefreshComplete();
            }
        }, true);

        // Posts to the same "wdbj_bjlb" path as the detail screen but sends only stuid, without a
        // class id.
        LoginEntity loginUser = BaseApplication.getInstance().getLoginEntity();
        String message_content = build_param_request_message(loginUser.stuid);
        String crypt_content = ServiceRequestHelper.encryptParam(message_content, 2, 2);

        FormBody formBody = new FormBody.Builder()
                .add("param", crypt_content)
                .build();

        String url = loginUser.xtinterface + "wdbj_bjlb";
        serviceRequest.openPost(url, formBody, request_type);
    }

    /**
     * Attaches an empty argument bundle, so getArguments() in onCreate returns a bundle with no
     * entries.
     */
    public static YcpxClassFregment newInstance() {
        Bundle bundle = new Bundle();
        YcpxClassFregment fragment = new YcpxClassFregment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
