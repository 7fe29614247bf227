/*
 * Base for function screens. It sets mContext for BaseActivity's activity tracking, and
 * initTitleBar wires the back button to onBackPressed, sets the title and shows or hides the right
 * button.
 */
package com.synoza.video.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synoza.video.R;

public class BaseFunctionActivity extends BaseActivity {

	/**tilte上的返回按钮*/
	protected ImageButton btn_back;
	/**tilte上的标题*/
	protected TextView bar_title;
	/**tilte上的右侧按钮*/
	protected Button btn_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set here so BaseActivity.onResume has a non-null context to register.
		mContext = this;
	}
	
	/**
	 * 初始化功能界面的TitleBar，如果需要返回则在该界面中重写{@link BaseFunctionActivity#onBackPressed()}方法，在对页面的
	 * destroy做处理。
	 * @param showback 是否显示返回按钮
	 * @param title 显示的标题
	 * @param rightBtnText btn_right的文本内容，为null则不显示按钮
	 */
	protected void initTitleBar(boolean showback,String title,String rightBtnText){
		// Views are looked up by id, so initTitleBar must be called after setContentView.
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		if(btn_back != null){
			if(showback){
				btn_back.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}else{
				btn_back.setVisibility(View.GONE);
			}
		}
		
		bar_title = (TextView)findViewById(R.id.bar_title);
		if(bar_title != null){
			bar_title.setText(title);
		}
		
		// Unlike the back button and title, btn_right is used without a null check, so the layout
		// must contain R.id.btn_right.
		btn_right = (Button)findViewById(R.id.btn_right);
		if(rightBtnText != null){
			btn_right.setText(rightBtnText);
			btn_right.setVisibility(View.VISIBLE);
		}else{
			btn_right.setVisibility(View.GONE);
		}
	}
}
