/*
 * Shows a chat-style list of questions kept in the local QuestionDao, lets the user send a new
 * question to the server, and can restore past questions from the server starting at a chosen
 * date. On start, initUI loads the latest Range rows. The header button pages older rows in at the
 * top. SubmitAsyncTask posts one question, saves it locally and appends it. ResumeAsyncTask
 * downloads a range, saves the unseen rows and reloads the first page. Between onResume and onStop
 * the activity is the QuestionService listener, and it receives pushed questions through mHandler,
 * which adds them on the main thread.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.QuestionDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.Question;
import com.synoza.video.service.QuestionListener;
import com.synoza.video.service.QuestionService;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;
import com.synoza.video.view.KeyboardListenRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The infos list is the adapter's data source and is changed only on the main thread: by click
 * handlers, by onPostExecute and by mHandler. Each change is followed by notifyDataSetChanged.
 */
public class QuestionsActivity extends BaseFunctionActivity implements QuestionListener{
	private EditText content;
	private Button btn_send;
	private Button btn_load;
	private TextView start_date;
	private ListView listview;
	private QuestionDao dao;
	private static final String HMS00=" 00:00:00";
	private List<Question> infos;
	private View headerView;
	/**
	 * Page size for every dao.getQuestions call. It is also the threshold for showing the
	 * load-older header: a first page shorter than this means there is nothing older to fetch.
	 */
	private static final int Range=6;
	private MyAdapter mAdapter;
	private ProgressDialog submitProgressDialog;
	private ProgressDialog resumeProgressDialog;
	private KeyboardListenRelativeLayout mRelativeLayout;
	/**
	 * Kept current by the keyboard-state listener set up in onCreate; the list's touch listener
	 * reads it to decide whether to consume a tap.
	 */
	private boolean isKeyboardShow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.questions);
		mContext=this;
		initTitleBar(true, getIntent().getStringExtra("home_func_name"), getString(R.string.btn_hfgg));
		dao=QuestionDao.getInstance();
		// The header must be inflated and its button wired before initUI, because initUI adds it
		// to the ListView and sets its visibility.
		headerView  = inflater.inflate(R.layout.questions_list_header, null);
		btn_load=(Button) headerView.findViewById(R.id.btn_load);
		btn_load.setOnClickListener(mOnClickListener);
		initUI();
		
		//软键盘显示隐藏监听
		mRelativeLayout = (KeyboardListenRelativeLayout) this.findViewById(R.id.mRelativeLayout);
		mRelativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener()
		{
			@Override
			public void onKeyboardStateChanged(int state)
			{
				switch (state)
				{
					case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
						isKeyboardShow=true;
						MyLogUtil.i("软键盘显示");
						break;
					case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
						isKeyboardShow=false;
						MyLogUtil.i("软键盘隐藏");
						break;
				}
			}
		});
	}
	private class MyAdapter extends BaseAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call and convertView is not reused. Type 1
			// rows use the left layout and any other type uses the right one, so locally sent
			// questions (type 0) appear on the right.
			Question bean=infos.get(position);
			View view;
			if(bean.getType()==1){
				view = inflater.inflate(R.layout.questions_left, null);
			}else{
				view = inflater.inflate(R.layout.questions_right, null);
			}
			ViewHolder viewHolder=new ViewHolder();
			
			viewHolder.picture=(ImageView) view.findViewById(R.id.picture);
			viewHolder.content=(TextView) view.findViewById(R.id.content);
			viewHolder.datetime=(TextView) view.findViewById(R.id.datetime);
			if(bean.getType()==1){
				viewHolder.picture.setBackgroundResource(R.drawable.ic_chat_js);
			}else{
				viewHolder.picture.setBackgroundResource(R.drawable.ic_chat_wo);
			}
			// The bean is stored as the picture's tag so the long-click handler can recover the
			// exact Question from the row view instead of mapping the list position, which is
			// offset by the header.
			viewHolder.picture.setTag(bean);
			viewHolder.content.setText(bean.getContent());
			viewHolder.datetime.setText(DateUtil.format(new Date(bean.getDatetime())));
			return view;
		}

		class ViewHolder{
			ImageView picture;
			TextView content;
			TextView datetime;
		}
		
		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	private View.OnClickListener mOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_right:
				showResumeDialog();
				break;
			case R.id.content:
				// Always-scroll keeps the newest row in view while the keyboard resizes the
				// layout.
				listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				break;
			case R.id.btn_send:
				// An empty input is ignored and no request is sent.
				if(!"".equals(content.getText().toString())){
					new SubmitAsyncTask().execute();
				}
				break;
			case R.id.btn_load:
				// The offset is the number of rows already shown, so each press fetches the next
				// Range older rows.
				List<Question> temp=dao.getQuestions(infos.size(),Range);
				if(temp.size()!=0){
					// Each row is inserted at index 0 in turn, so the batch ends up in reverse of
					// the DAO's order, the same as the reversed fill in initUI. For example, temp
					// [a,b,c] in front of [x,y] gives [c,b,a,x,y].
					for(int i=0;i<temp.size();i++){
						infos.add(0,temp.get(i));
					}
					mAdapter.notifyDataSetChanged();
					MyLogUtil.e("infos.size() = "+infos.size());
					MyLogUtil.e("temp.size() = "+temp.size());
					// ListView positions count the header as 0, so position temp.size() is the
					// last row just loaded. The row that was previously first stays directly below
					// it, and the view does not jump to the top.
					listview.setSelection(temp.size());
				}else{
					ToastUtil.showToast(getString(R.string.toast_load_zero));
				}
				break;
			default:
				break;
			}
		}
		
	};
	private void initUI(){
		infos=new ArrayList<Question>();
		List<Question> temp=dao.getQuestions(infos.size(),Range);
		// Filled in reverse of the DAO's order so that the list reads top to bottom in the
		// opposite direction from the DAO result.
		for(int i=temp.size()-1;i>=0;i--){
			infos.add(temp.get(i));
		}
		mAdapter=new MyAdapter();
		listview=(ListView) this.findViewById(R.id.listview);
		listview.addHeaderView(headerView);
		// For example, 4 stored rows hide the load button, and 6 or more show it.
		if(infos.size()<Range){
			headerView.setVisibility(View.GONE);
		}else{
			headerView.setVisibility(View.VISIBLE);
		}
		listview.setAdapter(mAdapter);
		listview.setCacheColorHint(0);
		listview.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MyLogUtil.i("1");
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					MyLogUtil.i("2");
					// Touching the list switches off auto-scroll so the user's own scrolling is
					// not pulled back to the bottom, and it closes the soft keyboard.
					listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        // While the keyboard is open, the first touch is consumed so that it only
			        // dismisses the keyboard and does not scroll or select a row.
			        if(isKeyboardShow){
			        	return true;
			        }
				}
				
				return false;
			}
			
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyLogUtil.e("onItemLongClick");
				final Question bean=(Question) view.findViewById(R.id.picture).getTag();
				new AlertDialog.Builder(QuestionsActivity.this)
				.setTitle(R.string.dialog_tips)
				.setMessage("您确定删除'"+bean.getContent()+"'吗？")
				.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is removed from the database by its stored id, then removed from
						// the in-memory list by object identity, then the list is redrawn.
						dao.delete(bean.get_id());
						infos.remove(bean);
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_quxiao,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				return false;
			}
			
		});
		content=(EditText) this.findViewById(R.id.content);
		content.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
				return false;
			}
			
		});
		btn_send=(Button) this.findViewById(R.id.btn_send);
		btn_send.setOnClickListener(mOnClickListener);
		btn_right.setOnClickListener(mOnClickListener);
	}
	/**
	 * Shared by the date picker and updateDate. It is a field, so the picker reopens at the last
	 * chosen date, or at today the first time.
	 */
	private Calendar cal = Calendar.getInstance();
	private void showResumeDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View resumeView = getLayoutInflater().inflate(
				R.layout.dialog_resume, null);

		((TextView) resumeView.findViewById(R.id.title))
				.setText(R.string.label_resume);
		
		// Kept as a field because mOnDateSetListener writes the picked date into it through
		// updateDate after this method has returned.
		start_date=((TextView) resumeView.findViewById(R.id.start_date));
		Button btn_start_date=((Button) resumeView.findViewById(R.id.btn_start_date));
		btn_start_date.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new DatePickerDialog(QuestionsActivity.this,mOnDateSetListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		Button btn_resume=((Button) resumeView.findViewById(R.id.btn_resume));
		Button btn_close=(Button) resumeView.findViewById(R.id.btn_close);
		
		btn_resume.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if("".equals(start_date.getText())){
					UIUtil.showAlertDialog(QuestionsActivity.this,getString(R.string.progress_choose_date_error));
				}else{
					Date sDate=DateUtil.parse2(start_date.getText().toString());
					// Formatting and re-parsing the current date cuts it to the start of today, so
					// choosing today passes and only future days are rejected.
					Date today=DateUtil.parse2(DateUtil.format2(new Date()));
					if(sDate.getTime()>today.getTime()){
						UIUtil.showAlertDialog(QuestionsActivity.this,getString(R.string.progress_choose_date_error));
					}else{
						// The date is sent as "yyyy-MM-dd 00:00:00", so the restore starts at
						// midnight of the chosen day.
						new ResumeAsyncTask().execute(start_date.getText()+HMS00);
						dialog.dismiss();
					}
				}
			}
		});
		btn_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(resumeView);
		// The dialog is sized to 90% of the screen width and 30% of its height.
		dialog.getWindow().setLayout((int)(screenWidth.intValue()*0.9), (int)(screenHeight.intValue()*0.3));
		dialog.show();
	}
	private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

		   public void onDateSet(DatePicker view, int year, int monthOfYear,
		         int dayOfMonth) {
		    cal.set(Calendar.YEAR, year);
		    cal.set(Calendar.MONTH, monthOfYear);
		    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    updateDate();
		   }
		};
		/**
		 * Writes cal as yyyy-MM-dd into the dialog's start_date. The null check covers the case
		 * where the resume dialog has never been built.
		 */
		private void updateDate() {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			if(start_date!=null){
				start_date.setText(simpleDateFormat.format(cal.getTime()));
			}
		}
		/**
		 * Created on the main thread when the activity is constructed, so handleMessage runs there
		 * whatever thread calls newQuestion. Pushed rows are appended to the bottom, and the
		 * header is re-evaluated for the new size.
		 */
		private Handler mHandler=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					infos.addAll((List<Question>)msg.obj);
					if(infos.size()<Range){
						headerView.setVisibility(View.GONE);
					}else{
						headerView.setVisibility(View.VISIBLE);
					}
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	@Override
	public void newQuestion(List<Question> beans) {
		Message msg=mHandler.obtainMessage();
		msg.what=1;
		msg.obj=beans;
		mHandler.sendMessage(msg);
	}
	@Override
	public void onResume() {
		// The listener is set before super.onResume and cleared in onStop, so pushes are received
		// only while the activity is visible.
		QuestionService.setmQuestionListener(this);
		super.onResume();
	}
	@Override
	public void onStop() {
		QuestionService.setmQuestionListener(null);
		super.onStop();
	}
	private class SubmitAsyncTask extends AsyncTask<Void, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			submitProgressDialog = UIUtil.showProgressDialog(QuestionsActivity.this,submitProgressDialog, getResources().getString(R.string.progress_submit));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... voidParams) {
			AsyncTaskMessage message=new AsyncTaskMessage();
			Map<String,String> params = new HashMap<String,String>();
			params.put("machinecode",DeviceUtil.getImei());
			// The request carries the DeviceUtil.getImei value as machinecode and the typed text
			// as content.
			params.put("content",content.getText().toString());
			byte[] resultByte=NetUtil.post(ConstantNetUtil.URL_QUESTION_NEW,params);
			if(resultByte!=null){
				try {
					// The response is JSON with result and msg. On success, msg is itself a JSON
					// object string whose datetime becomes the question's timestamp. Otherwise msg
					// holds a code: -1 and -2 have their own texts, and anything else falls back
					// to the network error.
					JSONObject resultObj=new JSONObject(new String(resultByte));
					String result=resultObj.getString("result");
					String msg=resultObj.getString("msg");
					if(result.equals("success")){
						JSONObject obj=new JSONObject(msg);
						String contentStr=content.getText().toString();
						Long datetimeLong=DateUtil.parse(obj.getString("datetime")).getTime();
						// Type 0 marks a local question, so it is drawn on the right. The id
						// returned by dao.save is put back on the bean so a later long-press
						// delete can remove it by id.
						Question bean=new Question(0l,0,contentStr,1,datetimeLong);
						bean.set_id(dao.save(bean));
						// Only this branch sets what to 1. Every failure path, including a null
						// response or malformed JSON, sets only desc.
						message.obj=bean;
						message.what=1;
					}else{
						MyLogUtil.e("msg = "+msg);
						if("-1".equals(msg)){
							message.desc=getResources().getString(R.string.error_sid_inexist);
						}else if("-2".equals(msg)){
							message.desc=getResources().getString(R.string.error_unbind);
						}else if("-3".equals(msg)){
							message.desc=getResources().getString(R.string.error_net);
						}else{
							message.desc=getResources().getString(R.string.error_net);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc=getResources().getString(R.string.error_net);
					
				}
			}else{
				message.desc=getResources().getString(R.string.error_net);
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			if (message.what == 1) {
				listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				infos.add((Question)message.obj);
				mAdapter.notifyDataSetChanged();
				// With the header at position 0, position infos.size() is the last row, so the
				// list scrolls to the question just sent. The input box is cleared only after a
				// successful send.
				listview.setSelection(infos.size());
				content.setText("");
			}else{
				// On failure, a fixed message is shown and the input text is kept so it can be
				// sent again.
				UIUtil.showAlertDialog(QuestionsActivity.this,getString(R.string.progress_submit_fail));
			}
			submitProgressDialog.dismiss();
		}
	}
	private class ResumeAsyncTask extends AsyncTask<String, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			resumeProgressDialog = UIUtil.showProgressDialog(QuestionsActivity.this,resumeProgressDialog, getResources().getString(R.string.progress_resume_question));
		}

		@Override
		protected AsyncTaskMessage doInBackground(String... startTimes) {
			MyLogUtil.e("startTimes = "+startTimes[0]);
			AsyncTaskMessage message=new AsyncTaskMessage();
			Map<String,String> params = new HashMap<String,String>();
			params.put("machinecode",DeviceUtil.getImei());
			params.put("starttime", startTimes[0]);
			// onlyteacher is sent as "0" on every restore request.
			params.put("onlyteacher", "0");
			byte[] resultByte=NetUtil.post(ConstantNetUtil.URL_QUESTION_RANGE,params);
			if(resultByte!=null){
				try {
					JSONObject resultObj=new JSONObject(new String(resultByte));
					String result=resultObj.getString("result");
					String msg=resultObj.getString("msg");
					if(result.equals("success")){
						JSONArray array=new JSONArray(msg);
						long updateLong=0; 
						for(int i=0;i<array.length();i++){
							JSONObject obj=array.getJSONObject(i);
							Question bean=new Question(0l,obj.getInt("type"),obj.getString("content"),1,DateUtil.parse(obj.getString("datetime")).getTime());
							// Duplicates are skipped by matching type, content and datetime, so
							// repeating a restore does not save a row twice. For example, 5
							// returned rows with 2 already stored saves 3 and reports 3.
							if(!dao.findSameRecord(bean.getType(),bean.getContent(),bean.getDatetime())){
								dao.save(bean);
								updateLong++;
							}
						}
						message.obj=updateLong;
						message.what=1;
					}else{
						MyLogUtil.e("msg = "+msg);
						if("-1".equals(msg)){
							message.desc=getResources().getString(R.string.error_sid_inexist);
						}else if("-2".equals(msg)){
							message.desc=getResources().getString(R.string.error_unbind);
						}else if("-3".equals(msg)){
							message.desc=getResources().getString(R.string.error_net);
						}else{
							message.desc=getResources().getString(R.string.error_net);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc=getResources().getString(R.string.error_net);
					
				}
			}else{
				message.desc=getResources().getString(R.string.error_net);
			}
			return message;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			if (message.what == 1) {
				// The list is cleared first, so the offset is 0 and the first page is reloaded
				// from the database. Restored rows therefore appear in the same order as the
				// initial load, and older pages are discarded.
				infos.clear();
				List<Question> temp=dao.getQuestions(infos.size(),Range);
				for(int i=temp.size()-1;i>=0;i--){
					infos.add(temp.get(i));
				}
				if(infos.size()<Range){
					headerView.setVisibility(View.GONE);
				}else{
					headerView.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				// The dialog shows the number of newly saved rows counted in doInBackground.
				UIUtil.showAlertDialog(QuestionsActivity.this,"共恢复"+message.obj+"条记录");
			}else{
				UIUtil.showAlertDialog(QuestionsActivity.this,getString(R.string.progress_notice_resume_fail));
			}
			resumeProgressDialog.dismiss();
		}
	}
}
