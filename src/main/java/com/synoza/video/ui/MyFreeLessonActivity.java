/*
 * Fetches the free lesson videos from the network in a background task, lists them, and plays a
 * chosen one in CCPlayerActivity with a SingleContentBean whose ccfree is 1. onCreate prepares the
 * adapter and list. MyAsyncTask shows a progress dialog and fills mData off the main thread. It
 * then either attaches the adapter and checks for a resume record, or shows a dialog that leaves
 * the screen. play stores the video's bid and kid under "study_last_video", and checkLastRecord
 * reads that value back to offer resuming the same video. A row's play button checks the
 * connection type before playing.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.Video;
import com.synoza.video.http.protocol.FreeLessonProtocol;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.List;

/**
 * 类名：MyFreeLessonActivity
 * 描述：我的免费(尝试)课程
 */
public class MyFreeLessonActivity extends BaseFunctionActivity {

    private ListView listView;
    private MyTestClassAdapter mAdapter;
    /**
     * Set only by the background task and read by the adapter, which is attached only after this
     * list is known to be non-empty.
     */
    private List<Video> mData;
    /**
     * Passed to UIUtil.showProgressDialog and replaced by what it returns; onPostExecute dismisses
     * it.
     */
    private ProgressDialog mLoadbookDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mytestclass);
        mContext = this;
        initUI();
        initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);

        new MyAsyncTask().execute();
    }

    private void initUI() {
        // The adapter is created here, but it is set on the list only in onPostExecute, once mData
        // holds items.
        mAdapter = new MyTestClassAdapter();
        listView = (ListView) findViewById(R.id.lv_freelesson);
    }

    private void play(Video bean){
        //记录这次播放的课程
        ShareUtil.setString("study_last_video", bean.getBid() + "," + bean.getKid());
        ShareUtil.getString("study_last_video", "");
        Intent intent = new Intent(this, CCPlayerActivity.class);
        intent.putExtra("video_info", bean);
        //标记为免费课程
        SingleContentBean workBean = new SingleContentBean();
        workBean.setCcfree(1);
        intent.putExtra("book_info",workBean);
        startActivity(intent);
    }

    /**
     * Kept as a field so the resume dialog's OK listener can pass the matched video to play.
     */
    private Video last = null;
    private void checkLastRecord() {
        String str = ShareUtil.getString("study_last_video", "");
        if(!TextUtils.isEmpty(str)){
            // With "12,345" stored, arr[1] is "345" and is compared as text with each video's kid;
            // the bid part is not used. If several videos match, the last one in the list is kept.
            String[] arr = str.split(",");
            for(Video videoBean : mData){
                if(arr[1].equals("" + videoBean.getKid())){
                    last = videoBean;
                }
            }

            // OK plays the video, which stores the record again. Cancel clears the record, so the
            // offer is not made on the next visit.
            if(last != null){
                new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.dialog_tips))
                        .setMessage(getResources().getString(R.string.dialog_mybook_continue) + "《" + last.getTitle() + "》?")
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                play(last);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_quxiao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ShareUtil.setString("study_last_video", "");
                            }
                        })
                        .show();
            }
        }
    }

    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mLoadbookDialog = UIUtil.showProgressDialog(mContext, mLoadbookDialog
                    , getResources().getString(R.string.progress_booklist));
        }

        @Override
        protected Void doInBackground(Void... params) {
            FreeLessonProtocol protocol = new FreeLessonProtocol();
            // Runs off the main thread; the result goes straight into mData, which onPostExecute
            // reads on the main thread.
            mData = protocol.load();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mLoadbookDialog.dismiss();
            // A null result and an empty result are handled the same way: a dialog whose OK button
            // leaves the screen.
            if (mData != null && mData.size() != 0) {
                listView.setAdapter(mAdapter);
                checkLastRecord();
            } else {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.dialog_tips)
                        .setMessage(getResources().getString(R.string.dialog_download_null))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MyFreeLessonActivity.this.onBackPressed();
                            }
                        })
                        .show();
            }
        }
    }

    private class MyTestClassAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // bean is final so the click listener keeps this row's video; a new listener is set on
            // every bind, so a reused row plays the video it now shows.
            final Video bean = mData.get(position);
            ViewHolder holder;
            if(convertView != null){
                holder = (ViewHolder) convertView.getTag();
            }else{
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.study_video_item, null);
                holder.tv_title = (TextView) convertView.findViewById(R.id.title);
                holder.iv_play = (ImageView) convertView.findViewById(R.id.play);
                convertView.setTag(holder);
            }
            holder.tv_title.setText(mData.get(position).getTitle());
            //addvideoplay
            holder.iv_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int connType = NetUtil.getAPNType();
                    // -1 means there is no network and shows a toast. Mobile data asks for
                    // confirmation before playing, and wifi plays at once. Any other type matches
                    // no case, so nothing plays.
                    switch (connType){
                        case -1:
                            ToastUtil.showToast("您的手机暂无网络，无法播放。");
                            break;
                        case ConnectivityManager.TYPE_MOBILE://代表在使用2G,3G,4G等，与wifi做出区别提示
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.dialog_tips)
                                    .setMessage("检测到您的网络不是wifi网络，在线播放视频会消耗极大的流量，您确定播放\'" + bean.getTitle() + "\'吗？")
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            play(bean);
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_quxiao, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            play(bean);
                            break;
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Holds a row's title and play button in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView tv_title;
        ImageView iv_play;
    }
}
