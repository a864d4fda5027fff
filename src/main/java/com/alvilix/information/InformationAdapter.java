/*
 * Holds the feed as a list of InformationEntity groups, each drawn as one framed row whose first
 * news item fills the header and whose other items go to a nested list. init loads the list cached
 * in a file and starts a network sync if that gave nothing. refresh and more start an asynchronous
 * GET that calls back into requesthandler, which parses the JSON reply, replaces or extends the
 * list, rewrites the cache file and posts a notify message to the owner's handler. The cache file
 * is a 512-byte serialized InformationHeader holding the last refresh time, followed by the list
 * as a JSON array. init must come before the other calls.
 */
package com.alvilix.information;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.common.MeasureListview;
import com.alvilix.global.ComConvert;
import com.alvilix.mlearning.R;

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

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class InformationAdapter extends BaseAdapter {

	public final static int REQUEST_CMD_SYNC = 0;
	public final static int REQUEST_CMD_MORE = 1;

	// Sent as arg1 of the owner's message; arg2 carries the index where new entries start.
	public final static int HANDLER_NOTIFY_ERROR = 0;
	public final static int HANDLER_NOTIFY_SYNC = 1;
	public final static int HANDLER_NOTIFY_MORE = 2;
	public final static int NOTIFY_UPDATE_SYNC = 0;
	public final static int NOTIFY_UPDATE_MORE = 1;

	public final static String filename = "information.info";

	// The what value the owner chose in init; every outgoing message carries it.
	private int what;
	// Shared by getView, the request callback and the cache file; a sync replaces its contents and
	// more appends to it.
	private List<InformationEntity> lsinfo = new ArrayList<InformationEntity>();
	private boolean initialized = false;
	private Handler handler = null;
	private HttpRequestAsync httpRequest = new HttpRequestAsync();
	// Its time is what getRefreshTime returns; the header is read from and written to the first
	// 512 bytes of the cache file.
	private InformationHeader header = new InformationHeader();
	private String format_url;
	private String path;
	private String stuid;
	private ImageLoader mImageLoader;
	private Context context;

	public InformationAdapter(Context context) {
		this.context = context;
		mImageLoader = new ImageLoader(context, "/info");
	}

	// what 1 answers a refresh and what 2 answers a more, as passed to openGet. In each branch the
	// request is freed before the owner is notified.
	Handler requesthandler = new Handler() {
		@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1)// 查询是否有更新
			{
				if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					String datastring;
					datastring = httpRequest.getResponseText();
					List<InformationEntity> return_list = _parse_data(datastring);
					// null only when the reply text was empty; a reply that fails partway still
					// gives the groups parsed before the failure.
					if (return_list != null) {
						// 设置更新时间
						Date nowdateDate = new Date();
						SimpleDateFormat sdateformat = new SimpleDateFormat(
								"yyyy年MM月dd日  HH:mm:ss");
						header.time = sdateformat.format(nowdateDate);
						// A sync replaces the whole list, and the image cache is cleared along
						// with it.
						lsinfo.clear();
						for (int i = 0; i < return_list.size(); i++) {
							lsinfo.add(return_list.get(i));
						}
						_save_local();
						mImageLoader.clearCache();
						httpRequest.free();
						_send_message(HANDLER_NOTIFY_SYNC, 0);

					} else {
						httpRequest.free();
						_send_message(HANDLER_NOTIFY_ERROR, 0);
					}

				} else {
					httpRequest.free();
					_send_message(HANDLER_NOTIFY_ERROR, 0);
				}
			} else if (msg.what == 2) {
				if (msg.arg1 == HttpRequestAsync.REQUEST_SUCCEED) {
					String datastring;
					datastring = httpRequest.getResponseText();
					List<InformationEntity> return_list = _parse_data(datastring);
					if (return_list != null) {
						// 设置更新时间
						Date nowdateDate = new Date();
						SimpleDateFormat sdateformat = new SimpleDateFormat(
								"yyyy年MM月dd日  HH:mm:ss");
						header.time = sdateformat.format(nowdateDate);

						// The old size is the index of the first appended group; for example, with
						// 10 groups held and 10 received, arg2 is 10 and the new groups sit at 10
						// to 19.
						int pos = lsinfo.size();
						for (int i = 0; i < return_list.size(); i++) {
							lsinfo.add(return_list.get(i));
						}
						_save_local();
						httpRequest.free();
						_send_message(HANDLER_NOTIFY_MORE, pos);

					} else {
						httpRequest.free();
						_send_message(HANDLER_NOTIFY_ERROR, 0);
					}

				} else {
					httpRequest.free();
					_send_message(HANDLER_NOTIFY_ERROR, 0);
				}
			}
		}
	};

	/*------------------------------------------------------------
	 InformationAdapter --- init -- 初始化对象
	 ------------------------------------------------------------*/
	synchronized public void init(Handler handler, int what, String format_url,
			String path, String stuid) {
		// Only the first call takes effect; later calls keep the first handler, URL, path and id.
		if (!this.initialized) {
			this.handler = handler;
			this.what = what;
			this.format_url = format_url;
			this.path = path;
			this.stuid = stuid;
			
			// Cached groups are loaded synchronously here, before any network reply.
			String datastring = _load_local();
			List<InformationEntity> return_list = _parse_data(datastring);
			if (return_list != null) {
				for (int i = 0; i < return_list.size(); i++) {
					lsinfo.add(return_list.get(i));
				}
			}
			this.initialized = true;

			// A missing, too-short or empty cache file starts a network sync at once.
			if (return_list == null || return_list.size() == 0) {
				refresh();
			}

		}

	}

	/*------------------------------------------------------------
	 InformationAdapter --- free -- 释放资源
	 ------------------------------------------------------------*/
	synchronized public void free() {
		// The adapter stays initialized after free, so refresh or more can still start requests on
		// the emptied list.
		if (this.initialized) {
			httpRequest.free();
			if (lsinfo != null)
				lsinfo.clear();
		}
	}

	@Override
	public int getCount() {

		return lsinfo.size();
	}

	@Override
	public Object getItem(int position) {
		return lsinfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,
			View convertView, // 刚走出屏幕范围的itemView,如果不为空时，则可以利用它来节约再创建的时间
			ViewGroup parent) {

		// Each group needs at least one news item: item 0 supplies the frame's title, image and
		// article link.
		List<InformationNews> infomation_list = lsinfo.get(
				position).getItems();
		if (convertView == null) {
			// 获取系统服务,加载一个view
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					R.layout.information_frame_layout, null);
		}
		
		final String showtime = ComConvert.FormatRelativeDate(lsinfo
				.get(position).getCtime());
		final String url_image = "http://ml.example" + infomation_list.get(0).getImgurl();
		final String url_article = "http://ml.example" + infomation_list.get(0).getArticleurl();
		((TextView) convertView.findViewById(R.id.information_frame_title))
				.setText(infomation_list.get(0).getTitle());
		((TextView) convertView.findViewById(R.id.information_frame_begintime))
				.setText(showtime);
		ImageView img_frame = (ImageView) convertView
				.findViewById(R.id.information_frame_image);
		// convertView may be a recycled row, so the background is reset before the new image is
		// requested.
		img_frame.setBackgroundResource(R.color.information_frame_background);
		mImageLoader.DisplayImage(url_image, img_frame);
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,InformationNewsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url_article);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			
		});
		
		// A new InformationNewsAdapter is made on every call, so a recycled row gets the current
		// group's remaining items.
		MeasureListview listview = (MeasureListview) convertView.findViewById(R.id.information_frame_list);
		listview.setAdapter(new InformationNewsAdapter(context,infomation_list,mImageLoader));
		
		return convertView;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- refresh -- 刷新数据
	 ------------------------------------------------------------*/
	synchronized public boolean refresh() {
		boolean result = false;
		if (this.initialized) {
			if (!httpRequest.isRequesting()) {

				// A sync always asks for the newest page: page size 10 and time offset 0.
				String url = String.format(this.format_url, stuid, 10, 0);
				httpRequest.openGet(url, 0, requesthandler, 1);

				result = true;
			}
		}
		return result;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- more -- 向下滚动时加载更多
	 ------------------------------------------------------------*/
	synchronized public boolean more() {
		boolean result = false;
		if (this.initialized) {
			if (!httpRequest.isRequesting()) {
				try {
					// An empty list has no last entry to page from, so a sync is started instead,
					// but false is still returned.
					if (lsinfo.size() <= 0) {
						refresh();
						return result;
					}

					// The paging key is the last group's ctime, expected as yyyy-MM-dd HH:mm:ss; a
					// parse error is caught and makes more return false.
					String timestr = lsinfo.get(lsinfo.size() - 1).getCtime();
					SimpleDateFormat data_format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// The deprecated Date constructor counts years from 1900 and months from 0, so
					// this is 1 January 2001 00:00:00 local time.
					Date stime = new Date(101, 0, 1, 0, 0, 0);
					Date btime = data_format.parse(timestr);
					// Gives whole seconds since that base; for example, a last ctime of 2001-01-02
					// 00:00:00 gives 86400, which is sent as the time offset with page size 10.
					long offset = (btime.getTime() - stime.getTime()) / 1000;

					String url = String.format(this.format_url, stuid, 10,
							(int) offset);
					httpRequest.openGet(url, 0, requesthandler, 2);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	// Copies the groups from index from to the end; from at or past the size, or an uninitialized
	// adapter, gives an empty list.
	synchronized public List<InformationEntity> getList(int from) {

		List<InformationEntity> return_list = new ArrayList<InformationEntity>();
		if (initialized) {
			if (from < lsinfo.size()) {
				for (int i = from; i < lsinfo.size(); i++) {
					return_list.add(lsinfo.get(i));
				}
			}
		}
		return return_list;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- getRefreshTime -- 获取刷新时间
	 ------------------------------------------------------------*/
	synchronized public String getRefreshTime() {
		if (!this.initialized)
			return "";
		return header.time;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- _parse_data -- 私有函数---解析数据
	 ------------------------------------------------------------*/
	private List<InformationEntity> _parse_data(String datastr) {
		// Returns null only for null or empty input, which every caller treats as no data.
		List<InformationEntity> myinfo = null;
		if (datastr == null || datastr.length() == 0) {
			myinfo = null;
			return myinfo;
		}
		myinfo = new ArrayList<InformationEntity>();
		try {
			// Expects a JSON array of groups, each with tid, ctime, tcount and an items array of
			// news objects; tid, tcount and nid go through Integer.parseInt.
			JSONArray jsonArray = new JSONArray(datastr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobject = jsonArray.getJSONObject(i);
				InformationEntity infomodel = new InformationEntity();
				infomodel.setTid(Integer.parseInt(jobject.getString("tid")));
				infomodel.setCtime(jobject.getString("ctime"));
				infomodel.setTcount(Integer.parseInt(jobject.getString("tcount")));
				JSONArray jsonchildArray = jobject.getJSONArray("items");
				List<InformationNews> lsnews = new ArrayList<InformationNews>();
				if (jsonchildArray != null) {
					for (int j = 0; j < jsonchildArray.length(); j++) {
						JSONObject jsonchildObject = jsonchildArray
								.getJSONObject(j);
						InformationNews newsmodel = new InformationNews();
						newsmodel.setNid(Integer.parseInt(jsonchildObject.get(
								"nid").toString()));
						newsmodel.setTitle(jsonchildObject.get("title").toString());
						newsmodel.setDescription(jsonchildObject.get("description").toString());
						newsmodel.setImgurl(jsonchildObject.get("imgurl").toString());
						newsmodel.setArticleurl(jsonchildObject.get("articleurl").toString());
						newsmodel.setAuthor(jsonchildObject.get("author").toString());
						newsmodel.setCtime(jsonchildObject.get("ctime").toString());
						lsnews.add(newsmodel);
					}
				}
				infomodel.setItems(lsnews);
				myinfo.add(infomodel);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return myinfo;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- _send_message -- 发送消息
	 ------------------------------------------------------------*/
	private void _send_message(int notify, int fromindex) {
		// Before init the handler is null, and nothing is sent.
		if (handler != null) {
			Message msg = new Message();
			msg.what = this.what;
			msg.arg1 = notify;

			msg.arg2 = fromindex;
			handler.sendMessage(msg);
		}
	}

	/*------------------------------------------------------------
	 InformationAdapter --- _load_local -- 加载本地数据
	 ------------------------------------------------------------*/
	private String _load_local() {
		String content = null;
		FileInputStream fileInputStream = null;
		try {
			File file = new File(this.path, filename);
			fileInputStream = new FileInputStream(file);
			// available() is taken as the whole file size; the first 512 bytes are the header
			// block and the rest is decoded as UTF-8 JSON text.
			int length = fileInputStream.available();

			// A file shorter than the header block counts as no cache.
			if (length < 512) {
				fileInputStream.close();
				return null;
			}

			byte[] bytes_header = new byte[512];
			fileInputStream.read(bytes_header);
			header.load(bytes_header);

			byte[] buffer = new byte[length - 512];
			fileInputStream.read(buffer);
			// 解析字符串
			content = EncodingUtils.getString(buffer, "utf-8");

			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			content = null;
			try { if (fileInputStream != null) fileInputStream.close(); } catch (Exception ignored) { }
		}
		return content;
	}

	/*------------------------------------------------------------
	 InformationAdapter --- _save_local -- 保存本地数据
	 ------------------------------------------------------------*/
	private void _save_local() {
		try {
			File file = new File(this.path, filename);
			FileOutputStream outputStream = new FileOutputStream(file);
			// The header goes into a fixed 512-byte block, zero-filled after the serialized bytes,
			// so _load_local can split the file at a fixed offset.
			byte[] byte_header = new byte[512];
			header.save(byte_header);
			outputStream.write(byte_header);

			Gson gson = new Gson();
			// Each group is converted by Gson on its own, and the results are joined with commas
			// inside brackets into one JSON array for _parse_data to read back.
			String jsonstr = "[";

			for (int i = 0; i < lsinfo.size(); i++) {
				jsonstr = jsonstr + gson.toJson(lsinfo.get(i));
				if ((i + 1) != lsinfo.size())
					jsonstr = jsonstr + ",";
			}

			jsonstr += "]";

			outputStream.write(jsonstr.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*------------------------------------------------------------
	 InformationAdapter --- InformationHeader -- 信息头
	 ------------------------------------------------------------*/
	public static class InformationHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		public int flag = 0x12345678;
		public int version = 0x01;
		public String time = "";

		public void save(byte[] stream) {
			try {

				ByteArrayOutputStream byte_output = new ByteArrayOutputStream();
				ObjectOutputStream object_output = new ObjectOutputStream(
						byte_output);
				object_output.writeObject(this);
				byte[] bytes = byte_output.toByteArray();

				for (int i = 0; i < bytes.length; i++) {
					stream[i] = bytes[i];
				}

				stream[bytes.length] = 0;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Deserializes one object from the start of the block and ignores the bytes after it; on
		 * any error the current fields are kept.
		 */
		public void load(byte[] stream) {
			try {

				ByteArrayInputStream byte_input = new ByteArrayInputStream(
						stream);
				ObjectInputStream object_input = new ObjectInputStream(
						byte_input);
				InformationHeader info_new = (InformationHeader) object_input
						.readObject();

				this.flag = info_new.flag;
				this.version = info_new.version;
				this.time = info_new.time;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
