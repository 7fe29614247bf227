/*
 * Stand-in for the Android SDK's android.test.AndroidTestCase, which the host (Robolectric's android-all) lacks
 * and whose served jar only throws "Stub!": a plain junit TestCase, enough for com.synoza.video.Test.
 */
package android.test;

import junit.framework.TestCase;

/**
 * Plain TestCase: it has no getContext or setContext, unlike Android's AndroidTestCase.
 */
public class AndroidTestCase extends TestCase {
}
