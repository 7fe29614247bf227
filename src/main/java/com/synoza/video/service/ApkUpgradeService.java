/*
 * Downloads an upgrade APK and opens the package installer once the file is on disk.
 * onStartCommand reads an UpgradeInfo extra and registers the completion receiver. It then calls
 * downLoadApk, which names the file after the URL's last path segment, enqueues a DownloadManager
 * request into the public Downloads directory and keeps the returned id. The receiver matches
 * completion broadcasts against that id, rebuilds the path from targetFileName and launches the
 * installer. DownloadThread is a second route: it downloads with FileDownloader and posts progress
 * to the handler, which shares barMax, barSize and notification with it.
 */
package com.synoza.video.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.synoza.video.R;
import com.synoza.video.domain.UpgradeInfo;
import com.synoza.video.download.DownloadProgressListener;
import com.synoza.video.download.FileDownloader;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.FileUtil;
import com.synoza.video.utils.MyLogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApkUpgradeService extends Service {

	//使用DownloadManager进行下载
	private DownloadManager downloadManager;
	//唯一标识，代表每次下载的id，用于判断是哪次下载,并且检查下载的状态
	private long id;
	//目标文件
	private String target;
	//apk文件名
	private String targetFileName;
	//查询下载状态和进度的标识
	private DownloadManager.Query query;
	private PendingIntent mPendingIntent;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * barMax and barSize are written on the download thread and read by the handler; for example,
	 * 512 of 2048 bytes gives 0.25 and shows 25%.
	 */
	private int barMax = 0;
	private int barSize = 0;

	/**
	 * A Handler built without a Looper binds to the thread that creates the service, so these
	 * notification updates run on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case ConstantNetUtil.DOWNLOAD_SUCCESS:
					File downloadedFile = (File) msg.obj;
					Uri uri = Uri.fromFile(downloadedFile);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.addCategory(Intent.CATEGORY_DEFAULT);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					mPendingIntent = PendingIntent.getActivity(ApkUpgradeService.this,
							0, installIntent, 0);
					notification.defaults = Notification.DEFAULT_SOUND;
					notification.contentIntent = mPendingIntent;
					notification.contentView.setTextViewText(R.id.percent, getString(R.string.text_gct_update_success));
					notification.contentView.setViewVisibility(R.id.progressBar, View.GONE);
					// Every update uses notification id 0, so each call replaces the same entry
					// instead of adding one.
					notificationManager.notify(0, notification);
					startService(installIntent);
					stopSelf();
					break;
				case ConstantNetUtil.DOWNLOAD_ING:
					// The cast to float comes before the division; with integer division, anything
					// short of the full size would show 0%.
					float progress = (float) barSize / barMax;
					int percent = (int) (progress * 100);
					notification.contentView.setProgressBar(R.id.progressBar, barMax, barSize, false);
					notification.contentView.setTextViewText(R.id.percent, percent + "%");
					notificationManager.notify(0, notification);
					break;
				case ConstantNetUtil.DOWNLOAD_FALL:
					notification.contentView.setViewVisibility(R.id.progressBar, View.GONE);
					notification.contentView.setTextViewText(R.id.percent, getString(R.string.text_gct_update_fail));
					notificationManager.notify(0, notification);
					stopSelf();
					break;
				default:
					stopSelf();
					break;
			}
		}
	};

	private class DownloadThread extends Thread {
		private UpgradeInfo info;

		public DownloadThread(UpgradeInfo info) {
			this.info = info;
		}

		@Override
		public void run() {

			try {
				// Deleting the directory and then recreating it means only the APK from this run
				// is left in it.
				FileUtil.deleteFile(new File(Environment.getExternalStorageDirectory() + "/synoza/video/other/"));//下载之前删除旧目录
				File file = new File(Environment.getExternalStorageDirectory() + "/synoza/video/other/");
				if (!file.exists())//判断目录是否存在
					file.mkdirs();//不存在重建
				// The name is the text after the last '/', so "a/b/Video_2.apk" gives
				// "Video_2.apk" and then "Video_2"; a name with no '.' makes substring throw, and
				// the catch below reports that as DOWNLOAD_FALL.
				String filename = info.getUrl().substring(
						info.getUrl().lastIndexOf('/') + 1);
				final String targetFileName = filename.substring(0,
						filename.lastIndexOf("."));
				FileDownloader loader = new FileDownloader(
						Environment.getExternalStorageDirectory()
								+ "/synoza/video/other/", info
						.getUrl(), targetFileName, 5
						, ".apk");
				// barMax must be set before download starts, because the listener decides success
				// by comparing against it.
				barMax = loader.getFileSize();
				loader.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(int size) {
						Message msg = handler.obtainMessage();
						barSize = size;
						// Success is signalled only when the reported size equals the full size
						// exactly; every other report is sent as progress.
						if (size == barMax) {
							File targetFile = new File(Environment.getExternalStorageDirectory()
									+ "/synoza/video/other/" + targetFileName + ".apk");
							msg.what = ConstantNetUtil.DOWNLOAD_SUCCESS;
							msg.obj = targetFile;
							handler.sendMessage(msg);
						} else {
							msg.what = ConstantNetUtil.DOWNLOAD_ING;
							handler.sendMessage(msg);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage();
				msg.what = ConstantNetUtil.DOWNLOAD_FALL;
				handler.sendMessage(msg);
			}
		}

	}

	;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; with no UpgradeInfo the
		// service stops at once.
		UpgradeInfo info = intent == null ? null : intent.getParcelableExtra("upgrade_info");
		if (info != null) {
			//注册下载监听
			registerReceiver(receiver,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			//进行下载操作
			downLoadApk(info);
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void downLoadApk(UpgradeInfo info) {
		//创建目标文件路径
		String dir_other = Environment.getExternalStorageDirectory() + "/synoza/video/other/";//下载之前删除旧目录
		// This directory is cleared, but the request below saves to the public Downloads
		// directory; the target built here is only logged, and the receiver overwrites it later.
		FileUtil.deleteFile(new File(dir_other));
		File file = new File(dir_other);
		if (!file.exists())//判断目录是否存在
			file.mkdirs();//不存在重建
		final String filename = info.getUrl().substring(
				info.getUrl().lastIndexOf('/') + 1);
		targetFileName = filename.substring(0,
				filename.lastIndexOf("."));
		target = dir_other + targetFileName + ".apk";
		MyLogUtil.i("target= " + target);
		//获取系统服务Context.DOWNLOAD_SERVICE，获得DownloadManager实例
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		//设置下载地址
		Uri url = Uri.parse(info.getUrl());
		DownloadManager.Request request = new DownloadManager.Request(url);
		//设置允许使用的网络类型，这里是移动网络和wifi都可以
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		//漫游时不允许下载
		request.setAllowedOverRoaming(false);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The extension from the URL (for example "apk") is mapped to a MIME type; for an unknown
		// extension the lookup returns null.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(url.toString()));
		//设置下载文件的类型
		request.setMimeType(mimeString);
		//在通知栏中显示正在下载，未下载完毕的时候显示在上面，下载完后显示在下面
		request.setShowRunningNotification(true);
		//设置在下载管理界面中可见
		request.setVisibleInDownloadsUi(true);
		//设置下载后文件存放的位置
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetFileName + ".apk");
		//设置通知标题
		request.setTitle("GCT更新下载");

		//将下载请求放入队列，返回一个下载ID
		id = downloadManager.enqueue(request);
	}

	//查询下载状态
	private void queryDownloadStatus() {
		// PAUSED and PENDING have no break and fall through to RUNNING, so all three only log;
		// FAILED removes the download and stops the service.
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
				case DownloadManager.STATUS_PAUSED:
					Log.v("down", "STATUS_PAUSED");
				case DownloadManager.STATUS_PENDING:
					Log.v("down", "STATUS_PENDING");
				case DownloadManager.STATUS_RUNNING:
					//正在下载，不做任何事情
					Log.v("down", "STATUS_RUNNING");
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					//完成
					Log.v("down", "下载完成");
					break;
				case DownloadManager.STATUS_FAILED:
					//清除已下载的内容
					Log.v("down", "STATUS_FAILED");
					downloadManager.remove(id);
					stopSelf();
					break;
			}
		}
		// The cursor is closed whether or not a row was found for the id.
		c.close();
	}

	@Override
	public void onDestroy() {
		// downloadManager is set only in downLoadApk, which always runs right after
		// registerReceiver, so a non-null value means the receiver is registered; unregistering a
		// receiver that is not registered throws.
		if (downloadManager != null) { // 下载时注册了下载监听
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	//对应的广播接收者用于接收下载成功事件
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is returned when the broadcast has no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == id) {//判断是否是此软件下载的任务完成
				Log.v("intent", "=============BroadcastReceiver=============" + intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1));
				/*
				 * 处理 ： 启动下载好的文件
				 */
				target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + targetFileName + ".apk";
				File apkFile = new File(target);
				if (apkFile.exists()) {
					Uri uri = Uri.fromFile(new File(target));
					Intent it = new Intent();
					// Starting an activity from a receiver or service context requires
					// FLAG_ACTIVITY_NEW_TASK.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.setAction(Intent.ACTION_VIEW);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(it);
					// The service stops only after the installer is launched; if the file is
					// missing, it keeps running with the receiver still registered.
					stopSelf();
				} else {
					Log.v("intent", "=============文件不存在=============");
				}
			}
		}
	};

	//encode解决url中中文的问题
	public String encode(String string) {
		String[] split = string.split("/");
		for (int i = 1; i < split.length; i++) {
			try {
				split[i] = URLEncoder.encode(split[i], "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			split[0] = split[0] + "/" + split[i];
		}
		// URLEncoder turns spaces into '+' and a literal '+' into "%2B", so this replace only
		// changes the encoded spaces.
		split[0] = split[0].replaceAll("\\+", "%20");// 处理空格
		return split[0];
	}
}
