/*
 * Holds app-wide state in static fields: the user set through the synchronized setUser, the word
 * book under study, two typefaces and a running count.
 */
package com.synoza.video.utils;

import android.graphics.Typeface;

import com.synoza.video.domain.User;
import com.synoza.video.domain.WordBook;

public class CacheUtil {

	private static User user;
	/** 当前页面学习的单词本 */
	public static WordBook currentStudyBook;
	public static Typeface phoneticFace;
	public static Typeface tnrFace;
	public static long thisTimeCount=0l;
	public synchronized static void setUser(User user) {
		CacheUtil.user = user;
	}
	
}
