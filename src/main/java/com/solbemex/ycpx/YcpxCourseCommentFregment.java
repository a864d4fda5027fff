/*
 * Shows one course's comments in a pull-to-refresh list and lets the user post a new comment. The
 * course comes from the fragment arguments in onCreate. onCreateView wires the list listeners and
 * starts the first load. request_server_data and submitComment each build a JSON parameter string,
 * pass it through ServiceRequestHelper.encryptParam, and POST it as the single form field "param"
 * to a path under the login entity's xtinterface base. List loads and submissions use separate
 * ServiceRequestAsync objects, so one never blocks the other. A successful submission reloads the
 * list from its first page.
 */
package com.solbemex.ycpx;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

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
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseCommentFregment extends Fragment implements View.OnClickListener {
    /**
     * Request types travel through openPost and come back as requestType in onCompletion. UPDATE
     * makes parse_result_data clear the adapter first; MORE appends to it.
     */
    public static final int REQUEST_TYPE_UPDATE = 0;
    public static final int REQUEST_TYPE_MORE = 1;

    /**
     * Used for list loads only. request_server_data returns early while it is busy, so overlapping
     * pulls and scrolls are dropped rather than queued.
     */
    public ServiceRequestAsync request = new ServiceRequestAsync(2);
    public ServiceRequestAsync submitRequest = new ServiceRequestAsync(2);
    public PullToRefreshListView refreshList;
    public EditText inputContent;
    public YcpxCourseCommentAdapter adapter;
    public YcpxCourseEntity courseEntity;

    /**
     * The entity is stored under "course_entity", the key onCreate reads back.
     */
    public static YcpxCourseCommentFregment newInstance(YcpxCourseEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable("course_entity", entity);
        YcpxCourseCommentFregment fregment = new YcpxCourseCommentFregment();
        fregment.setArguments(args);
        return fregment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // request_server_data and submitComment read classid and lessonid from this entity.
            courseEntity = (YcpxCourseEntity) args.getSerializable("course_entity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.learning_course_comment_fregment, container, false);
        refreshList = view.findViewById(R.id.pull_refresh_list);
        inputContent = view.findViewById(R.id.discuess_input_content);
        view.findViewById(R.id.discuess_input_submit).setOnClickListener(this);

        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // This label is temporary; a successful load replaces it with the timestamp
                // formatted in request_server_data.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                request_server_data(REQUEST_TYPE_UPDATE);
            }
        });

        refreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Fires every time the end of the list comes into view. request_server_data
                // ignores it unless the last page came back full.
                request_server_data(REQUEST_TYPE_MORE);
            }
        });

        adapter = new YcpxCourseCommentAdapter(getActivity());

        refreshList.setAdapter(adapter);

        // Each time the view is created, it loads the first page again.
        request_server_data(REQUEST_TYPE_UPDATE);
        return view;
    }

    @Override
    public void onStop() {
        // Both requests are released when the fragment stops, whether or not they are in flight.
        request.free();
        submitRequest.free();

        super.onStop();
    }

    /**
     * currpage and pagenum go in as JSON numbers. If building the JSON throws, the method returns
     * "" instead of a message.
     */
    public String build_param_request_message(String studentId, String classId, String courseId, int page_index, int page_count) {
        JSONObject object = new JSONObject();

        try {
            object.put("stuid", studentId);
            object.put("classid", classId);
            object.put("couid", courseId);
            object.put("currpage", page_index);
            object.put("pagenum", page_count);

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String build_param_submit_message(String studentId, String couId, String content) {
        JSONObject object = new JSONObject();

        try {
            object.put("stuid", studentId);
            object.put("couid", couId);
            object.put("content", content);
            object.put("plfz", "0");

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns at once while an earlier submission is pending, so a double tap sends one comment.
     * On result code 0 it reloads page 0, clears the input and shows a toast. The refresh
     * indicator is stopped whatever the result.
     */
    public final void submitComment(String content) {
        if(submitRequest.isRequesting())
            return;

        BaseApplication application = BaseApplication.getInstance();
        LoginEntity entity = application.getLoginEntity();

        submitRequest.setToken(entity.uaa_token);
        submitRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestType, int status, ServiceRequestResult serviceRequestResult, String response) {
                if (serviceRequestResult.code == 0) {
                    request_server_data(REQUEST_TYPE_UPDATE);
                    inputContent.setText("");
                    Toast.makeText(getActivity(), "评论发送成功！", Toast.LENGTH_SHORT).show();
                }
                refreshList.onRefreshComplete();
            }
        }, true);

        BaseApplication base_application = (BaseApplication) getActivity().getApplication();
        LoginEntity login_entity = base_application.getLoginEntity();

        // The comment is attached to the course's lessonid and to the logged-in student's stuid.
        String param_message = this.build_param_submit_message(login_entity.stuid, courseEntity.lessonid, content);
        String encrypt_message = ServiceRequestHelper.encryptParam(param_message, 2, 2);
        FormBody body = new FormBody.Builder()
                .add("param", encrypt_message)
                .build();
        String url = login_entity.xtinterface + "cou_addpl";
        // The type tag is not read by this listener, which always reloads with
        // REQUEST_TYPE_UPDATE.
        submitRequest.openPost(url, body, REQUEST_TYPE_UPDATE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.discuess_input_submit) {
            String commentContent = inputContent.getText().toString();
            // Removes ASCII punctuation such as ` ~ ! @ # $ % ^ & * ( ) + - = | { } ' : ; , [ ] .
            // < > / ? and the em dash, then trims. For example, "Nice, thanks!" becomes "Nice
            // thanks". Underscores and double quotes are kept.
            Pattern p = Pattern.compile("[`~!@#$%^&*()+\\-=|{}':;',\\[\\].<>/?&*\u2014+|{}]");
            Matcher m = p.matcher(commentContent);
            commentContent = m.replaceAll("").trim();

            // Input made only of stripped symbols or spaces, such as "!!! ", ends up empty and is
            // rejected here.
            if (commentContent.isEmpty()) {
                Toast.makeText(getActivity(), "回复内容不可为空！", Toast.LENGTH_SHORT).show();
                return;
            }

            submitComment(commentContent);
        }
    }

    /**
     * The adapter is cleared before parsing. If the response fails to parse, an UPDATE therefore
     * leaves an empty list. Items appended before a failing item stay. The boolean result is not
     * used by the caller shown here.
     */
    public boolean parse_result_data(int request_type, String result) {
        if (request_type == REQUEST_TYPE_UPDATE) {
            adapter.remove_all();
        }

        try {
            JSONObject root = new JSONObject(result);
            // A response without an "items" array throws; the exception is caught and the method
            // returns false.
            JSONArray items = root.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                YcpxCourseCommentEntity entity =  YcpxCourseCommentEntity.CreateFromJson(0, items.getJSONObject(i));
                adapter.append(entity);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    public void request_server_data(int request_type) {
        if (request.isRequesting())
            return;

        // Pages hold 10 items, so a count that is not a multiple of 10 means the last page came
        // back short. For example, with 23 items MORE stops here; with 20 it goes on. With 0
        // items, 0 % 10 is 0, so MORE still requests page 0.
        int item_count = adapter.getCount();
        if(request_type == REQUEST_TYPE_MORE && item_count % 10 != 0)
            return;

        BaseApplication application = BaseApplication.getInstance();
        LoginEntity entity = application.getLoginEntity();

        request.setToken(entity.uaa_token);
        request.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestType, int status, ServiceRequestResult serviceRequestResult, String response) {
                // The list is updated only on result code 0. onRefreshComplete runs in every case,
                // so the pull indicator never stays spinning.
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

        String request_message;
        if (request_type == REQUEST_TYPE_UPDATE) {
            // UPDATE always asks for page 0 with 10 items.
            request_message = build_param_request_message(login_entity.stuid, courseEntity.classid, courseEntity.lessonid, 0, 10);
        } else {
            // Page indices start at 0, so the next page is the count divided by 10. For example,
            // 20 items gives currpage 2, which is the third page.
            request_message = build_param_request_message(login_entity.stuid, courseEntity.classid, courseEntity.lessonid, item_count / 10, 10);
        }

        String encrypt_message = ServiceRequestHelper.encryptParam(request_message, 2, 2);
        FormBody body = new FormBody.Builder()
                .add("param", encrypt_message)
                .build();

        String url = login_entity.xtinterface + "cou_pl";
        // request_type is handed back as requestType in onCompletion, and that is how
        // parse_result_data knows whether to clear.
        request.openPost(url, body, request_type);
    }
}
