/*
 * Stand-in for the CC video player SDK (com.example.playersdk), which can't be had: a plain VideoView
 * that plays the video id, which in this app is the lesson's url.
 */
package com.example.playersdk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CCPlayer extends VideoView {

    public CCPlayer(Context context) {
        super(context);
    }

    public CCPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** userId names the SDK account; the stand-in has none and plays videoId (a url) directly. */
    public void setCCVideoPath(String userId, String videoId) {
        setVideoURI(Uri.parse(videoId));
    }
}
