/*
 * Static view helpers: two methods decode a numeric style string into a text size and a horizontal
 * alignment, and the rest create divider views or show a blocking progress dialog or a one-button
 * tips dialog.
 */
package com.synoza.video.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synoza.video.R;

public class UIUtil {

	/**
	 * 根据内容设置大小和对齐方式
	 * @param tv
	 * @param content
	 */
	public static void setSizeAndGravity(TextView tv,String content){
		int style = -1;
		// A non-numeric string leaves the view untouched.
		try{
			style = Integer.parseInt(content);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return;
		}
		// The tens digit picks the size and the units digit the alignment; for example "32" gives
		// size 32, centered, while "7" has tens 0, so it gets the default 24, left.
		int sizeValue = (style/10)%10;
		int alignValue = style%10;
		switch(sizeValue){
		case 1:
			
			tv.setTextSize(16);
			break;
		case 2:
			tv.setTextSize(24);
			break;
		case 3:
			tv.setTextSize(32);
			break;
		case 4:
			tv.setTextSize(40);
			break;
		case 5:
			
			tv.setTextSize(48);
			break;
		default:
			tv.setTextSize(24);
			break;
		}
		switch(alignValue){
		case 1:
			tv.setGravity(Gravity.LEFT);
			break;
		case 2:
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case 3:
			tv.setGravity(Gravity.RIGHT);
			break;
		default:
			tv.setGravity(Gravity.LEFT);
			break;
		}
	}
	
	/**
	 * 根据内容设置大小和对齐方式
	 * @param rl
	 * @param tv
	 * @param content
	 */
	public static void setSizeAndGravityForText2(RelativeLayout rl,TextView tv,String content){
		int style = -1;
		try{
			style = Integer.parseInt(content);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return;
		}
		// Same digit decoding as setSizeAndGravity, but the alignment goes to the enclosing
		// layout's gravity rather than to the text's own.
		int sizeValue = (style/10)%10;
		int alignValue = style%10;
		switch(sizeValue){
		case 1:
			
			tv.setTextSize(16);
			break;
		case 2:
			tv.setTextSize(24);
			break;
		case 3:
			tv.setTextSize(32);
			break;
		case 4:
			tv.setTextSize(40);
			break;
		case 5:
			
			tv.setTextSize(48);
			break;
		default:
			tv.setTextSize(24);
			break;
		}
		switch(alignValue){
		case 1:
			rl.setGravity(Gravity.LEFT);
			break;
		case 2:
			rl.setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case 3:
			rl.setGravity(Gravity.RIGHT);
			break;
		default:
			rl.setGravity(Gravity.LEFT);
			break;
		}
	}

	public static View createBoxDivide(Context mContext) {
		ImageView divide = new ImageView(mContext);
		// No layout params are set here, so the caller decides the divider's size.
		divide.setBackgroundResource(R.drawable.divider_common);
		return divide;
	}
	
	public static View createGrayDivide(Context mContext) {
		View divide = new View(mContext);
		divide.setBackgroundColor(mContext.getResources().getColor(R.color.bg_gray_divide));
		return divide;
	}
	
	public static ProgressDialog showProgressDialog(Context mContext, ProgressDialog proDialog, String tips) {
		// The passed dialog is replaced by a new one; callers must keep the returned instance to
		// dismiss it, because the user cannot cancel it.
		proDialog = new ProgressDialog(mContext);
		proDialog.setMessage(tips);
		proDialog.setIndeterminate(true);
		proDialog.setCancelable(false);
		proDialog.show();
		return proDialog;
	}
	
	public static void showAlertDialog(Context mContext, String content) {
		// Shows a tips-titled dialog whose only button just dismisses it.
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_tips)
		.setMessage(content)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
}
