/*
 * Lists courses related to one course, loaded once per view creation from "relatedCourses" as the
 * first page of up to 10. The student id and the course's lessonid are encrypted into the "param"
 * form field, and a successful response replaces the adapter's content. Tapping a course that has
 * both a classid and a lessonid opens YcpxCourseDetailActivity with that course and finishes the
 * current activity, so the new detail screen takes the old one's place.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseRelationFregment extends Fragment {
    public ServiceRequestAsync request = new ServiceRequestAsync(2);
    public ListView listView;
    public YcpxCourseAdapter adapter;
    public boolean hasLoaded = false;
    public YcpxCourseEntity courseEntity;

    /**
     * The entity is stored under "course_entity", the key onCreate reads back.
     */
    public static YcpxCourseRelationFregment newInstance(YcpxCourseEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable("course_entity", entity);
        YcpxCourseRelationFregment fregment = new YcpxCourseRelationFregment();
        fregment.setArguments(args);
        return fregment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            courseEntity = (YcpxCourseEntity) args.getSerializable("course_entity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.learning_course_ration_fregment, container, false);
        listView = view.findViewById(R.id.learning_course_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looked up in this fragment's adapter by position; the plain ListView has no
                // header rows to offset.
                YcpxCourseEntity entity = (YcpxCourseEntity) adapter.getItem(position);
                // Courses without a class or lesson id cannot open a detail screen, so the tap is
                // ignored.
                if (entity.classid == null || entity.lessonid == null)
                    return;

                if (entity.lessonname == null) {
                    // Gives the detail screen a placeholder name. This changes the entity object
                    // taken from the adapter.
                    entity.lessonname = "课程名称";
                }

                Intent intent = new Intent(getActivity(), YcpxCourseDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("course_entity", entity);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
                // Finishing the hosting activity stops a chain of related-course taps from
                // stacking detail screens on the back stack.
                getActivity().finish();
            }
        });

        adapter = new YcpxCourseAdapter(getActivity());
        listView.setAdapter(adapter);

        // Called with 0 because the request type is not used when parsing.
        request_server_data(0);
        return view;
    }

    @Override
    public void onStop() {
        request.free();

        super.onStop();
    }

    /**
     * Unlike the comment list, currpage and pagenum go in as JSON strings. If building the JSON
     * throws, the method returns "".
     */
    public String build_param_request_message(String studentId, String couId, int page_index, int page_count) {
        JSONObject object = new JSONObject();

        try {
            object.put("stuid", studentId);
            object.put("couid", couId);
            object.put("currpage", String.valueOf(page_index));
            object.put("pagenum", String.valueOf(page_count));

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the whole list before calling adapter.init, so a parse failure leaves the adapter as
     * it was. Null entities are skipped, and request_type plays no part.
     */
    public boolean parse_result_data(int request_type, String result) {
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

    public void request_server_data(int request_type) {
        if (request.isRequesting())
            return;

        request.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        request.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestType, int status, ServiceRequestResult serviceRequestResult, String response) {
                // No refresh indicator to stop here, because this is a plain ListView. The adapter
                // changes only on result code 0.
                if (serviceRequestResult.code == 0) {
                    parse_result_data(requestType, response);
                    adapter.notifyDataSetChanged();
                }
            }
        }, true);

        BaseApplication base_application = BaseApplication.getInstance();
        LoginEntity login_entity = base_application.getLoginEntity();

        // Always asks for page 1 with 10 items; there is no way to load more.
        String request_message = build_param_request_message(login_entity.stuid, courseEntity.lessonid, 1, 10);

        String encrypt_message = ServiceRequestHelper.encryptParam(request_message, 2, 2);
        FormBody body = new FormBody.Builder()
                .add("param", encrypt_message)
                .build();

        String url = login_entity.xtinterface + "relatedCourses";
        request.openPost(url, body, request_type);
    }
}
