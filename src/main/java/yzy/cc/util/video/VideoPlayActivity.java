/*
 * Plays one video, passed as a path in the launching intent, in a loop until the user closes the
 * screen. startThis puts the path under the "videoPath" extra. onCreate looks up the views and
 * hands the path to playVideo. Playback begins only when the VideoView reports the media prepared.
 * Pausing the activity pauses the video, and stopping it stops playback.
 */
package yzy.cc.util.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;

public class VideoPlayActivity extends SectActivity {

    private static final String LOG_TAG = "VideoPlayActivity";
    private VideoView video_view;
    private LinearLayout ll_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();

        video_view = findViewById(R.id.video_view);
        ll_close = findViewById(R.id.ll_close);
        // initData uses video_view, so the view lookups above must run first.
        initData();

        ll_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // This key must match the one written by startThis.
            String videoPath = intent.getExtras().getString("videoPath");
            playVideo(videoPath);
        }
    }

    private void playVideo(String videoPath) {
        video_view.setVideoPath(videoPath);
        // Starting here, not right after setVideoPath, waits until the player has loaded the
        // media. Looping makes the video restart at its end instead of stopping.
        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopPlayback keeps the path: when the activity returns, the rebuilt surface opens the
        // video again and the prepared listener starts it.
        if (video_view != null) {
            video_view.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (video_view != null) {
            video_view.pause();
        }
    }

    public static void startThis(Activity activity, String videoPath) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.putExtra("videoPath", videoPath);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_video_play;
    }
}
