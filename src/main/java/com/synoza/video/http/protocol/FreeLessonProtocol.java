/*
 * Parses the freelesson/list server response into a list of Video objects that carry only a title
 * and a url. When result equals success, each element of the data array becomes one Video, in
 * order. Any other result, or any JSON error, shows a toast instead.
 */
package com.synoza.video.http.protocol;

import com.synoza.video.domain.Video;
import com.synoza.video.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共课
 *
 */
public class FreeLessonProtocol extends BaseProtocol<List<Video>> {

	/**
	 * Reassigned on every parse, so the list returned by one call is not reused by the next call.
	 */
	private ArrayList<Video> mData;

	@Override
	protected String getKey() {
		return "freelesson/list";
	}

	@Override
	protected List<Video> parseFromJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String result = object.getString("result");
			if (result.equals("success")) {
				String data = object.getString("data");
				JSONArray jsonArray = new JSONArray(data);
				mData = new ArrayList<Video>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.optJSONObject(i);
					String title = obj.getString("title");
					String url = obj.getString("url");
					Video freeLessonBean = new Video();
					freeLessonBean.setTitle(title);
					freeLessonBean.setUrl(url);
					mData.add(freeLessonBean);
				}
			}else {
				ToastUtil.showToastSafe("网络或服务器异常");
				mData = null;
			}
		} catch (JSONException e) {
			ToastUtil.showToast("网络或服务器异常.");
			e.printStackTrace();
			mData = null;
		}
		// A failure returns null, never a partial or earlier list.
		return mData;
	}

}
