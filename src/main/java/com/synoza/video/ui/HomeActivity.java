/*
 * Main menu shown after login: shows a welcome line and routes taps on five menu rows to their
 * screens. The rows are rebuilt on every resume. Each row carries its HomeBtn as the view tag, so
 * one shared listener reads the index from the tag, picks the activity, and passes the row's name
 * as "home_func_name". An UpgradeInfo in the launching intent opens an upgrade dialog that hands
 * the info to ApkUpgradeService. The first launch seeds the study preferences and shows a one-time
 * tips dialog. Back must be pressed twice within three seconds to leave. A separate downLoadApk
 * path fetches an APK behind a progress dialog and opens the installer.
 */
package com.synoza.video.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.video.R;
import com.synoza.video.domain.HomeBtn;
import com.synoza.video.domain.UpgradeInfo;
import com.synoza.video.service.ApkUpgradeService;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.FileUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HomeActivity extends BaseFunctionActivity {

	/**
	 * Row indexes are stored in each HomeBtn and matched in mOnClickListener's switch; the
	 * on-screen order of the rows comes from initUI, not from these values.
	 */
	private final static int INDEX1 = 1;
	private final static int INDEX2 = 2;
	private final static int INDEX3 = 3;
	private final static int INDEX4 = 4;
	private final static int INDEX5 = 5;

	private TextView bar_title;
	private ImageButton btn_help;
	private LinearLayout func_container;
	private LayoutInflater mInflater;
	/**
	 * Fill-parent width and a height of 1 pixel, shared by every divider so each renders as a
	 * one-pixel line.
	 */
	private ViewGroup.LayoutParams mLayoutParams;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is always the HomeBtn that addFuncLayout attached, because only
			// addFuncLayout installs this listener.
			HomeBtn bean = (HomeBtn) v.getTag();
			Intent intent = null;
			switch (bean.getIndex()) {
			case INDEX1:
				intent = new Intent(mContext, OnlineBookActivity.class);
				break;
			case INDEX2:
				intent = new Intent(mContext, MyVideoActivity.class);
				break;
			case INDEX3:
				intent = new Intent(mContext,MyFreeLessonActivity.class);
				break;
			case INDEX4:
				intent = new Intent(mContext, AccountActivity.class);
				break;
			case INDEX5:
				 intent = new Intent(mContext,NoticeActivity.class);
				break;

			default:
				break;
			}
			// getName holds a string resource id, which is resolved to text here for the target
			// screen's "home_func_name" extra.
			intent.putExtra("home_func_name", getString(bean.getName()));
			startActivity(intent);
		}

	};
	private TextView tv_welcome;
	private ProgressBar pd;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		mContext = this;
		tv_welcome = (TextView) findViewById(R.id.tv_welcome);
		String phoneName = ShareUtil.getString("phoneno", "");
		// phoneno is written by LoginActivity on a successful login; if it is missing, the
		// greeting shows an empty name.
		tv_welcome.setText("欢迎您："+phoneName+"，祝您学习愉快！");
		mInflater = LayoutInflater.from(this);
		mLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_title.setText(R.string.home_title);
		btn_help = (ImageButton) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, HelpActivity.class));

			}
		});

		// When the launching intent has no "upgrade_info" extra this is null and no upgrade dialog
		// appears.
		UpgradeInfo info = (UpgradeInfo) getIntent().getParcelableExtra("upgrade_info");
		if (info != null) {
			MyLogUtil.e("url = " + info.getUrl());
			showUpgradeDialog(info);
		}

		// Runs once per install: the flag is set to 1 before the defaults and the dialog, so only
		// a launch that still reads 0 applies the study defaults and shows the tips.
		if (ShareUtil.getInt("install_init", 0) == 0) {
			ShareUtil.setInt("install_init", 1);
			ShareUtil.setInt("study_auto_voice", 1);
			ShareUtil.setInt("study_show_phonetic", 1);
			ShareUtil.setInt("study_memory_mode", 1);

			View view = LayoutInflater.from(this).inflate(R.layout.dialog_tips, null);
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			((TextView) view.findViewById(R.id.title)).setText(R.string.label_wxts);
			TextView content = (TextView) view.findViewById(R.id.content);
			String stuname = ShareUtil.getString("phoneno", "");
			String email = ShareUtil.getString("email", "");
			content.setText("欢迎您进入清华在线考研微课程，您的登录手机是"+stuname+",邮箱是"+email+",请牢记,如果忘记请在\"我的账户\"中查看。\n祝您学习之旅愉快:)");
			Button btn_close = (Button) view.findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(view);
			// Sized from the inherited screenWidth and screenHeight at 90% and 40%; for example,
			// 1080x1920 gives 972x768.
			dialog.getWindow().setLayout((int) (screenWidth * 0.9), (int) (screenHeight * 0.4));
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The menu is rebuilt on every resume, which is why initUI clears the container before
		// adding rows.
		initUI();
	}

	private void showUpgradeDialog(final UpgradeInfo info){
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View view = getLayoutInflater().inflate(R.layout.dialog_upgrade,null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.dialog_tips);
		TextView version = (TextView) view.findViewById(R.id.version);
		version.setText(info.getVersionName());
		TextView desc = (TextView) view.findViewById(R.id.desc);
		// The server text marks line breaks with "##", and each one becomes a newline.
		desc.setText(info.getContent().replace("##","\n"));
		Button btn_left = (Button) view.findViewById(R.id.btn_left);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btn_right = (Button) view.findViewById(R.id.btn_right);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The download is passed to ApkUpgradeService together with the same UpgradeInfo,
				// so this path does not drive progressDialog.
				Intent intent = new Intent(HomeActivity.this,ApkUpgradeService.class);
				intent.putExtra("upgrade_info",info);
				startService(intent);
			}
		});

		dialog.setContentView(view);
		// 90% of the width and 50% of the height; for example, 1080x1920 gives 972x960.
		dialog.getWindow().setLayout((int) (screenWidth * 0.9),
				(int) (screenHeight * 0.5));
		dialog.show();
	}

	private void initUI() {
		func_container = (LinearLayout) findViewById(R.id.func_container);

		// Clearing first keeps exactly five rows and five dividers however many times onResume
		// runs.
		func_container.removeAllViews();
		// 在线书籍，下载视频，免费课程，账户通知
		func_container.addView(addFuncLayout(new HomeBtn(INDEX1,
				R.string.homegrid1, R.string.homegrid1, R.drawable.btn_home1)));
		func_container.addView(addDivider(), mLayoutParams);
		func_container.addView(addFuncLayout(new HomeBtn(INDEX2,
				R.string.homegrid2, R.string.homegrid2, R.drawable.btn_home2)));
		func_container.addView(addDivider(), mLayoutParams);
		// The third row pairs INDEX3 with the homegrid5 string and btn_home5 icon, and the fourth
		// pairs INDEX4 with homegrid3. Navigation follows the index, not the resource numbering.
		func_container.addView(addFuncLayout(new HomeBtn(INDEX3,
				R.string.homegrid5, R.string.homegrid5, R.drawable.btn_home5)));
		func_container.addView(addDivider(), mLayoutParams);
		func_container.addView(addFuncLayout(new HomeBtn(INDEX4,
				R.string.homegrid3, R.string.homegrid3, R.drawable.btn_home3)));
		func_container.addView(addDivider(), mLayoutParams);
		func_container.addView(addFuncLayout(new HomeBtn(INDEX5,
				R.string.homegrid4, R.string.homegrid4, R.drawable.btn_home4)));
		func_container.addView(addDivider(), mLayoutParams);
	}

	/**
	 * Inflates one row, sets the icon as the image's background and the name as its text, then
	 * attaches the bean as the tag and the shared listener that reads it.
	 */
	private View addFuncLayout(HomeBtn bean) {
		View view = mInflater.inflate(R.layout.home_func, null);
		ImageView fun_icon = (ImageView) view.findViewById(R.id.fun_icon);
		TextView name = (TextView) view.findViewById(R.id.name);
		fun_icon.setBackgroundResource(bean.getImgRes());
		name.setText(bean.getName());
		view.setTag(bean);
		view.setOnClickListener(mOnClickListener);
		return view;
	}

	/**
	 * A plain ImageView filled with the divider color; its one-pixel height comes from
	 * mLayoutParams passed to addView.
	 */
	private ImageView addDivider() {
		ImageView divider = new ImageView(this);
		divider.setBackgroundResource(R.color.bg_list_divide);
		return divider;
	}

	/**
	 * Time of the last back press that showed the hint; starting at 0 means the first press always
	 * shows it.
	 */
	private long ltime = 0;

	@Override
	public void onBackPressed() {
		long ctime = System.currentTimeMillis();
		// For example, presses at 10000 and 12500 ms: the first stores 10000 and shows the toast;
		// the second comes 2500 ms later, which is not over 3000, so the activity closes. A press
		// exactly 3000 ms later also closes it because the test is strictly greater.
		if ((ctime - ltime) > 3000) {
			ltime = ctime;
			Toast.makeText(GlobalApplication.mContext,
					getString(R.string.home_back_tips), Toast.LENGTH_SHORT)
					.show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The download starts only for a non-null info.
	 */
	private void update(UpgradeInfo info) {
		if (info != null) {
			downLoadApk(info);
		}
	}

	/**
	 * 下载apk文件
	 */
	private void downLoadApk(final UpgradeInfo info) {
		// 下载文件
		showProgress(info);
		HttpUtils httpUtils = new HttpUtils();
		String url = info.getUrl();
		// getFilePath empties and recreates the update directory, so the download writes into a
		// directory without earlier files.
		final String filePath = getFilePath(info);
		httpUtils.download(url, filePath, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// The dialog is left showing once the download completes, but it now becomes
				// cancelable so the user can close it.
				progressDialog.setCancelable(true);

				if (new File(filePath).exists()) {

					Uri uri = Uri.fromFile(new File(filePath));
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.setAction(Intent.ACTION_VIEW);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(it);
				} else {
					MyLogUtil.e("update：=============文件不存在=============");
				}

			}

			@Override
			public void onFailure(HttpException e, String s) {
				ToastUtil.showToastSafe("网络异常");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// Scales bytes to 0–100 to match setMax(100); for example, 2.5 MB of 10 MB gives
				// (int)(0.25 * 100) = 25. Casting to double first avoids integer division, which
				// would stay at 0 until completion.
				int currentProgress = (int) (((double) current / total) * 100);
				progressDialog.setProgress(currentProgress);
			}

		});
	}

	private String getFilePath(UpgradeInfo info) {
		// 删除旧APK安装文件
		String dir_update = Environment.getExternalStorageDirectory()
				+ "/synoza/video/update/";
		// FileUtil removes the whole update directory, and the next lines recreate it, so earlier
		// installer files are cleared before each download.
		FileUtil.deleteFile(new File(dir_update));
		File file = new File(dir_update);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The file name is the URL's last path segment with its final extension replaced by .apk;
		// for example, a URL ending in app_v2.1.zip gives app_v2.1.apk.
		String fileName = info.getUrl().substring(info.getUrl().lastIndexOf('/') + 1);
		String targetFileName = fileName.substring(0, fileName.lastIndexOf("."));
		return dir_update + targetFileName + ".apk";

	}

	/**
	 * 设置Dialog，显示进度
	 */
	private void showProgress(UpgradeInfo info) {
		// Kept in a field because the download callbacks update its progress and make it
		// cancelable.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		// 将进度条设置成水平
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 设置Dialog标题
		progressDialog.setTitle("版本升级");
		// 设置Dialog信息
		progressDialog.setMessage("正在下载新版本安装包...");
		// 设置Dialog图标
		progressDialog.setIcon(R.drawable.ic_launcher);
		// 设置进度
		progressDialog.setProgress(0);
		// 是否能够取消,此处设置不可以取消
		progressDialog.setCancelable(false);
		// 将Dialog显示出来
		progressDialog.show();
	}

}
