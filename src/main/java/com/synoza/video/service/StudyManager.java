/*
 * Hands out the next word to study from five per-book queues and moves a word between queues after
 * the learner answers. getNextWord reloads each queue's batch size and interval from shared
 * preferences. It then walks queues 0 to 3 in turn, taking up to stepCounts words from each before
 * moving on. It turns to the last queue when none of those yields a due word, or when the rotation
 * already sits on it. A queue has a due word when its cached first-word lasttime is older than now
 * minus that queue's interval. All state is static: queue_pos and queue_getcount carry the
 * rotation between calls, and lasttimes caches first-word times until resetTempParam clears it.
 */
package com.synoza.video.service;

import com.synoza.video.db.WordDao;
import com.synoza.video.domain.Word;
import com.synoza.video.domain.WordBook;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.ShareUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单词学习缓存控制
 */
public class StudyManager {

	/**要学习的间隔时间,单位:毫秒*/
	public static Integer time_interval;
	/**缓冲区位置*/
	public static Integer queue_pos = 0;
	/**缓冲区获取数量*/
	public static Integer queue_getcount = 0;
	/**各缓冲区第一条单词的上次学习时间*/
	public static Map<String,Long> lasttimes = new HashMap<String,Long>();
	
	/**当前单词本*/
	private static WordBook mWordBook;
	/**单词数据库操作*/
	private static WordDao mWordDao;
	
	/**新词缓冲区*/
	public static final String QUEUE_NEW = "queue_new";
	/**学习中缓冲区*/
	public static final String QUEUE_STUDYING = "queue_studying";
	/**不确定缓冲区*/
	public static final String QUEUE_UNCERTAIN = "queue_uncertain";
	/**认识缓冲区*/
	public static final String QUEUE_OK = "queue_ok";
	/**熟悉缓冲区*/
	public static final String QUEUE_WELL = "queue_well";
	
	/**所有缓冲区名字*/
	public static final List<String> queues = new ArrayList<String>();
	/**存放各缓冲区的单词个数*/
	public static List<Integer> stepCounts;
	/**各缓冲区的学习间隔时间（以time_interval为单位）*/
	public static List<Integer> stepIntervals;
	
	/**X级队列的目标个数*/
	public static final String COUNT_NEW = "count_new";
	public static final String COUNT_STUDYING = "count_studying";
	public static final String COUNT_UNCERTAIN = "count_uncertain";
	public static final String COUNT_OK = "count_ok";
	public static final String COUNT_WELL = "count_well";
	/**默认个数*/
	public static final int DEFAULT_COUNT_NEW = 6;
	public static final int DEFAULT_COUNT_STUDYING = 15;
	public static final int DEFAULT_COUNT_UNCERTAIN = 8;
	public static final int DEFAULT_COUNT_OK = 5;
	public static final int DEFAULT_COUNT_WELL = 10;
	/**X级队列的学习间隔时间*/
	public static final String TIME_NEW = "time_new";
	public static final String TIME_STUDYING = "time_studying";
	public static final String TIME_UNCERTAIN = "time_uncertain";
	public static final String TIME_OK = "time_ok";
	public static final String TIME_WELL = "time_well";
	/**默认学习时间*/
	public static final int DEFAULT_TIME_NEW = 1;
	/**
	 * Multiples of time_interval: with the 600-second default, uncertain words wait 100 minutes
	 * and ok words 300 minutes before they come due.
	 */
	public static final int DEFAULT_TIME_STUDYING = 1;
	public static final int DEFAULT_TIME_UNCERTAIN = 10;
	public static final int DEFAULT_TIME_OK = 30;
	public static final int DEFAULT_TIME_WELL = 60;
	/**默认学习间隔时间10分*/
	public static final String TIME_INTERVAL = "time_interval";
	public static final int DEFAULT_TIME_INTERVAL = 60*10;
	
	static{
		// The order here fixes each queue's index, which lines up with stepCounts and
		// stepIntervals; index 4 is the one the rotation skips.
		queues.add(QUEUE_NEW);
		queues.add(QUEUE_STUDYING);
		queues.add(QUEUE_UNCERTAIN);
		queues.add(QUEUE_OK);
		queues.add(QUEUE_WELL);
	}
	
	/**初始化*/
	private static void init(){
		// Runs at the start of every getNextWord, so changed preferences and a newly chosen study
		// book apply from the next word on.
		mWordBook = CacheUtil.currentStudyBook;
		mWordDao = new WordDao();
		
		stepCounts = new ArrayList<Integer>();
		stepCounts.add(ShareUtil.getInt(COUNT_NEW, DEFAULT_COUNT_NEW));					//新词
		stepCounts.add(ShareUtil.getInt(COUNT_STUDYING, DEFAULT_COUNT_STUDYING));		//学习中
		stepCounts.add(ShareUtil.getInt(COUNT_UNCERTAIN, DEFAULT_COUNT_UNCERTAIN));		//不确定
		stepCounts.add(ShareUtil.getInt(COUNT_OK, DEFAULT_COUNT_OK));					//认识
		stepCounts.add(ShareUtil.getInt(COUNT_WELL, DEFAULT_COUNT_WELL));				//熟悉
		
		stepIntervals = new ArrayList<Integer>();
		stepIntervals.add(ShareUtil.getInt(TIME_NEW, DEFAULT_TIME_NEW));				//新词
		stepIntervals.add(ShareUtil.getInt(TIME_STUDYING, DEFAULT_TIME_STUDYING));		//学习中
		stepIntervals.add(ShareUtil.getInt(TIME_UNCERTAIN, DEFAULT_TIME_UNCERTAIN));	//不确定
		stepIntervals.add(ShareUtil.getInt(TIME_OK, DEFAULT_TIME_OK));					//认识
		stepIntervals.add(ShareUtil.getInt(TIME_WELL, DEFAULT_TIME_WELL));				//熟悉
		
		time_interval = ShareUtil.getInt(TIME_INTERVAL, DEFAULT_TIME_INTERVAL)*1000;//按毫秒计算
	}
	
	/**重置临时参数*/
	public static void resetTempParam(){
		// Puts the rotation back at queue 0 and empties lasttimes, so the next getNextWord
		// re-reads every queue's first-word time.
		queue_pos = 0;
		queue_getcount = 0;
		lasttimes.clear();
	}
	
	/**初始化第一个单词的上次学习时间*/
	public static void initLastTime(){
		for (String queue : queues) {
			lasttimes.put(queue, mWordDao.getFirstWordLastTime(mWordBook.getBid(), queue));
		}
	}
	
	/**重置单词本缓存*/
	public static void resetCache(){
		// Advances only once the current queue's quota is used up. Example: queue_pos 0,
		// queue_getcount 6 and stepCounts[0] 6 give queue_pos 1; from 3, or from 4 after a
		// fallback pick, it wraps to 0.
		if( queue_getcount == stepCounts.get(queue_pos) ) {
			queue_getcount = 0;
			queue_pos++;
			if (queue_pos >= queues.size()-1) {//-1,这样队列只在0-3循环
				queue_pos = 0;
			}
		}
	}
	
	/**返回下一条单词*/
	public static Word getNextWord(){
		init();
		resetCache();
		
		if(lasttimes.size() == 0){
			initLastTime();
		}
		
		Word word = null;
        String queue = null;
        // Remembers where the search began, so a hit in that same queue extends its count while a
        // hit elsewhere starts a new count at 1.
        int old_queue_pos  = queue_pos;
        int pos = 0;
        int getcount = 0;
		
		if ( queue_pos != queues.size()-1) {
			pos = queue_pos;
			getcount = queue_getcount;
			
			//从0队列--3队列一共循环4次，每次循环取出不同的单词
			for( int i = 0 ; i < 4 ; i++ ) {
				
				queue = queues.get(pos);
				
				MyLogUtil.i("pos for = " + pos);
				MyLogUtil.i("queue for = " + queue);
				
				//不超过限定次数，并且在for循环的过程中获取到单词，则
				//将队列指针指向目前这个队列，并设置我从这条队列中获取了一条单词
				if ( getcount < stepCounts.get(pos) ) {
					
					// The start queue is skipped once its quota is spent, and each later queue
					// starts at getcount 0. Example: start at 0 with getcount 3 and nothing due
					// there, then queue 1 yields a word, giving pos 1 and getcount 1.
					word = getOneWordByTime(pos,queue);
					
					if ( word != null ) {
						if ( pos == old_queue_pos ) {
							MyLogUtil.i("pos == old_pos = ");
							getcount ++;
						} else {
							MyLogUtil.i("pos == old_pos = else");
							getcount = 1;
						}
						break;
					}else{
						getcount = 0;
					}
					
				}else{
					getcount = 0;
				}
				
				pos++;
				if ( pos == queues.size()-1 ) {//不进入熟悉队列，只在0-3循环
					pos = 0;
				}
			}//for结束
			
			//上面循环完事之后，依然没有拿到任何单词，则提取熟词
			if ( word == null ) {
				// Fallback to the last queue, tried only if its target count is above zero.
				MyLogUtil.i("------------------well------------------");
				pos = queues.size()-1;
				getcount = 0;
				queue = queues.get(pos);
				if ( getcount < stepCounts.get(pos) ) {
					word = getOneWordByTime(pos,queue);
					
					if ( word != null ) {
						getcount ++;
					} 
				}else{
					getcount = 0;
				}
			}//if word
		}else{
			pos = queue_pos;
			getcount = queue_getcount;
			queue = queues.get(pos);
			if ( getcount < stepCounts.get(pos) ) {
				word = getOneWordByTime(pos,queue);
				if ( word != null ) {
					getcount++;
				} else {
					//熟悉队列没有单词，则从0队列重新开始查找
					old_queue_pos = 0;
					pos = 0;
					getcount = 0;
					for( int i = 0 ; i < 4 ; i++ ) {
						
						queue = queues.get(pos);
						
						if ( stepCounts.get(pos) > 0 ) {
							word = getOneWordByTime(pos,queue);
							
							if ( word != null ) {
								if ( pos == old_queue_pos ) {
									MyLogUtil.i("pos == old_pos = ");
									getcount ++;
								} else {
									MyLogUtil.i("pos == old_pos = else");
									getcount = 1;
								}
								break;
							}else{
								getcount = 0;
							}
						}
						
						pos++;
						if ( pos == queues.size()-1 ) {
							pos = 0;
						}
					}//for
				}
			}
		}
		
		// Only a successful pick moves the rotation; a miss restarts it at queue 0 with no count.
		if ( word != null ) {
			queue_pos = pos;
			queue_getcount = getcount;
		}else{
			queue_pos = 0;
			queue_getcount = 0;
		}
		
		return word;
	}
	
	/**根据时间获取单词*/
	public static Word getOneWordByTime(int queue_pos,String queue){
		Word word = null;
		long lasttime = lasttimes.get(queue);
		long time = new Date().getTime();
		// Cutoff for due words. Example: queue 2 has interval 10, and time_interval 600000 gives
		// now minus 6000000 ms, so its first word must be over 100 minutes old; a cached -1 never
		// qualifies.
		long differ = time - stepIntervals.get(queue_pos)*time_interval;
		if (lasttime != -1 && lasttime < differ) {
			word = mWordDao.getFirstWord(mWordBook.getBid(), queue, lasttime);
		}
		return word;
	}
	
	/**选择后处理单词，lasttime,wells,queue,total*/
	public static void dealLastWord(Word mWord,int btnIndex){
		MyLogUtil.i("queue_pos = " + queue_pos);
		MyLogUtil.i("mWord.getQueue() = " + mWord.getQueue());
		
		String fromTable = null;
		String totable = null;
		long current = new Date().getTime();
		switch ( btnIndex ) {
			case 4:
				totable = QUEUE_STUDYING;
				mWord.setLasttime(current);
				mWord.setWells(0);
			break;
			case 3:
				totable = QUEUE_UNCERTAIN;
				mWord.setLasttime(current);
				mWord.setWells(0);
			break;
			case 2:
				totable = QUEUE_OK;
				mWord.setLasttime(current);
				mWord.setWells(0);
			break;
			case 1:
				totable = QUEUE_WELL;
				// Pushes lasttime into the future, doubling with each consecutive button-1 answer.
				// Example: wells 2 and time_interval 600000 give now + 2400000 ms, and wells
				// becomes 3; the well queue's own interval is still added when it is checked for
				// due.
				mWord.setLasttime((long)(time_interval*Math.pow(2, mWord.getWells()))+current);
				mWord.setWells(mWord.getWells()+1);
			break;
		}
		
		// The source queue comes from the rotation position, not from the word, so this call must
		// follow the getNextWord call that returned mWord.
		fromTable = queues.get(queue_pos);
		MyLogUtil.e("fromTable = " + fromTable);
		
		mWord.setQueue(totable);
		mWord.setTotal(mWord.getTotal()+1);
		mWord.setUploaded(1);
		mWordDao.update(mWord);
		
		// The move can change the first word of both queues, so both cached times are re-read;
		// with lasttimes empty, the next getNextWord reloads them all anyway.
		MyLogUtil.e("totable = " + totable);
		//缓存的上次学习时间已初始化时才刷新
		if( lasttimes.size() != 0) {
			//改变之前缓存区
			refrushBeforeQuene(fromTable);
			//改变之后缓存区
			refrushNextQuene(totable);
		}
		
	}
	
	/**改变之前缓存区*/
	public static void refrushBeforeQuene(String queue){
		lasttimes.put(queue, mWordDao.getFirstWordLastTime(mWordBook.getBid(), queue));
	}
	
	/**改变之后缓存区*/
	public static void refrushNextQuene(String queue){
		lasttimes.put(queue, mWordDao.getFirstWordLastTime(mWordBook.getBid(), queue));
	}
	
}
