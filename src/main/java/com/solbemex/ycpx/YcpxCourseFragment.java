/*
 * Lists the courses of one class with pull to refresh, loaded in a single request to "wdbj_bjkc"
 * with no paging. The class comes from the fragment arguments. request_server_data encrypts the
 * student and class ids into the "param" form field, and the completion listener fills the adapter
 * and updates the refresh label. Tapping a course opens BaseWebViewActivity, but only when the
 * app's "default" template has a classcourse.detail entry whose function is "html5". The URL is
 * built by filling the class and course ids into that entry's template.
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
import com.solbemex.common.BaseWebViewActivity;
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

public class YcpxCourseFragment extends Fragment {
    public static final int REQUEST_TYPE_UPDATE = 0;
    public static final int REQUEST_TYPE_MORE = 1;

    public ServiceRequestAsync request = new ServiceRequestAsync(2);

    public PullToRefreshListView refreshList;
    public YcpxCourseAdapter adapter;
    public YcpxClassEntity classEntity;

    /**
     * The entity is stored under "class", the key onCreate reads back.
     */
    public static YcpxCourseFragment newInstance(YcpxClassEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable("class", entity);
        YcpxCourseFragment fregment = new YcpxCourseFragment();
        fregment.setArguments(args);
        return fregment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // onItemClick and request_server_data read classid from this entity.
        classEntity = (YcpxClassEntity) args.getSerializable("class");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ycpx_course_fragment, container, false);
        refreshList = view.findViewById(R.id.pull_refresh_list);

        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                request_server_data(REQUEST_TYPE_UPDATE);
            }
        });

        // Left empty because the whole course list arrives in one response.
        refreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });

        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter attached to the list. A null item opens nothing.
                YcpxCourseEntity entity = (YcpxCourseEntity)parent.getAdapter().getItem(position);
                if(entity == null)
                    return;

                BaseApplication application = BaseApplication.getInstance();
                // With no "default" template, taps do nothing.
                JSONObject template = application.getTemplate("default");
                if(template == null)
                    return;

                try {
                    // If "classcourse" or "detail" is missing, getJSONObject throws JSONException;
                    // it is caught below, and the tap does nothing.
                    JSONObject classCourseTemplate = template.getJSONObject("classcourse");
                    JSONObject detailTemplate = classCourseTemplate.getJSONObject("detail");

                    String interaction_type = detailTemplate.optString("function", "");
                    // The match ignores case, so "HTML5" also opens the page. Any other function
                    // value leaves the tap without effect.
                    if (interaction_type.equalsIgnoreCase("html5")) {
                        String url_template = detailTemplate.optString("url", "");
                        String title = detailTemplate.optString("title", "");
                        // An empty title is passed into the extras as null, not as "".
                        if(title.isEmpty())
                            title = null;

                        // replace swaps every occurrence. For example, "x/{classid}/{courseid}"
                        // with classid "7" and lessonid "12" becomes "x/7/12".
                        String url = url_template.replace("{classid}", classEntity.classid).replace("{courseid}", entity.lessonid);
                        Intent webIntent = new Intent(getActivity(), BaseWebViewActivity.class);
                        Bundle webParams = new Bundle();
                        webParams.putString("title", title);
                        webParams.putString("url", url);
                        webIntent.putExtras(webParams);
                        startActivity(webIntent);
                    }

                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

            }
        });

        List<YcpxCourseEntity> courseList = new ArrayList<>();
        adapter = new YcpxCourseAdapter(getActivity());
        // The adapter starts with an empty list, so the ListView has data before the first
        // response arrives.
        adapter.init(courseList);

        refreshList.setAdapter(adapter);

        // Each time the view is created, it reloads the whole list.
        request_server_data(REQUEST_TYPE_UPDATE);
        return view;
    }

    @Override
    public void onStop() {
        request.free();
        super.onStop();
    }

    /**
     * Sends only the student and class ids; the endpoint is not paged here. If building the JSON
     * throws, the method returns "".
     */
    public String build_param_request_message(String studentId, String class_id) {
        JSONObject object = new JSONObject();

        try {
            object.put("stuid", studentId);
            object.put("classid", class_id);

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * For UPDATE the adapter is cleared first, then given the newly built list through init. Null
     * entities from CreateFromJson are skipped. If parsing fails, it returns false after the
     * clear.
     */
    public boolean parse_result_data(int request_type, String result) {
        if (request_type == REQUEST_TYPE_UPDATE) {
            adapter.remove_all();
        }

        List<YcpxCourseEntity> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(result);
            JSONArray items = root.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                YcpxCourseEntity entity = YcpxCourseEntity.CreateFromJson(items.getJSONObject(i));
                if (entity != null) {
                    list.add(entity);
                }
            }

            adapter.init(list);

            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    /**
     * The busy check drops a refresh that arrives while a load is in flight. request_type only
     * passes through to the completion callback.
     */
    public void request_server_data(int request_type) {
        if (request.isRequesting())
            return;

        request.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        request.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestType, int status, ServiceRequestResult serviceRequestResult, String response) {
                // The list and label change only on result code 0. onRefreshComplete runs either
                // way to stop the pull indicator.
                if (serviceRequestResult.code == 0) {
                    parse_result_data(requestType, response);

                    Date d = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
                    String str = sdf.format(d);

                    adapter.notifyDataSetChanged();
                    refreshList.getLoadingLayoutProxy().setLastUpdatedLabel(str);
                }
                refreshList.onRefreshComplete();
            }
        }, true);

        BaseApplication base_application = (BaseApplication) getActivity().getApplication();
        LoginEntity login_entity = base_application.getLoginEntity();

        String request_message = build_param_request_message(login_entity.stuid, classEntity.classid);

        String encrypt_message = ServiceRequestHelper.encryptParam(request_message, 2, 2);
        FormBody body = new FormBody.Builder()
                .add("param", encrypt_message)
                .build();

        // The endpoint name is appended to the xtinterface base URL from the login entity.
        String url = login_entity.xtinterface + "wdbj_bjkc";
        request.openPost(url, body, request_type);
    }
}
