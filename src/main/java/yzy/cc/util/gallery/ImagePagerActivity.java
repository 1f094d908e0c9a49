/*
 * Shows a swipeable full-screen pager of images from paths passed in the intent, with a position
 * indicator. One ImageSlideFragment class serves every page, and the inner adapter gives each page
 * its image address as fragment arguments.
 */
package yzy.cc.util.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;

public class ImagePagerActivity extends SectActivity {
	static final Class[] CLS = {ImageSlideFragment.class};

	List<String> imgUrls;

	ViewPager viewPager;
	TextView indicator;
	int index = 0;
	boolean isLocalImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarTranslucent();
		viewPager = findViewById(R.id.viewPager);
		indicator = findViewById(R.id.tv_imageCount);
		viewPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 10));
		Intent intent = getIntent();
		index = intent.getIntExtra("position", 0);
		imgUrls = intent.getStringArrayListExtra("urls");
		isLocalImage = intent.getBooleanExtra("hasLocal", false);
		// The indicator is hidden when there is at most one image and otherwise shows a 1-based
		// position; for example, index 0 of 3 reads 1/3.
		indicator.setVisibility(imgUrls.size() <= 1 ? View.GONE : View.VISIBLE);
		indicator.setText(String.format("%s/%s", index + 1, imgUrls.size()));

		final ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), CLS);
		// CLS has one element, so the base constructor sets one page; the count is reset here to
		// the number of paths.
		adapter.setPagerCount(imgUrls.size());
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(index);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				indicator.setText(String.format("%1$s/%2$s", position + 1, adapter.getCount()));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}


	class ImagePagerAdapter extends FragmentAdapter {
		public ImagePagerAdapter(FragmentManager fm, Class[] fragmentCls) {
			super(fm, fragmentCls);
		}

		@Override
		public Bundle getBundle(int position) {
			// Local paths are used as given; other paths are appended to a fixed base URL.
			String url = isLocalImage?imgUrls.get(position):"https://media.example/f/d/"+imgUrls.get(position);
			Bundle bundle = new Bundle();
			bundle.putString(ImageSlideFragment.URL_KEY, url);
			return bundle;
		}
	}

	@Override
	public int getLayoutResID() {
		return R.layout.act_image_pager;
	}
}
