/*
 * Shows the videos of one course in a list and lets the user play them, offering on load to resume
 * the last one watched. onCreate reads the course from the intent and starts LoadDetailAsyncTask,
 * which posts the course id and device details and parses the JSON reply into videos. On success
 * onPostExecute messages mhandler, which attaches the adapter and then runs CheckLastLook. Each
 * row's play button checks the connection type before play starts CCPlayerActivity. play also
 * stores a "bid,kid" record under "study_last_video", which CheckLastLook reads on a later visit.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.VideoDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.Video;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyVideoActivity extends BaseFunctionActivity {

    private ImageView bottom_line;

    private List<Video> infos;
    /**
     * Null until LoadDetailAsyncTask succeeds; MyAdapter and CheckLastLook read it, so neither may
     * run before that task has filled it.
     */
    private List<Video> videos;
    private ListView listview;
    private MyAdapter mAdapter;

    private ProgressDialog loadbookDialog;

    /**
     * The course passed in under "book_info". The intent must carry it, since its title and bid
     * are read at once and it is forwarded to the player.
     */
    private SingleContentBean mWordBook;

    private ProgressDialog mProgressDialog;

    private VideoDao mVideoDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_video);
        mContext = this;

        mWordBook = (SingleContentBean) getIntent().getSerializableExtra(
                "book_info");

        initTitleBar(true, mWordBook.getTitle(), null);

        initUI();

        // Loading starts only after initUI, because the task's success path uses listview and
        // mAdapter through mhandler.
        new LoadDetailAsyncTask().execute();
    }

    private void initUI() {
        infos = new ArrayList<Video>();
        mAdapter = new MyAdapter();
        listview = (ListView) findViewById(R.id.listview);
        bottom_line = (ImageView) findViewById(R.id.bottom_line);
    }

    /**
     * Attaches the adapter only after the data arrives, because MyAdapter.getCount reads videos,
     * which holds no list before the load finishes.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // 01:加载数据完成
            case 1:
                listview.setAdapter(mAdapter);
                listview.setCacheColorHint(0);// 解决listview拖动时候的背景问题
                listview.setOnItemClickListener(mOnItemClickListener);
                mAdapter.notifyDataSetChanged();
                // Runs after the list is bound, so the resume dialog appears over a filled list.
                CheckLastLook();
                break;
            default:
                break;
            }
        };
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        }
    };

    /**
     * Records the chosen video before launching the player, so that the next visit can offer it
     * again through CheckLastLook.
     */
    private void play(Video bean) {
        // Stored as bid and kid joined by a comma; CheckLastLook compares only the part after the
        // comma. For example, bid 12 and kid 5 give "12,5".
        ShareUtil.setString("study_last_video", bean.getBid() + ","
                + bean.getKid());
        ShareUtil.getString("study_last_video", "");

        Intent intent = new Intent(this, CCPlayerActivity.class);
        intent.putExtra("video_info", bean);
        intent.putExtra("book_info", mWordBook);
        startActivity(intent);
    }

    /**
     * The video found by CheckLastLook. It is a field so that the positive-button listener can
     * pass it to play.
     */
    Video last = null;

    /**
     * Looks up the stored record in videos and, if a video matches, asks whether to continue it.
     * An empty record does nothing.
     */
    private void CheckLastLook() {
        String record = ShareUtil.getString("study_last_video", "");
        if (!"".equals(record)) {
            // With "12,5", split gives ["12", "5"], and each video whose kid written as a string
            // equals "5" is a match.
            String[] split = record.split(",");
            for (Video videoBean : videos) {
                if (split[1].equals(videoBean.getKid() + "")) {
                    // The loop does not stop at the first match, so if several videos share the
                    // kid, the last one in the list is kept.
                    last = videoBean;
                }
            }
            // No dialog is shown when no loaded video matches the stored kid.
            if (last != null) {
                new AlertDialog.Builder(this)
                        .setTitle(
                                getResources().getString(R.string.dialog_tips))
                        .setMessage(
                                getResources().getString(
                                        R.string.dialog_mybook_continue)
                                        + "《" + last.getTitle() + "》?")
                        .setPositiveButton(
                                getResources()
                                        .getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        play(last);

                                    }

                                })
                        .setNegativeButton(
                                getResources().getString(R.string.dialog_quxiao),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
            }
        }
    }

    /**
     * Binds videos to rows of study_video_item, showing each title with a play button.
     */
    private class MyAdapter extends BaseAdapter {

        private ViewHolder viewHolder;

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            final Video bean = videos.get(position);
            // Rows are reused: a new view is inflated and its holder stored as the tag only when
            // there is no view to recycle.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.study_video_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.title);
                viewHolder.play = (ImageButton) convertView
                        .findViewById(R.id.play);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.title.setText(bean.getTitle());
            // The listener is set again on every call because a recycled row now shows a different
            // video; without this the button would play the row's earlier video.
            viewHolder.play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Chooses by connection type: Wi-Fi plays at once, -1 only shows a toast, and
                    // mobile data asks for confirmation first. Any other type does nothing.
                    int connType = NetUtil.getAPNType();
                    switch (connType) {
                    case ConnectivityManager.TYPE_WIFI:
                        play(bean);
                        break;
                    case -1:
                        ToastUtil.showToast("您的手机暂无网络，无法播放。");
                        break;
                    // The confirmation names the video's title, and only the positive button calls
                    // play.
                    case ConnectivityManager.TYPE_MOBILE:
                        new AlertDialog.Builder(StudyVideoActivity.this)
                                .setTitle(
                                        getResources().getString(
                                                R.string.dialog_tips))
                                .setMessage(
                                        "检测到您的网络不是wifi网络，在线播放视频会消耗极大的流量，您确定播放'"
                                                + bean.getTitle() + "'吗？")
                                .setPositiveButton(
                                        getResources()
                                                .getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                play(bean);
                                            }

                                        })
                                .setNegativeButton(
                                        getResources().getString(
                                                R.string.dialog_quxiao),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }

                                        }).show();
                        break;
                    default:
                        break;
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the ids are not tied to the videos.
            return position;
        }

        class ViewHolder {
            TextView title;
            ImageButton play;
        }
    }

    /**
     * 书籍课程数据加载
     */
    private class LoadDetailAsyncTask extends
            AsyncTask<Void, Void, AsyncTaskMessage> {

        @Override
        protected void onPreExecute() {
            // Shown while the request runs; onPostExecute dismisses it before handling the result.
            loadbookDialog = UIUtil.showProgressDialog(StudyVideoActivity.this,
                    loadbookDialog,
                    getResources().getString(R.string.progress_booklist));
        }

        @Override
        protected AsyncTaskMessage doInBackground(Void... arg0) {
            AsyncTaskMessage message = new AsyncTaskMessage();

            // LinkedHashMap keeps the parameters in the order they are put.
            Map<String, String> params = new LinkedHashMap<String, String>();
            // Falls back to uid 0 when none is stored.
            int uid = ShareUtil.getInt("uid", 0);
            params.put("machinecode", DeviceUtil.getImei());
            params.put("versioncode", PickVersionName
                    .getVersionName(StudyVideoActivity.this));
            params.put("uid", "" + uid);
            params.put("bid", mWordBook.getBid());

            // A null reply is handled as a network error below.
            byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_DETAILGETBOOKS, params);
            if (resultByte != null) {
                try {

                    JSONObject resultObj = new JSONObject(new String(resultByte));
                    String result = resultObj.getString("result");
                    // msg is read before result is checked, so a reply without msg raises
                    // JSONException and ends in the error_net path, even when result is "success".
                    String msg = resultObj.getString("msg");

                    // Only the exact string "success" counts as success; any other value passes
                    // the server's msg on as the error text.
                    if (result.equals("success")) {
                        String data = resultObj.getString("data");

                        JSONArray bookArray = new JSONArray(data);

                        // A new list replaces any earlier one, and it is filled here on the
                        // background thread before onPostExecute reads it.
                        videos = new ArrayList<Video>();

                        for (int i = 0; i < bookArray.length(); i++) {
                            JSONObject bookObj = bookArray.optJSONObject(i);

                            String bid = bookObj.getString("bid");
                            String title = bookObj.getString("title");
                            String pathurl = bookObj.getString("url");
                            String lid = bookObj.getString("lid");

                            Video video = new Video(Long.parseLong(lid), Long
                                    .parseLong(bid), title, pathurl);
                            videos.add(video);
                        }
                        // what stays at its default unless parsing has finished, and onPostExecute
                        // checks for 1.
                        message.what = 1;

                    } else {
                        message.desc = msg;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported with the same text as a missing reply.
                    message.desc = getResources().getString(R.string.error_net);
                }
            } else {
                message.desc = getResources().getString(R.string.error_net);
            }
            return message;
        }

        @Override
        protected void onPostExecute(AsyncTaskMessage message) {
            loadbookDialog.dismiss();
            if (message.what == 1) {// 请求数据成功
                // A successful reply with no videos does not bind the list; a dialog shows instead
                // and closes the screen when confirmed.
                if (videos.size() != 0) {
                    Message msg = new Message();
                    msg.what = 1;
                    mhandler.sendMessage(msg);
                } else {
                    new AlertDialog.Builder(StudyVideoActivity.this)
                            .setTitle(R.string.dialog_tips)
                            .setMessage(
                                    getResources().getString(
                                            R.string.dialog_download_null))
                            .setPositiveButton(R.string.dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            StudyVideoActivity.this
                                                    .onBackPressed();
                                        }
                                    }).show();
                }
            } else {
                // desc holds either the server's msg or the error_net text, depending on which
                // branch failed.
                UIUtil.showAlertDialog(StudyVideoActivity.this, message.desc);
            }
        }
    }
}
