/*
 * Android test case with two methods that each compute a digest: one hashes aaa.zip from external
 * storage with EncryptUtil.getSHA1 and logs it, the other prints Md5Secret.md5Use of a fixed
 * string.
 */
package com.synoza.video;

import android.os.Environment;
import android.test.AndroidTestCase;

import com.synoza.video.utils.EncryptUtil;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.MyLogUtil;

import java.io.File;

public class Test extends AndroidTestCase {

    /**
     * JUnit 3 runs only public methods whose names start with "test", so this one runs only when
     * called by name.
     */
    public void deleteDatebase() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory()+File.separator+"aaa" + ".zip");
        String sha1 = EncryptUtil.getSHA1(file);
        file = new File(Environment.getExternalStorageDirectory()+File.separator+"1.txt");
        MyLogUtil.i("sha1 = "+sha1);
    }

    public void test() throws Exception {
        String secret = Md5Secret.md5Use("ywc123");
        System.out.println(secret);
    }
}
