/*
 * Base for request types that each post to one server path and turn the reply into T. load posts
 * the common parameters from NetUtil.getPostParams to MAINURL plus the subclass's getKey. It then
 * decodes the reply as UTF-8 and passes the text to the subclass's parseFromJson.
 */
package com.synoza.video.http.protocol;

import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.NetUtil;

import java.io.UnsupportedEncodingException;

/**
 * 协议基类:向 MAINURL + getKey() 提交公共参数,解析返回的 json
 */
public abstract class BaseProtocol<T> {

	/**
	 * 没有返回数据时为 null
	 */
	public T load() {
		// No extra parameters are added, so every protocol built on this class sends only the
		// common set.
		byte[] bytes = NetUtil.post(ConstantNetUtil.MAINURL + getKey(),
				NetUtil.getPostParams(GlobalApplication.mContext, null));
		if (bytes == null) {
			return null;
		}
		try {
			// Whether a malformed body yields null or an exception is up to each parseFromJson.
			return parseFromJson(new String(bytes, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch cannot be reached in practice. Wrapping
			// it only satisfies the checked-exception rule.
			throw new RuntimeException(e);
		}
	}

	protected abstract String getKey();

	protected abstract T parseFromJson(String json);
}
