// Replaces com.dueeeke.videoplayer.player.VideoView of DKPlayer (not served by Maven Central): a
// FrameLayout holding Android's own VideoView, which plays the URL set with setUrl on start().
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    private final android.widget.VideoView player;
    private String url;
    private boolean prepared;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new android.widget.VideoView(context);
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUrl(String url) {
        this.url = url;
        prepared = false;
    }

    public void start() {
        if (url == null) {
            return;
        }
        if (!prepared) {
            player.setVideoURI(Uri.parse(url));
            prepared = true;
        }
        player.start();
    }
}
