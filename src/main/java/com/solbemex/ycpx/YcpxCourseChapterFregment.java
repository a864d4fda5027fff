/*
 * Fragment that shows a course's clip list with favorite and like controls and their counters.
 * newInstance stores the course (and optionally a player entity) in the arguments, and onCreate
 * reads them back. onCreateView then wires the views and either shows one local clip or posts for
 * the clip list, and always queries the like/favorite counts. A loaded list triggers a lookup of
 * the last played clip, which may offer to resume it. Favorite and like share one request object,
 * and their successful replies update the entity flags, local counts, icons and the hosting
 * activity.
 */
package com.solbemex.ycpx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by YcpxCourseDetailActivity, because clicks and request callbacks cast
 * getActivity() to it to play clips and report favorite/like changes.
 */
public class YcpxCourseChapterFregment extends Fragment {

    /**
     * Read from the arguments in onCreate and replaced by setCourseEntity; its sfsc and sfdz
     * values pick the icons and which request a tap sends, and successful action replies rewrite
     * them.
     */
    public YcpxCourseEntity courseEntity;
    /**
     * Null when the one-argument newInstance was used; when non-null, onCreateView shows a single
     * clip built from it instead of fetching the list.
     */
    public PlayerEntity playerEntity;
    /**
     * Reused for the clip-list POST; request_server_data returns early while it is still
     * requesting, so repeat calls are dropped rather than queued.
     */
    public ServiceRequestAsync dataRequest = new ServiceRequestAsync(2);
    /**
     * Shared by favorite and like, so while either is in flight the other returns without sending;
     * each call installs a new listener before opening its POST.
     */
    public ServiceRequestAsync actionRequest = new ServiceRequestAsync(2);
    /**
     * Used only by query_lesson_last_course.
     */
    public ServiceRequestAsync lessonRequest = new ServiceRequestAsync(0);
    /**
     * Seeded from the dzs and scs values of the count query, then changed by one locally after
     * each successful action instead of being queried again, e.g. scs 5 then a successful
     * unfavorite shows 4.
     */
    public int loveCount = 0;
    public int favoriteCount = 0;

    public ListView listView;
    public ImageView favoriteIcon;
    public ImageView loveIcon;
    public TextView totalTimeView;
    public TextView loveCountView;
    public TextView favoriteCountView;
    public YcpxCourseClipAdapter clipAdapter;

    /**
     * Set at the end of onCreateView; setCourseEntity touches views only after this is true.
     */
    public boolean viewCreated = false;

    /**
     * Stores only the course, so playerEntity stays null and the clip list is fetched from the
     * server.
     */
    public static YcpxCourseChapterFregment newInstance(YcpxCourseEntity courseEntity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("course_entity", courseEntity);
        YcpxCourseChapterFregment fragment = new YcpxCourseChapterFregment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores both entities, so onCreateView shows one clip built from the player entity and skips
     * the clip-list request.
     */
    public static YcpxCourseChapterFregment newInstance(YcpxCourseEntity courseEntity, PlayerEntity playerEntity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("course_entity", courseEntity);
        bundle.putSerializable("player_entity", playerEntity);
        YcpxCourseChapterFregment fragment = new YcpxCourseChapterFregment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the request JSON with stuid, classid and couid (lessonId goes under couid); if a put
     * throws it returns an empty string, which the request_server_* callers encrypt and send
     * without checking.
     */
    public String build_param_request_message(String stuid, String classId, String lessonId) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("stuid", stuid);
            obj.put("classid", classId);
            obj.put("couid", lessonId);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 before onCreateView has created the adapter.
     */
    public int getItemCount() {
        if (clipAdapter == null)
            return 0;
        return clipAdapter.getCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments are present when the fragment came from newInstance; otherwise both fields
        // keep whatever values they already hold.
        Bundle bundle = getArguments();
        if (bundle != null) {
            courseEntity = (YcpxCourseEntity)bundle.getSerializable("course_entity");
            // Bundle.getSerializable returns null for an absent key, so the one-argument
            // newInstance leaves playerEntity null.
            playerEntity = (PlayerEntity)bundle.getSerializable("player_entity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.learning_course_clips_fregment, container, false);

        listView = view.findViewById(R.id.learning_clip_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The activity receives both the clip and its index, the same pair used by
                // playItem and the resume dialog.
                YcpxCourseClipEntity entity = (YcpxCourseClipEntity) clipAdapter.getItem(position);
                ((YcpxCourseDetailActivity)getActivity()).PlayClip(entity, position);
            }
        });
        // The click listener reads clipAdapter only when a row is tapped, so creating the adapter
        // after registering the listener is fine.
        clipAdapter = new YcpxCourseClipAdapter(getActivity());

        listView.setAdapter(clipAdapter);

        favoriteIcon = view.findViewById(R.id.course_favorite);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles: sfsc 0 sends request_server_favorite(1) and any other value sends 0;
                // the icon changes only in the reply callback.
                if (courseEntity.sfsc == 0)
                    request_server_favorite(1);
                else
                    request_server_favorite(0);
            }
        });

        totalTimeView = view.findViewById(R.id.course_totaltime);

        loveCountView = view.findViewById(R.id.course_love_count);
        favoriteCountView = view.findViewById(R.id.course_favorite_count);

        loveIcon = view.findViewById(R.id.course_love);
        loveIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Like is one-way: only sfdz 0 sends a request, any other value shows a toast, and
                // there is no request that undoes a like.
                if (courseEntity.sfdz == 0)
                    request_server_love(0);
                else
                    Toast.makeText(getActivity(), "您已经点赞这个课程！", Toast.LENGTH_SHORT).show();
            }
        });

        // Initial icons follow the entity flags; setCourseEntity repeats the same mapping for
        // later updates.
        if (courseEntity.sfsc == 0)
            favoriteIcon.setImageResource(R.drawable.player_like_none_icon);
        else
            favoriteIcon.setImageResource(R.drawable.player_like_ok_icon);

        if (courseEntity.sfdz == 0)
            loveIcon.setImageResource(R.drawable.player_like_not);
        else
            loveIcon.setImageResource(R.drawable.player_like_ok);

        // Without a player entity the list comes from the server; with one, the adapter gets a
        // one-item list and no last-clip lookup is started.
        if (playerEntity == null) {
            request_server_data(0);
        }
        else {
            List<YcpxCourseClipEntity> list = new ArrayList<>();
            list.add(YcpxCourseClipEntity.CreateFromPlayerEntity(playerEntity));
            clipAdapter.init(list);
        }
        // The count query runs in both branches and fills the two counter views when it returns.
        query_lesson();

        viewCreated = true;

        return view;
    }

    @Override
    public void onStop() {

        // Releases the two reusable request objects before the superclass stop.
        dataRequest.free();
        actionRequest.free();
        super.onStop();
    }

    /**
     * Collects clips from the "items" array, skipping entries for which CreateFromJson returns
     * null; init runs only after the whole loop, so any exception returns false and leaves the
     * adapter's previous contents in place.
     */
    public boolean parse_result_data(int requestCode, String response) {

        List<YcpxCourseClipEntity> list = new ArrayList<YcpxCourseClipEntity>();

        try {
            JSONObject obj = new JSONObject(response);
            JSONArray jsonArray = obj.getJSONArray("items");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject item = jsonArray.getJSONObject(i);
                YcpxCourseClipEntity clip = YcpxCourseClipEntity.CreateFromJson(item);
                if (clip != null)
                    list.add(clip);
            }
            clipAdapter.init(list);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Lets a caller start a clip by index; a missing adapter or a null item makes it return
     * without playing.
     */
    public void playItem(int position) {

        if (clipAdapter == null)
            return;

        YcpxCourseClipEntity entity = (YcpxCourseClipEntity) clipAdapter.getItem(position);
        if (entity == null)
            return;

        ((YcpxCourseDetailActivity)getActivity()).PlayClip(entity, position);
    }

    /**
     * Creates a fresh request on every call, so unlike the other requests there is no in-flight
     * guard; a reply with code 0 sets both counts and their text views from dzs and scs.
     */
    public void query_lesson() {

        String url;
        ServiceRequestAsync request = new ServiceRequestAsync(0);

        request.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        request.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {

            @Override
            public void onCompletion(int requestCode, int status, ServiceRequestResult result, String response) {

                // A missing "data" object throws, which leaves both counts unchanged.
                if (status == ServiceRequestAsync.STATUS_OK) {
                    try {

                        JSONObject json = new JSONObject(response);
                        JSONObject jsonData = json.getJSONObject("data");

                        if (json.getInt("code") == 0
                                && jsonData != null) {

                            loveCount = jsonData.getInt("dzs");
                            favoriteCount = jsonData.getInt("scs");

                            loveCountView.setText(String.valueOf(loveCount));
                            favoriteCountView.setText(String.valueOf(favoriteCount));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        }, false, false);

        BaseApplication.getInstance().getLoginEntity();
        // The course's lessonid is sent as the couid query parameter.
        url = String.format("%scourate/hqDzScCount?couid=%s", "https://appgw.learning.example/app/yh/", courseEntity.lessonid);
        request.openGet(url, 0);
    }

    /**
     * Asks the server which clip the student last played; if its courseid matches a loaded clip
     * (findCourse returns at least 0), a dialog offers to resume it, "继续" plays that clip at its
     * index and cancel does nothing.
     */
    public void query_lesson_last_course() {

        String url;

        lessonRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {

            @Override
            public void onCompletion(int requestCode, int status, ServiceRequestResult result, String response) {

                // Only a completed request with a success code can trigger the resume prompt.
                if (status == ServiceRequestAsync.STATUS_OK
                        && result.code == 0) {
                    try {

                        JSONObject obj = new JSONObject(response);
                        JSONObject item = obj.getJSONObject("item");
                        if (item != null) {

                            String couid = item.getString("courseid");
                            int position = clipAdapter.findCourse(couid);
                            if (position >= 0) {

                                final YcpxCourseClipEntity clip = (YcpxCourseClipEntity)clipAdapter.getItem(position);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("");
                                dialog.setMessage("您上次正播放课件\"" + clip.couwarename + "\"，是否继续播放？");
                                dialog.setNegativeButton("取消", null);
                                // Final copies let the anonymous button listener capture the clip
                                // position.
                                final int pos = position;
                                dialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        ((YcpxCourseDetailActivity)getActivity()).PlayClip(clip, pos);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        }, false);

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();
        url = String.format("https://i.learning.example/lesson/getlesson?stuid=%s&lessonid=%s", loginEntity.stuid, courseEntity.lessonid);
        lessonRequest.openGet(url, 0);
    }

    /**
     * Posts the encrypted parameters to the cou_kjlb endpoint under the login's xtinterface base;
     * the requestCode given here is passed to openPost.
     */
    public void request_server_data(int requestCode) {

        String url;

        if (dataRequest.isRequesting())
            return;

        dataRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        dataRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {

            @Override
            public void onCompletion(int requestCode, int status, ServiceRequestResult result, String response) {

                if (result.code == 0) {

                    // The list must be parsed before query_lesson_last_course runs, because
                    // findCourse searches the adapter's current items.
                    parse_result_data(requestCode, response);

                    clipAdapter.notifyDataSetChanged();

                    query_lesson_last_course();
                }
            }
        }, true);

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();

        String param = build_param_request_message(loginEntity.stuid, courseEntity.classid, courseEntity.lessonid);
        String encrypted = ServiceRequestHelper.encryptParam(param, 2, 2);
        FormBody body = new FormBody.Builder().add("param", encrypted).build();
        url = loginEntity.xtinterface + "cou_kjlb";
        dataRequest.openPost(url, body, requestCode);
    }

    // favorite: 1 adds the course to favorites, 0 removes it
    public void request_server_favorite(final int favorite) {

        String url;

        if (actionRequest.isRequesting())
            return;

        actionRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        actionRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {

            @Override
            public void onCompletion(int requestCode, int status, ServiceRequestResult result, String response) {

                if (result.code == 0) {

                    if (favorite == 0) {
                        courseEntity.sfsc = 0;
                        favoriteCount--;
                        favoriteIcon.setImageResource(R.drawable.player_like_none_icon);
                    } else {
                        courseEntity.sfsc = 1;
                        favoriteIcon.setImageResource(R.drawable.player_like_ok_icon);
                        favoriteCount++;
                    }
                    favoriteCountView.setText(String.valueOf(favoriteCount));

                    ((YcpxCourseDetailActivity)getActivity()).setFavorite(favorite == 1);
                }
            }
        }, true);

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();

        String param = build_param_request_message(loginEntity.stuid, courseEntity.classid, courseEntity.lessonid);
        String encrypted = ServiceRequestHelper.encryptParam(param, 2, 2);
        FormBody body = new FormBody.Builder().add("param", encrypted).build();
        url = loginEntity.xtinterface + (favorite == 0 ? "cou_qxsc" : "cou_addsc");
        actionRequest.openPost(url, body, favorite);
    }

    /**
     * taskId is passed on as the request code of the POST.
     */
    public void request_server_love(int taskId) {

        String url;

        if (actionRequest.isRequesting())
            return;

        actionRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        actionRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {

            @Override
            public void onCompletion(int requestCode, int status, ServiceRequestResult result, String response) {

                if (result.code == 0) {

                    courseEntity.sfdz = 1;
                    loveIcon.setImageResource(R.drawable.player_like_ok);

                    loveCount++;
                    loveCountView.setText(String.valueOf(loveCount));
                    ((YcpxCourseDetailActivity)getActivity()).setLove(true);
                }
            }
        }, true);

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();

        String param = build_param_request_message(loginEntity.stuid, courseEntity.classid, courseEntity.lessonid);
        String encrypted = ServiceRequestHelper.encryptParam(param, 2, 2);
        FormBody body = new FormBody.Builder().add("param", encrypted).build();
        url = loginEntity.xtinterface + "cou_adddz";
        actionRequest.openPost(url, body, taskId);
    }

    /**
     * Always replaces the entity but refreshes views only after onCreateView; total time is
     * written only here, from coulength plus a minutes suffix, and the counters are left
     * unchanged.
     */
    public void setCourseEntity(YcpxCourseEntity courseEntity) {

        this.courseEntity = courseEntity;

        if (viewCreated && totalTimeView != null) {

            totalTimeView.setText(this.courseEntity.coulength + "分钟");
            if (this.courseEntity.sfsc == 0)
                favoriteIcon.setImageResource(R.drawable.player_like_none_icon);
            else
                favoriteIcon.setImageResource(R.drawable.player_like_ok_icon);

            if (this.courseEntity.sfdz == 0)
                loveIcon.setImageResource(R.drawable.player_like_not);
            else
                loveIcon.setImageResource(R.drawable.player_like_ok);
        }
    }

    /**
     * Passes pos straight to the adapter as the current item, then redraws the list.
     */
    public void updateCurrentItem(int pos) {

        clipAdapter.setCurrentItem(pos);
        clipAdapter.notifyDataSetChanged();
    }

    /**
     * Ignores positions outside the adapter and skips the redraw when type and percent already
     * match, e.g. an item at type 1 and 40 percent ignores (pos, 1, 40) but updates and redraws on
     * (pos, 1, 41).
     */
    public void updateItemPercent(int pos, int type, int percent) {

        if (pos < 0 || pos >= clipAdapter.getCount())
            return;

        int _type = clipAdapter.getItemType(pos);
        int _percent = clipAdapter.getItemPercent(pos);
        if (_type == type && _percent == percent)
            return;

        clipAdapter.setItemPercent(pos, type, percent);
        clipAdapter.notifyDataSetChanged();
    }
}
