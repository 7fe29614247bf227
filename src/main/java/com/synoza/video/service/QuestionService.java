/*
 * Polls the server every minute for new teacher questions for this device. Each returned question
 * is saved through QuestionDao, and the newest datetime seen is stored so the next request starts
 * from there. When a poll yields any questions, the service posts a notification and hands the
 * batch to the static listener. onStart replaces any running timer, so repeated start commands
 * never run two polls at once; onDestroy cancels it.
 */
package com.synoza.video.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.synoza.video.R;
import com.synoza.video.db.QuestionDao;
import com.synoza.video.domain.Question;
import com.synoza.video.ui.QuestionsActivity;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionService extends Service {

    /**
     * This listener is static, so one listener serves every instance; it is called on the Timer's
     * background thread, not the main thread.
     */
    private static QuestionListener mQuestionListener;
    /**
     * This value is used as both the first delay and the period, in milliseconds.
     */
    private static final int delayTime = 60 * 1000;
    private NotificationManager notificationManager;
    private Notification notification;
    private Timer timer;
    private TimerTask timerTask;
    // 数据库操作类
    private QuestionDao dao;

    public static void setmQuestionListener(QuestionListener mQuestionListener) {
        QuestionService.mQuestionListener = mQuestionListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs before onStart, so dao and notificationManager are ready before the timer
        // task first uses them.
        dao = QuestionDao.getInstance();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    private void showNotification(List<Question> beans) {
        // 定义Notification的各种属性
        notification = new Notification(R.drawable.ic_launcher_notification, getString(R.string.notification_new_question_title), System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(this, QuestionsActivity.class);
        // SINGLE_TOP：界面已在栈顶时不重复创建
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.defaults = Notification.DEFAULT_ALL;
        notification.setLatestEventInfo(this, getString(R.string.home_title), getString(R.string.notification_new_question), contentIntent);
        // Id 0 means a new batch replaces the previous notification instead of stacking.
        notificationManager.notify(0, notification);
        if (mQuestionListener != null) {
            mQuestionListener.newQuestion(beans);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Cancelling the old timer stops a second start command from leaving a parallel poll
        // running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                MyLogUtil.e("TimerTask");
                byte[] resultByte = null;
                Map<String, String> params = new HashMap<>();
                params.put("machinecode", DeviceUtil.getImei());
                // A stored 0 means no poll has succeeded yet, so starttime is left out of the
                // request.
                Long lasttime = ShareUtil.getLong("share_question_datetime", 0L);
                if (lasttime != 0) {
                    params.put("starttime", DateUtil.format(new Date(lasttime)));
                }
                params.put("onlyteacher", "1");
                // A null response skips this tick; nothing is saved, and the next tick asks again
                // from the same time.
                resultByte = NetUtil.post(ConstantNetUtil.URL_QUESTION_RANGE, params);
                if (resultByte != null) {
                    try {
                        JSONObject resultObj = new JSONObject(new String(resultByte));
                        String result = resultObj.getString("result");
                        if (result.equals("success")) {
                            String msg = resultObj.getString("msg");
                            JSONArray array = new JSONArray(msg);
                            List<Question> beans = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                long tempTime = DateUtil.parse(obj.getString("datetime")).getTime();
                                // lasttime ends as the newest datetime seen; a stored 1000 with
                                // items at 1500 and 1200 becomes 1500.
                                if (lasttime < tempTime) {
                                    lasttime = tempTime;
                                }
                                // The question is built with id 0L, then takes the id returned by
                                // dao.save.
                                Question bean = new Question(0L, 1, obj.getString("content"), 1,
                                        tempTime);
                                bean.set_id(dao.save(bean));
                                beans.add(bean);
                            }
                            // With an empty array, lasttime is unchanged, so this writes back the
                            // same value.
                            ShareUtil.setLong("share_question_datetime", lasttime);
                            if (beans.size() > 0) {
                                QuestionService.this.showNotification(beans);
                            }
                        } else {
                            MyLogUtil.e("result failed");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyLogUtil.e("JSONObject");
                    }
                }
            }
        };
        //1分钟检测是否有新问题
        timer.schedule(timerTask, delayTime, delayTime);
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        super.onDestroy();
    }
}
