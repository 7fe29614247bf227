/*
 * Holds the logged-in user's profile as stored in the user table. The balance is a nullable Long
 * filled from the server's virtualbank value.
 */
package com.synoza.video.domain;

/**
 * 当前登录用户，保存在user表中
 * 
 */
public class User {
	/**
	 * 用户id
	 */
	private int uid;
	private String email;
	private String nickname;
	private String phoneno;
	/**
	 * 余额，即服务器返回的virtualbank
	 */
	private Long yue;
	/**
	 * 注册日期，user表中没有这一列
	 */
	private String createdate;

	public User() {
		super();
	}

	/**
	 * The virtualbank argument is stored as yue, and uid comes last even though it is declared
	 * first. Check argument order at call sites carefully.
	 */
	public User(String email, String nickname, String phoneno, Long virtualbank,
			String createdate, int uid) {
		super();
		this.email = email;
		this.nickname = nickname;
		this.phoneno = phoneno;
		this.yue = virtualbank;
		this.createdate = createdate;
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhoneno() {
		return phoneno;
	}

	public void setPhoneno(String phoneno) {
		this.phoneno = phoneno;
	}

	/**
	 * Can return null when the no-argument constructor was used and setYue was never called.
	 * Unboxing it straight into a long would then throw.
	 */
	public Long getYue() {
		return yue;
	}

	public void setYue(Long yue) {
		this.yue = yue;
	}
}
