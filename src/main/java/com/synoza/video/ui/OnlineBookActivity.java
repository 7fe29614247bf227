/*
 * Lists the books and video courses offered by the server, grouped by category, and runs the
 * purchase flow for them. LoadBookAsyncTask posts the device and user identifiers, parses the
 * nested JSON into the shared maps field, and then initUI builds one section per category, with
 * each row tagged by its SingleContentBean. Tapping a row opens a detail dialog. Tapping its buy
 * button either submits a zero-price order through PayZeroAsyncTask and CheckOrderTask, or opens
 * OrderDetailActivity and handles the reply in onActivityResult. Both paths mark the row as
 * bought. The fields temp, payBid, payInfo and payorderID carry the chosen item and its order
 * between these asynchronous steps. A download thread writes progress into currentDownBook, and a
 * main-thread handler redraws that row through updateItem.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.pay.demo.Result;
import com.synoza.video.R;
import com.synoza.video.db.WordBookDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.WordBook;
import com.synoza.video.domain.WordBookDownload;
import com.synoza.video.download.DownloadProgressListener;
import com.synoza.video.download.FileDownloader;
import com.synoza.video.download.JsonHelper;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.ConstantUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.EncryptUtil;
import com.synoza.video.utils.FileUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;
import com.synoza.video.utils.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBookActivity extends BaseFunctionActivity {

	/**
	 * The book being downloaded. The download thread writes it and the main-thread handler reads
	 * it. While it is non-null, onBackPressed refuses to leave, and updateItem clears it once a
	 * finished or failed state is drawn.
	 */
	private WordBookDownload currentDownBook;

	private DownloadThread mDownloadThread;

	/**
	 * Maps a category name to its items. LinkedHashMap keeps the server's category order, so
	 * initUI draws the sections in that order. The load task replaces it as a whole.
	 */
	private LinkedHashMap<String, List<SingleContentBean>> maps;

	private LinearLayout container;

	/**
	 * mProgressDialog is shared by PayZeroAsyncTask and CheckOrderTask. Each onPreExecute passes
	 * the previous instance to UIUtil.showProgressDialog and stores the dialog it returns.
	 */
	private ProgressDialog loadbookDialog;
	private ProgressDialog mProgressDialog;

	/**
	 * RQF_PAY and RQF_LOGIN are the values matched by the inner switch in mhandler.
	 */
	protected static final int RQF_PAY = 0;

	protected static final int RQF_LOGIN = 1;

	/**
	 * Used by updateItem to read the stored version of a downloaded book.
	 */
	private WordBookDao mWordBookDao;

	/**
	 * The bid that PayZeroAsyncTask sends. It must be set before that task starts.
	 */
	private String payBid;

	/**
	 * The order id returned by the order submit request. CheckOrderTask polls the payment status
	 * with it.
	 */
	private String payorderID;

	private SingleContentBean payInfo;

	/**
	 * The item being bought. CheckOrderTask and onActivityResult find its row with
	 * findViewWithTag, so it must be the same bean that createItemChild set as that row's tag.
	 */
	private SingleContentBean temp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinebook);

		// mContext must be set before any AlertDialog in this class is built from it.
		mContext = this;
		mWordBookDao = new WordBookDao();
		initTitleBar(true, getIntent().getStringExtra("home_func_name"), null); // 初始化标题栏

		// Loading starts at once. The rows are built only after the task finishes successfully.
		new LoadBookAsyncTask().execute();

	}

	// 主页获取数据
	private class LoadBookAsyncTask extends
			AsyncTask<Void, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			loadbookDialog = UIUtil.showProgressDialog(OnlineBookActivity.this,
					loadbookDialog, getResources().getString(
							R.string.progress_booklist));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {

			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> map = new LinkedHashMap<String, String>();
			// Falls back to uid 0 when no uid has been stored.
			int uid = ShareUtil.getInt("uid", 0);
			map.put("machinecode", DeviceUtil.getImei());
			map.put("versioncode",
					PickVersionName.getVersionName(OnlineBookActivity.this));
			map.put("uid", "" + uid);

			// A null response is reported as a network error, the same as a parse failure.
			byte[] bytes = NetUtil.post(ConstantNetUtil.URL_GETBOOKS, map);
			if (bytes != null) {
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					// getString throws when "result" or "msg" is missing. The catch below then
					// turns a malformed reply into the network error text.
					String result = jsonObject.getString("result");
					String msg = jsonObject.getString("msg");

					if (result.equals("success")) {
						String data = jsonObject.getString("data");
						JSONArray array_parent = new JSONArray(data);

						// Parsing goes into a local map, and maps is assigned only after every
						// category has parsed. A JSONException partway through leaves maps with
						// its previous value.
						Map<String, List<SingleContentBean>> tempMap = new LinkedHashMap<String, List<SingleContentBean>>();
						for (int i = 0; i < array_parent.length(); i++) {
							JSONObject obj = array_parent.optJSONObject(i);
							String filetype = obj.getString("typename");
							// getString on an array value returns its JSON text, so childata
							// parses whether the server sends it as an array or as a string that
							// holds one.
							JSONArray filechild = new JSONArray(obj
									.getString("childata"));
							List<SingleContentBean> list = new ArrayList<SingleContentBean>();
							for (int j = 0; j < filechild.length(); j++) {
								JSONObject child = filechild.optJSONObject(j);
								String bid = child.getString("bid");
								String title = child.getString("title");
								// Every child field is required. One missing key aborts the whole
								// load as a network error.
								int studytype = child.getInt("studytype");
								int ccfree = child.getInt("ccfree");
								String price = child.getString("price");
								int count = child.getInt("count");
								String desc = child.getString("desc");
								int paid = child.getInt("paid");
								String yprice = child.getString("yprice");
								String expiredate = child
										.getString("expiredate");

								SingleContentBean book = new SingleContentBean(
										bid, title, studytype, ccfree, yprice,
										price, desc, paid, count, expiredate);
								list.add(book);
							}

							// A repeated typename replaces the earlier list but keeps its first
							// position, because LinkedHashMap.put on an existing key does not
							// change the order.
							tempMap.put(filetype, list);

						}

						maps = new LinkedHashMap<String, List<SingleContentBean>>(
								tempMap);

						// what 1 marks success. On a server failure, desc carries the server's msg
						// instead.
						message.what = 1;

					} else {

						message.desc = msg;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources()
							.getString(R.string.error_net);
				}

			} else {
				message.desc = getResources().getString(R.string.error_net);

			}
			return message;

		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			loadbookDialog.dismiss();

			if (message.what == 1) {

				// A successful reply with no categories shows a notice, and its OK button tries to
				// leave the screen.
				if (maps.size() != 0) {
					initUI();
				} else {

					AlertDialog dialog = new AlertDialog.Builder(
							OnlineBookActivity.this)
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
											// Leaves only when no download is active. Otherwise
											// onBackPressed shows a toast and the screen stays.
											onBackPressed();
										}
									}).create();
					dialog.show();
				}

			} else {
				// Shows either the server's msg or the network error text.
				UIUtil.showAlertDialog(OnlineBookActivity.this, message.desc);
			}

		}

	}

	private void initUI() {
		container = (LinearLayout) findViewById(R.id.container);
		// Clearing first means a second call redraws the list instead of appending duplicate
		// sections.
		container.removeAllViews();
		for (String key : maps.keySet()) {
			createItemParent(key, maps.get(key));

		}
	}

	private LinearLayout createItemParent(String subjectStr,
			List<SingleContentBean> infos) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.onlinebook_parent, null);
		TextView subject = (TextView) view.findViewById(R.id.tv_subject);
		subject.setText(subjectStr);
		LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);

		List<SingleContentBean> bookList = new ArrayList<SingleContentBean>();
		List<SingleContentBean> videoList = new ArrayList<SingleContentBean>();

		// Items with studytype 3 go to the video group, and every other value goes to the book
		// group.
		for (SingleContentBean info : infos) {
			if (info.getStudytype() == 3) {
				videoList.add(info);
			} else {
				bookList.add(info);
			}
		}

		// Books get a label, then a divider before the first row and after each row. For example,
		// two books and one video give: label, divider, book, divider, book, divider, video,
		// divider.
		if (bookList.size() > 0) {
			parent.addView(createItemLabel(getString(R.string.label_book)));
			parent.addView(UIUtil.createBoxDivide(this),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			for (SingleContentBean info : bookList) {
				parent.addView(createItemChild(info));
				parent.addView(UIUtil.createBoxDivide(this),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		// Video items are listed without a label
		if (videoList.size() > 0) {
			for (SingleContentBean info : videoList) {
				parent.addView(createItemChild(info));
				parent.addView(UIUtil.createBoxDivide(this),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		// Adds the section to container itself. The returned view is extra, and initUI ignores it.
		container.addView(view);
		return view;
	}

	private View createItemLabel(String labelName) {
		View item = inflater.inflate(R.layout.onlinebook_label, null);
		TextView label = (TextView) item.findViewById(R.id.label);
		label.setText(labelName);
		return item;
	}

	private View createItemChild(final SingleContentBean info) {
		View item = inflater.inflate(R.layout.onlinebook_child, null);
		item.setOnClickListener(mOnClickListener);
		// The tag lets mOnClickListener recover the bean. It also lets findViewWithTag find this
		// row later by equality with a bean.
		item.setTag(info);

		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(info.getTitle());

		TextView introduce = (TextView) item.findViewById(R.id.introduce);

		String introduceText = getString(R.string.text_desc_buy);
		// Fills the text_desc_buy format with the count, price and yprice, in that order.
		introduceText = String.format(introduceText, info.getCount(),
				info.getPrice(), info.getYprice());
		introduce.setText(introduceText);

		LinearLayout downloadLayout = (LinearLayout) item
				.findViewById(R.id.downloadLayout);
		// The progress area starts hidden. Only updateItem shows it, while a download is in
		// progress.
		downloadLayout.setVisibility(View.GONE);

		Button btn_action = (Button) item.findViewById(R.id.btn_action);

		// paid 0 shows a buy button with a click handler. Any other value shows the bought style
		// with no handler, so nothing happens on tap.
		if (info.getPaid() == 0) {
			btn_action.setText(R.string.btn_goumai);
			btn_action.setTextColor(getResources().getColor(R.color.white));
			btn_action.setBackgroundResource(R.drawable.btn_yellow_big);
			btn_action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// An exact string match: only "0" takes the zero-price path. A value such as
					// "0.00" goes to the order screen.
					if (info.getYprice().equals("0")) {
						new AlertDialog.Builder(mContext)
								.setTitle(
										getResources().getString(
												R.string.dialog_tips))
								.setMessage(
										getResources().getString(
												R.string.dialog_buy_nqdgm)
												+ info.getTitle()
												+ getResources().getString(
														R.string.dialog_buy_mjg)
												+ info.getYprice()
												+ getResources().getString(
														R.string.unit_yuan))
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();

												// These fields must be set before the task runs,
												// because doInBackground reads payBid, and the later
												// steps use temp to find the row.
												temp = info;
												payBid = info.getBid();
												payInfo = info;
												new PayZeroAsyncTask()
														.execute();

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

					} else {

						temp = info;
						payBid = info.getBid();
						payInfo = info;
						Intent intent = new Intent(mContext,
								OrderDetailActivity.class);
						intent.putExtra("goods_info", info);
						// The result comes back through onActivityResult, which reads the
						// serialized "message" extra.
						startActivityForResult(intent, 101);
					}

				}
			});
		} else {
			btn_action.setText(R.string.btn_yigoumai);
			btn_action.setBackgroundResource(R.drawable.btn_white_big);
		}

		return item;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView titleText = (TextView) v.findViewById(R.id.title);
			// Only rows that contain a title view open the detail dialog.
			if (titleText != null) {
				final SingleContentBean bean = (SingleContentBean) v.getTag();

				final View view = inflater.inflate(
						R.layout.dialog_book_detail, null);

				final Dialog dialog = new Dialog(OnlineBookActivity.this,
						R.style.dialog_style);
				TextView title = (TextView) view.findViewById(R.id.title);

				title.setText(bean.getTitle());

				TextView deadline = (TextView) view.findViewById(R.id.deadline);

				deadline.setText("本课程过期时间是：" + bean.getExpiredate());

				TextView content = (TextView) view.findViewById(R.id.content);

				content.setText(bean.getDesc());

				Button btn_close = (Button) view.findViewById(R.id.btn_close);
				btn_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setContentView(view);

				// The dialog takes 90% of the screen width and 60% of its height. For example, a
				// 1080x1920 screen gives 972x1152.
				dialog.getWindow().setLayout(
						(int) (screenWidth * 0.9),
						(int) (screenHeight * 0.6));

				dialog.show();

			}

		}
	};

	/**
	 * Every message, whatever its what value, redraws the row of the current download. The handler
	 * is created with the activity, so it runs on the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateItem(currentDownBook);

		}

	};

	private class DownloadThread extends Thread {

		@Override
		public void run() {
			// The signature and URL are read once, so later changes to currentDownBook do not
			// affect this run.
			final String sig = currentDownBook.sig;
			String downloadUrl = currentDownBook.path;

			MyLogUtil.e("downloadUrl = " + downloadUrl);
			try {

				// For a URL ending in ".../abc.v2.zip", filename is "abc.v2.zip" and
				// targetFileName is "abc". With no dot, substring throws and the catch below marks
				// the download failed.
				String filename = downloadUrl
						.substring(downloadUrl.lastIndexOf('/') + 1);
				final String targetFileName = filename.substring(0,
						filename.indexOf("."));
				FileDownloader loader = new FileDownloader(
						Environment.getExternalStorageDirectory()
								+ "/synoza/video/download/", downloadUrl,
						targetFileName, 1, ".zip");
				// barMax holds the total size. The listener treats any reported size at or above
				// it as completion.
				currentDownBook.barMax = loader.getFileSize();
				MyLogUtil.e("barMax casey = " + currentDownBook.barMax);
				loader.download(new DownloadProgressListener() {

					@Override
					public void onDownloadSize(int size) {
						MyLogUtil.e("size " + size);
						if (currentDownBook != null) {
							// Completion runs checksum, unzip, parse and save in order, and the
							// listener does all of this work.
							if (size >= currentDownBook.barMax) {
								File targetFile = new File(Environment.getExternalStorageDirectory()
										+ "/synoza/video/download/"
										+ targetFileName + ".zip");
								MyLogUtil.d("sig " + sig);
								MyLogUtil.d("SHA1 "
										+ EncryptUtil.getSHA1(targetFile));
								// The archive is unzipped only when its SHA-1 equals the expected
								// sig. A mismatch marks the download failed.
								if (sig.equals(EncryptUtil.getSHA1(targetFile))) {
									MyLogUtil.d("sig + ok ");
									ZipUtil.zipToFile(targetFile.getAbsolutePath(),
											Environment.getExternalStorageDirectory() + "/synoza/video/media/");

									int flag = 0;

									// Video items, with studytype 3, are parsed by videoResolve
									// and all others by bookResolve, both from <bid>.txt in the
									// media directory. Only a result of 1 counts as success.
									if (currentDownBook.studytype != 3) {

										flag = JsonHelper
												.bookResolve(new File(
														Environment.getExternalStorageDirectory()
																+ "/synoza/video/media/"
																+ currentDownBook.bid
																		.toString()
																+ ".txt"));
									} else {

										flag = JsonHelper
												.videoResolve(new File(
														Environment.getExternalStorageDirectory()
																+ "/synoza/video/media/"
																+ currentDownBook.bid
																		.toString()
																+ ".txt"));

									}

									if (flag == 1) {

										WordBookDao wordBookDao = new WordBookDao();
										// Saves a new record, or updates the existing one for the
										// same bid, so a re-download replaces the stored version.
										WordBook existing = wordBookDao
												.getWordBook(currentDownBook.bid);
										WordBook book = new WordBook(
												currentDownBook.bid,
												currentDownBook.title,
												currentDownBook.type,
												currentDownBook.studytype,
												currentDownBook.version,
												currentDownBook.count,
												currentDownBook.zipsize,
												currentDownBook.price,
												currentDownBook.note, "",
												currentDownBook.ccfree);
										if (existing == null) {
											wordBookDao.save(book);
										} else {
											wordBookDao.update(book);
										}
										// download finished
										currentDownBook.barSize = ConstantUtil.DOWNLOAD_OVER;

									} else {
										// download failed
										currentDownBook.barSize = ConstantUtil.DOWNLOAD_FAIL;
									}
								} else {
									currentDownBook.barSize = ConstantUtil.DOWNLOAD_FAIL;
								}

								MyLogUtil.i("currentDownBook.barSize "
										+ currentDownBook.barSize);

								MyLogUtil.i("1");

								// The whole download directory is deleted after success and
								// failure alike, and only then is the row redrawn.
								FileUtil.deleteFile(new File(
										Environment.getExternalStorageDirectory()
												+ "/synoza/video/download/"));
								handler.sendEmptyMessage(0);
							} else {
								MyLogUtil.i("2");
								// Sizes below barMax are stored as progress. updateItem turns them
								// into a percentage.
								currentDownBook.barSize = size;
								handler.sendEmptyMessage(0);
							}
						}

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a bad file name or a network error, marks the current
				// book failed before the row is redrawn.
				if (currentDownBook != null) {
					MyLogUtil.i("3");
					currentDownBook.barSize = ConstantUtil.DOWNLOAD_FAIL;
				}

				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * currentDownBook must already be set, because the new thread reads its sig and path at once.
	 */
	private void startService() {
		FileUtil.createProjectSdcardFile();
		mDownloadThread = new DownloadThread();
		mDownloadThread.start();

	}

	/**
	 * 找到对应ITEMVIEW，动态更新进度
	 * 
	 * @param bean
	 */
	private void updateItem(WordBookDownload bean) {
		MyLogUtil.e("bean " + bean.bid);
		// Finds the row whose tag equals the bean, the same lookup used for purchases.
		View item = container.findViewWithTag(bean);

		item.setOnClickListener(mOnClickListener);

		TextView introduce = (TextView) item.findViewById(R.id.introduce);
		LinearLayout downloadLayout = (LinearLayout) item
				.findViewById(R.id.downloadLayout);
		TextView progressTips = (TextView) item
				.findViewById(R.id.progressTips);
		ProgressBar progressBar = (ProgressBar) item
				.findViewById(R.id.progressBar);
		Button btn_action = (Button) item.findViewById(R.id.btn_action);

		WordBook dbBean = mWordBookDao.getWordBook(bean.bid);

		// Values at or below zero are states rather than sizes: 0 means idle, and the
		// DOWNLOAD_OVER and DOWNLOAD_FAIL codes are checked only in this branch.
		if (bean.barSize <= 0) {
			introduce.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);

			// A stored copy whose version is at least the offered version is shown as finished,
			// and the action button is hidden.
			if (dbBean != null
					&& (dbBean == null || dbBean.getVersion() >= bean.version)) {
				introduce
						.setText(getResources().getString(R.string.text_download_over));
				btn_action.setVisibility(View.GONE);

				// Clearing currentDownBook lets the user leave the screen again.
				if (bean.equals(currentDownBook)) {
					currentDownBook = null;
				}
			} else {

				if (bean.barSize == 0) {

					// In the idle state, the active download shows the downloading text. Any other
					// book shows its price text and the button.
					if (currentDownBook != null && currentDownBook.equals(bean)) {

						introduce
								.setText(getResources().getString(R.string.text_downloading));
						btn_action.setVisibility(View.GONE);
					} else {
						String introduceText = getString(R.string.text_desc_buy);
						introduceText = String.format(introduceText,
								bean.count, bean.price);
						introduce.setText(introduceText);

						btn_action.setVisibility(View.VISIBLE);
					}

				} else if (bean.barSize == ConstantUtil.DOWNLOAD_OVER) {
					MyLogUtil
							.e("bean.barSize == ConstantUtil.DOWNLOAD_OVER");
					introduce
							.setText(getResources().getString(R.string.text_download_over));
					btn_action.setVisibility(View.GONE);
					if (bean.equals(currentDownBook)) {
						currentDownBook = null;
					}
				} else if (bean.barSize == ConstantUtil.DOWNLOAD_FAIL) {
					introduce
							.setText(getResources().getString(R.string.error_download_fail));
					btn_action.setVisibility(View.VISIBLE);

					if (bean.equals(currentDownBook)) {
						currentDownBook = null;
					}
				}
			}

		} else {

			introduce.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.VISIBLE);

			// For example, 512000 of 2048000 bytes gives 0.25, shown as "25%". The cast truncates,
			// so 99.9% shows as "99%".
			float result = (float) bean.barSize / (float) bean.barMax;

			String resultstr = ((int) (result * 100)) + "%";

			progressTips.setText(resultstr);
			progressBar.setMax(bean.barMax);
			progressBar.setProgress(bean.barSize);
			btn_action.setVisibility(View.GONE);
		}
		item.invalidate();

	}

	@Override
	public void onBackPressed() {
		// Leaving is blocked while a download is active, so the thread never updates a row after
		// the screen is gone.
		if (currentDownBook != null) {
			ToastUtil
					.showToast(getResources().getString(
							R.string.toast_download_tuichu));
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reached when OrderDetailActivity returns. A missing intent or message is ignored
		// silently.
		if (data != null) {
			AsyncTaskMessage message = (AsyncTaskMessage) data
					.getSerializableExtra("message");

			if (message != null) {

				// what 1 means the purchase is confirmed. temp's row switches to the bought style,
				// and its click handler on the button stays attached.
				if(message.what==1){	
					
					temp.setPaid(1);
					View item = container.findViewWithTag(temp);
					Button btn_action = (Button) item.findViewById(R.id.btn_action);
					btn_action.setText(R.string.btn_yigoumai);
					btn_action.setBackgroundResource(R.drawable.btn_white_big);
					item.invalidate();			
					UIUtil.showAlertDialog(this, message.desc);
				}else{
					
					// Any other outcome shows a dialog that cannot be cancelled, and its OK button
					// closes the whole screen.
					AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_tips)
					.setMessage("订单正在处理中，请过会儿再来.")
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									OnlineBookActivity.this.finish();
								}
							}).setCancelable(false).create();
					dialog.show();
					
				}
			
				

			}
		}
	}

	// order/submit
	private class PayZeroAsyncTask extends
			AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(OnlineBookActivity.this,
					mProgressDialog, getResources().getString(
							R.string.progress_manage));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> map = new LinkedHashMap<String, String>();
			int uid = ShareUtil.getInt("uid", 0);
			map.put("machinecode", DeviceUtil.getImei());
			map.put("versioncode",
					PickVersionName.getVersionName(OnlineBookActivity.this));
			map.put("uid", "" + uid);
			map.put("bid",payBid);
			
			// Submits the order for payBid. A success reply carries the new order id inside
			// "data".
			byte[] bytes = NetUtil.post(ConstantNetUtil.ORDERID, map);
			if (bytes != null) {
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));

					if (jsonObject.getString("result").equals("success")) {
						String data = jsonObject.getString("data");
						JSONObject object = new JSONObject(data);
						String orderid = object.getString("orderid");
						 // Kept in a field because CheckOrderTask, started later through mhandler,
						 // sends it.
						 payorderID = orderid;
						message.orderid = orderid;				
					}  				
					else {

						String msg = jsonObject.getString("msg");
						MyLogUtil.e(msg);
						message.desc = msg;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources()
							.getString(R.string.error_net);
				}

			} else {

				message.desc = getResources()
						.getString(R.string.error_net);
			}

			
			return message;
		}

		protected void onPostExecute(AsyncTaskMessage message) {
			
			// A non-empty order id moves on to the status check through mhandler with what 3.
			// Otherwise the error text is shown as a toast.
			if(!TextUtils.isEmpty(message.orderid)){
				 Message msg = Message.obtain();
			     msg.what = 3;
			     mhandler.sendMessage(msg);
			}else{
			    ToastUtil.showToast(message.desc);
			}		
		
			mProgressDialog.dismiss(); 
		}

	}
	
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {

			// what 3 comes from the zero-price path. what 1 carries a payment result string in
			// msg.obj.
			switch (msg.what) {
			
			//零元支付
			case 3:
				new CheckOrderTask().execute();
				break;
			case 1: {
				    //第三方支付
				    Result result = new Result((String) msg.obj);  
	
					// The inner switch tests the same msg.what, which is 1 here, so this path runs
					// through the RQF_LOGIN label.
					switch (msg.what) {
					case RQF_PAY:
					case RQF_LOGIN:
						// Only the status "9000" starts the order check. Any other status shows a
						// payment failure toast.
						if (TextUtils.equals(result.resultStatus, "9000")) {
							//检测订单
							new CheckOrderTask().execute();						
						} else {
							// 判断resultStatus 为非“9000”则代表可能支付失败
							Toast.makeText(OnlineBookActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

						}
						break;
					default:
						break;
					}
					break;
				}		
			default:
				break;
			}
		};
	};	
	
	
	// order/paystatus
		private class CheckOrderTask extends
				AsyncTask<Void, Void, AsyncTaskMessage> {

			@Override
			protected void onPreExecute() {
				mProgressDialog = UIUtil.showProgressDialog(OnlineBookActivity.this,
						mProgressDialog, getResources().getString(
								R.string.progress_check_order));
			}

			@Override
			protected AsyncTaskMessage doInBackground(Void... params) {
				AsyncTaskMessage message = new AsyncTaskMessage();
				// Poll the payment status up to three times
				for (int i = 1; i <= 3; i++) {
				try {
					MyLogUtil.e("for=1");			
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
				}
				Map<String, String> map = new LinkedHashMap<String, String>();
				int uid = ShareUtil.getInt("uid", 0);
				map.put("machinecode", DeviceUtil.getImei());
				map.put("versioncode",
						PickVersionName.getVersionName(OnlineBookActivity.this));
				map.put("uid", "" + uid);
				map.put("orderid",payorderID);
				
				byte[] bytes = NetUtil.post(ConstantNetUtil.URL_BOOK_ORDER, map);
				MyLogUtil.e("resultByte="+bytes);		
				if (bytes != null) {
					try {
						JSONObject jsonObject = new JSONObject(new String(bytes));
						String result = jsonObject.getString("result");  
					    jsonObject.getString("msg");
					
						MyLogUtil.e("result="+result);
						
						// The first success reply returns at once, whether zf says paid or not.
						// Only null or unparseable replies lead to another attempt.
						if(result.equals("success")){						
						
							String data = jsonObject.getString("data");
							JSONObject object = new JSONObject(data);
							String zf = object.getString("zf");	
							
							// zf "1" is the only value that counts as paid and sets what to 1.
							if(zf.equals("1")){
								message.desc="支付成功";
								message.what=1;
							}else{
								
								message.desc="支付失败";
					
							}
							MyLogUtil.e("message.what="+message.what);					
							return message;
						}
					

					} catch (Exception e) {
						e.printStackTrace();
						message.desc = getResources()
								.getString(R.string.error_net);
					}					
				} else {			 
					message.desc = getResources()
							.getString(R.string.error_net);
				}
			
			}
				// Reached after three failed attempts. desc holds the last error, and what is
				// never set on this path.
				return message;
			}
			

			protected void onPostExecute(AsyncTaskMessage message) {	
				
				// On success, the row that temp tags switches to the bought style, as in
				// onActivityResult.
				if(message.what==1){
				
						temp.setPaid(1);
						View item = container.findViewWithTag(temp);
						Button btn_action = (Button) item.findViewById(R.id.btn_action);
						btn_action.setText(R.string.btn_yigoumai);
						btn_action.setBackgroundResource(R.drawable.btn_white_big);
						item.invalidate();			
						UIUtil.showAlertDialog(OnlineBookActivity.this, message.desc);
					
				}else{
					
					// Any result other than paid, including an unpaid zf, shows a dialog that
					// cannot be cancelled, and its OK button closes the screen.
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_tips)
					.setMessage("订单正在处理中，请过会儿再来.")
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									OnlineBookActivity.this.finish(); 

								}
							}).setCancelable(false).show();
					
				}				
				mProgressDialog.dismiss();
			}

		}
}
