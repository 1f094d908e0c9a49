/*
 * Shows a row of pictures as pages. setDatas turns each item into a url by reading one field
 * through reflection, fills the image list the inner adapter reads from, and builds one dot per
 * page when there are two or more. A page-change listener on the pager recolours the dots and
 * tells the selection listener, and a tap on a page goes to the click listener with its position.
 * autoPlay posts a repeating task on a main-thread handler that advances the pager until the given
 * HuiCtxProxy reports release. The caption bar stays hidden until configMask is called.
 */
package com.l1512.frame.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.listener.OnItemSelectedListener;
import com.l1512.frame.libf.HuiCtxProxy;
import com.l1512.frame.utils.HuiToolCtx;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Image banner: a ViewPager of pictures (base url + a field of each item), page dots and an
 * optional caption bar (mask) along the bottom.
 */
public class ViewPagerBanner extends RelativeLayout {

    /**
     * The only value; setTransform recognises it and installs the shrinking, fading page
     * transformer.
     */
    public enum TransType {
        相册
    }

    /**
     * Where the dots sit horizontally; each value carries the RelativeLayout rule that
     * setPageIndicatorAlign adds.
     */
    public enum PageIndicatorAlign {
        CENTER_HORIZONTAL(RelativeLayout.CENTER_HORIZONTAL),
        ALIGN_PARENT_RIGHT(RelativeLayout.ALIGN_PARENT_RIGHT);

        final int rule;

        PageIndicatorAlign(int rule) {
            this.rule = rule;
        }
    }

    private ViewPager viewPager;
    private TextView mask;
    private LinearLayout indicator;
    /**
     * Reads images directly, so any change to that list must be followed by notifyDataSetChanged,
     * as setDatas does.
     */
    private BannerAdapter adapter = new BannerAdapter();
    private List<String> images = new ArrayList<>();
    /**
     * Prefixed to every field value in setDatas; set it before setDatas, because urls already
     * built are not rebuilt.
     */
    private String baseUrl = "";
    private int imageCorner;
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;

    /**
     * Bound to the main looper, so playTask runs on the UI thread where the pager may be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HuiCtxProxy ctxProxy;
    private long interval;
    /**
     * Reposts itself after each step, so the single post in autoPlay starts a cycle that ends only
     * when the screen is released.
     */
    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // The screen holding the banner is gone: stop turning pages.
            if (ctxProxy.isRelease()) return;
            if (images.size() > 1) {
                // Wraps around: with 3 images, page 2 goes to (2 + 1) % 3 = 0. With one image or
                // none the page stays put, but the task still reposts.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
            }
            handler.postDelayed(this, interval);
        }
    };

    public ViewPagerBanner(Context context) {
        this(context, null);
    }

    public ViewPagerBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(adapter);
        // Dots and the selection listener follow every page change, including the ones playTask
        // makes.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(position);
                }
            }
        });
        // Added first so the caption bar and the dots, added later, are drawn over the pictures.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mask = new TextView(context);
        mask.setBackgroundColor(0x66000000);
        mask.setGravity(Gravity.CENTER_VERTICAL);
        mask.setSingleLine();
        mask.setEllipsize(TextUtils.TruncateAt.END);
        mask.setPadding(HuiToolCtx.getInstance().getPxs(8f), 0, HuiToolCtx.getInstance().getPxs(8f), 0);
        // Hidden until configMask shows it.
        mask.setVisibility(GONE);
        // The bar is 24dp high by default; configMask may replace the height.
        LayoutParams maskParams = new LayoutParams(LayoutParams.MATCH_PARENT, HuiToolCtx.getInstance().getPxs(24f));
        maskParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mask, maskParams);

        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.setMargins(HuiToolCtx.getInstance().getPxs(8f), 0, HuiToolCtx.getInstance().getPxs(8f), HuiToolCtx.getInstance().getPxs(8f));
        addView(indicator, indicatorParams);
        // This also adds ALIGN_PARENT_BOTTOM, which the params built above lack.
        setPageIndicatorAlign(PageIndicatorAlign.CENTER_HORIZONTAL);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Corner radius of the pictures, in px.
     */
    public void configImageCorner(int radius) {
        this.imageCorner = radius;
    }

    /**
     * Shows one page per item, its picture at base url + the value of the item's field fieldName.
     */
    public void setDatas(List<?> datas, String fieldName) {
        // A null datas leaves an empty banner; an item whose field is null adds just the base url,
        // because readField returns an empty string for it.
        images.clear();
        if (datas != null) {
            for (Object item : datas) {
                images.add(baseUrl + readField(item, fieldName));
            }
        }
        adapter.notifyDataSetChanged();
        indicator.removeAllViews();
        // Dots are 6dp squares, made round by the oval backgrounds from showIndicator; each dot
        // after the first has a 6dp gap on its left.
        int size = HuiToolCtx.getInstance().getPxs(6f);
        // The images.size() > 1 test gives a single picture no dots at all.
        for (int i = 0; images.size() > 1 && i < images.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = i == 0 ? 0 : size;
            indicator.addView(dot, params);
        }
        // Colours the new dots for the page shown now, since no page change may follow.
        showIndicator(viewPager.getCurrentItem());
    }

    /**
     * Turns to the next page every interval ms until ctxProxy's screen is released.
     */
    public ViewPagerBanner autoPlay(HuiCtxProxy ctxProxy, long interval) {
        this.ctxProxy = ctxProxy;
        this.interval = interval;
        // Removing any pending run first keeps repeated autoPlay calls from running several cycles
        // at once; the first page turn comes one full interval later.
        handler.removeCallbacks(playTask);
        handler.postDelayed(playTask, interval);
        return this;
    }

    public void setTransform(TransType transType) {
        // A null transType installs nothing and leaves the current transformer in place.
        if (transType == TransType.相册) {
            // Pages beside the current one are shown smaller and faded, like turning album leaves.
            viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // offset is 0 for the page in view and 1 for a page a full width away, capped
                    // there: at position 0.5 a page is scaled to 0.925 with alpha 0.75; at 1 or
                    // beyond it is scaled to 0.85 with alpha 0.5.
                    float offset = Math.min(1f, Math.abs(position));
                    page.setScaleX(1f - 0.15f * offset);
                    page.setScaleY(1f - 0.15f * offset);
                    page.setAlpha(1f - 0.5f * offset);
                }
            });
        }
    }

    public void setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        // Clears the rules of both alignments first; rules on RelativeLayout params add up, so
        // without this, switching alignment would keep the old rule as well.
        for (PageIndicatorAlign a : PageIndicatorAlign.values()) {
            params.addRule(a.rule, 0);
        }
        // Added again on every call so the dots stay on the bottom edge.
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(align.rule);
        indicator.setLayoutParams(params);
    }

    /**
     * Shows the caption bar: height and textSize in px, color is the text colour; a 0 keeps the
     * value set before.
     */
    public void configMask(int height, int color, int textSize, String text) {
        if (height != 0) {
            // Changes the layout params in place, so the requestLayout below is what makes the new
            // height take effect.
            mask.getLayoutParams().height = height;
            // The dots sit in the middle of the bar.
            ((LayoutParams) indicator.getLayoutParams()).bottomMargin = Math.max(0, (height - HuiToolCtx.getInstance().getPxs(6f)) / 2);
            requestLayout();
        }
        if (color != 0) {
            mask.setTextColor(color);
        }
        if (textSize != 0) {
            mask.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // The text and the visibility are set on every call, so a null text still shows an empty
        // bar.
        mask.setText(text);
        mask.setVisibility(VISIBLE);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Builds a new oval for each dot: the one at position is opaque white and the others
     * half-transparent white. A position past the last dot leaves every dot dim.
     */
    private void showIndicator(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? 0xFFFFFFFF : 0x88FFFFFF);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private static String readField(Object item, String fieldName) {
        // Walks from the item's own class up through its superclasses, so a field declared on a
        // parent class is found; the first declaration met wins.
        for (Class<?> cls = item.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                // Lets private fields be read.
                field.setAccessible(true);
                Object value = field.get(item);
                return value == null ? "" : value.toString();
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(item.getClass().getName() + " has no field " + fieldName);
    }

    /**
     * Builds each page from images whenever the pager asks; the only pages kept are the views the
     * pager holds.
     */
    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A new ImageView for each page, filled by HuiImage from the url with the configured
            // corner radius.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            HuiImage.getInstance().from(container.getContext(), images.get(position)).loaderCropCorner(imageView, imageCorner);
            // The listener gets the page's adapter position, fixed when the page was built.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the very view instantiateItem returned, which isViewFromObject treats as the
            // page's key.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // New data rebuilds every page.
            return POSITION_NONE;
        }
    }
}
