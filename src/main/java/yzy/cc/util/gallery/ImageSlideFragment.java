/*
 * Shows one image in a zoomable view inside ImagePagerActivity, with a progress bar while it
 * loads. The address comes from the arguments in onCreate, the views are found in onViewCreated,
 * and the load starts in onActivityCreated once both are ready. Tapping the image closes the host
 * activity.
 */
package yzy.cc.util.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import yzy.cc.main.R;
import yzy.cc.util.gallery.photoview.PhotoView;

public class ImageSlideFragment extends Fragment {
    private static final String BUG = "ImageSlideFragment";
    public static final String URL_KEY = "imgURL";
    private PhotoView imageView;
    private String imgUrl;

    private ProgressBar progressBar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.photoView);
        progressBar= view.findViewById(R.id.progressBar);
        /*居中完整显示图片*/
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity cast ties this fragment to ImagePagerActivity. The bitmap skips the memory
        // cache but is cached on disk. The progress bar shows when loading starts and hides on
        // either success or failure.
        Glide.with((ImagePagerActivity) getActivity()).load(imgUrl)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(bitmap, glideAnimation);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onDestroy() {
                        super.onDestroy();
                    }
                });

        // A tap on the image finishes the whole pager, not just this page.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain photoView and progressBar, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_photoview_pager, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, imgUrl stays null.
        if (bundle != null) {
            imgUrl = bundle.getString(URL_KEY);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(BUG,"onDestroy....");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(BUG,"onDestroyView....");
    }
}
