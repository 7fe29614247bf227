/*
 * Prepares a layout inflater and the screen size for subclasses, and registers each activity in
 * GlobalApplication.activities while it is resumed; HomeActivity stays registered after it stops.
 */
package com.synoza.video.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;

import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.MyLogUtil;

public class BaseActivity extends Activity {

	protected Context mContext;
	
	/**屏幕宽*/
	protected Integer screenWidth;
	/**屏幕高*/
	protected Integer screenHeight;
	
	/**布局装载器*/
	protected LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = LayoutInflater.from(this);

		//获取当前手机的屏幕宽、高
		Display dis = this.getWindowManager().getDefaultDisplay();
		screenWidth = dis.getWidth();
		screenHeight = dis.getHeight();
		MyLogUtil.i("Screen width="+screenWidth+"\tScreen Height="+screenHeight);
	}
	
	@Override
	protected void onResume() {
		// BaseActivity never sets mContext itself, so a subclass must assign it in onCreate before
		// onResume runs.
		GlobalApplication.activities.add(mContext);
		super.onResume();
	}
	
	@Override  
	protected void onStop() {
		// Matches the class name inside toString, so only HomeActivity is left in the list.
		if(!mContext.toString().contains("com.synoza.video.ui.HomeActivity")){
			GlobalApplication.activities.remove(mContext);
		}
		super.onStop();
	}

}
