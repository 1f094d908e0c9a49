/*
 * Test screen that shows one video in two player widgets. The JzvdStd player is given a local
 * caching-proxy URL for the video and a poster image loaded by Glide, and the button opens that
 * same proxied URL directly in fullscreen. The second VideoView is given the raw, unproxied URL.
 * Back presses go to Jzvd first, and all Jzvd players are released when the screen pauses.
 */
package yzy.cc.main.home;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;
import com.dueeeke.videoplayer.player.VideoView;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;
import yzy.cc.util.video.ProxyVideoCacheManager;

/**
 * 第三方视频播放器测试
 */
public class VideoTestActivity extends SectActivity {
	public static final String BUG = "VideoTestActivity";

	String imgUrl = "https://t8.baidu.com/it/u=3571592872,3353494284&fm=79&app=86&size=h300&n=0&g=4n&f=jpeg" +
			"?sec=1595988058&t=0d27ded6c8f7be0a1327f9e809db0112";
	String videoUrl = "https://video.example/f/d/3Hk0S8XaYrU=";
	Button btn_fullscreen_play;
	JzvdStd videoPlayer;
	VideoView videoplayer2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoPlayer = findViewById(R.id.videoplayer);
		videoplayer2 = findViewById(R.id.videoplayer2);

		// The proxy URL routes playback through the local cache server; isCached only logs whether
		// the file is already stored.
		HttpProxyCacheServer cacheServer = ProxyVideoCacheManager.getProxy(this);
		String proxyUrl = cacheServer.getProxyUrl(videoUrl);
		Log.d(BUG, "cacheServer flag: " + cacheServer.isCached(videoUrl));

		videoPlayer.setUp(proxyUrl, "张三",
				0);
		Glide.with(this).load(imgUrl).into(videoPlayer.posterImageView);

		// Setting both orientations to portrait keeps the screen from rotating when the player
		// enters or leaves fullscreen.
		Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		findViewById(R.id.btn_fullscreen_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(BUG, "proxyUrl: " + proxyUrl);
				JzvdStd.startFullscreenDirectly(VideoTestActivity.this, JzvdStd.class, proxyUrl, "饺子辛苦了");
			}
		});

		videoplayer2.setUrl(videoUrl);
	}

	private void initDkVideoView() {

		videoplayer2.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When Jzvd handles the back press, for example to leave fullscreen, the activity stays
		// open.
		if (Jzvd.backPress()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing on pause stops Jzvd playback once the screen leaves the foreground.
		Jzvd.releaseAllVideos();
	}

	@Override
	public int getLayoutResID() {
		return R.layout.act_video_test;
	}
}
