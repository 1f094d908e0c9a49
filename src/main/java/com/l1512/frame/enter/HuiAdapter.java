/*
 * Binds a list of T to a RecyclerView. The constructor stores the host activity, the view and the
 * row layout; figList or figGrid set a layout manager and add a SpaceDecoration; build() attaches
 * the adapter, falling back to a vertical LinearLayoutManager when no manager was set. For each
 * new row, onCreateViewHolder inflates itemLayout, builds the VH by reflection and wires click and
 * long click to one shared listener, while onBindViewHolder hands the work to the subclass's
 * getView. setDatas replaces the list and redraws all rows, so getItemCount follows whichever list
 * was given last.
 */
package com.l1512.frame.enter;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.l1512.frame.libf.AdapterProxy;
import com.l1512.frame.utils.HuiToolCtx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of T. Each row inflates itemLayout and is held by the
 * subclass's VH, created by reflection from its (View) constructor (an inner class also takes the
 * adapter). Configure with figList or figGrid, then build() attaches it to the RecyclerView.
 */
public abstract class HuiAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Activity activity;
    private RecyclerView recyclerView;
    private int itemLayout;
    /**
     * Starts empty, so getItemCount reads 0 before setDatas; setDatas may also put null here,
     * which getItemCount likewise reads as 0.
     */
    private List<T> datas = new ArrayList<>();
    /**
     * One listener is shared by every row's handlers and read at click time, so setting it after
     * rows exist still takes effect.
     */
    private AdapterProxy.OnItemClickListener onItemClickListener;

    public HuiAdapter(Activity activity, RecyclerView recyclerView, int itemLayout) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemLayout = itemLayout;
    }

    /**
     * Fills the row for position. onBindViewHolder calls it each time a row is shown or rebound,
     * so it must set every view and not rely on what the holder showed before.
     */
    public abstract void getView(VH holder, int position);

    /**
     * Vertical list; rows are parted by a gap of dividerDp dp filled with divider, or else with
     * color (0 leaves the gap clear).
     */
    public HuiAdapter<T, VH> figList(int color, Drawable divider, float dividerDp) {
        // Calling figList or figGrid again replaces the layout manager but adds another decoration
        // on top of the earlier one, so the gaps would add up.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // With a span count of 1 and a column gap of 0, each item gets only a top gap, so a
        // divider sits above every row but the first.
        recyclerView.addItemDecoration(new SpaceDecoration(1, 0, HuiToolCtx.getInstance().getPxs(dividerDp), color, divider));
        return this;
    }

    /**
     * Vertical grid of spanCount columns, spaceDp dp between columns and lineSpaceDp dp between
     * rows; the gaps are filled as in figList.
     */
    public HuiAdapter<T, VH> figGrid(int color, Drawable divider, int spanCount, float spaceDp, int lineSpaceDp) {
        recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        // The column gap is spaceDp in pixels; SpaceDecoration splits it across the columns so
        // that all of them keep the same width.
        recyclerView.addItemDecoration(new SpaceDecoration(spanCount, HuiToolCtx.getInstance().getPxs(spaceDp),
                HuiToolCtx.getInstance().getPxs(lineSpaceDp), color, divider));
        return this;
    }

    public void build() {
        // A RecyclerView without a layout manager lays out nothing, so a vertical list is the
        // default when neither fig method ran.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        recyclerView.setAdapter(this);
    }

    public void setDatas(List<T> datas) {
        // Keeps the caller's list object itself, not a copy, so later changes to that list show
        // only after another notify call.
        this.datas = datas;
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return datas;
    }

    public Activity getContext() {
        return activity;
    }

    public void setOnItemClickListener(AdapterProxy.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the RecyclerView's layout
        // params, and the RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(activity).inflate(itemLayout, parent, false);
        final VH holder = createHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured here, because the same
                // holder is later rebound to other positions; NO_POSITION means the row is being
                // removed or not yet laid out, so the click is dropped.
                if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled when there is no listener or the
                // row has no position, so the view's default handling still runs.
                if (onItemClickListener == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        getView(holder, position);
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * VH is the second type argument given to HuiAdapter by the subclass.
     */
    @SuppressWarnings("unchecked")
    private VH createHolder(View itemView) {
        // Walks up from the concrete class to the class that extends HuiAdapter directly, because
        // only that class's generic superclass names the type arguments.
        Class<?> cls = getClass();
        while (cls.getSuperclass() != HuiAdapter.class) {
            cls = cls.getSuperclass();
        }
        // Index 1 is VH and index 0 is T: for class A extends HuiAdapter<User, A.Holder>, vhClass
        // is A.Holder.
        Class<?> vhClass = (Class<?>) ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[1];
        try {
            Constructor<?> constructor;
            // The constructor of a non-static inner class takes its enclosing instance as a hidden
            // first argument. This adapter is passed for it, so such a VH is expected to be
            // declared inside the adapter class.
            if (vhClass.getEnclosingClass() != null && !Modifier.isStatic(vhClass.getModifiers())) {
                constructor = vhClass.getDeclaredConstructor(vhClass.getEnclosingClass(), View.class);
                // setAccessible lets a private or package-private constructor be called.
                constructor.setAccessible(true);
                return (VH) constructor.newInstance(this, itemView);
            }
            constructor = vhClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return (VH) constructor.newInstance(itemView);
        } catch (Exception e) {
            // Any failure here, such as a missing (View) constructor, is rethrown unchecked with
            // the VH class name and the original cause.
            throw new RuntimeException("HuiAdapter 无法创建 " + vhClass.getName(), e);
        }
    }

    /**
     * Gaps between items (columns share the column gap evenly), painted with the drawable or color.
     */
    private static class SpaceDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int space;
        private int lineSpace;
        private Drawable drawable;
        /**
         * Stays null when a drawable is given or color is 0; onDraw paints the gaps only when a
         * drawable or this paint exists.
         */
        private Paint paint;
        /**
         * Reused for every child in onDraw, so drawing a frame allocates no new Rect.
         */
        private Rect bounds = new Rect();

        SpaceDecoration(int spanCount, int space, int lineSpace, int color, Drawable drawable) {
            this.spanCount = spanCount;
            this.space = space;
            this.lineSpace = lineSpace;
            this.drawable = drawable;
            if (drawable == null && color != 0) {
                paint = new Paint();
                paint.setColor(color);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            // The column gap is shared evenly. With spanCount 3 and space 30, columns 0, 1 and 2
            // get left/right offsets of 0/20, 10/10 and 20/0: each column loses 20 px, and each
            // gap between neighbours is 20+10 = 30.
            int column = position % spanCount;
            outRect.left = column * space / spanCount;
            outRect.right = space - (column + 1) * space / spanCount;
            // Items in the first row (position < spanCount) get no top offset, and later rows get
            // lineSpace above them, so the list has no gap at its top or bottom.
            outRect.top = position >= spanCount ? lineSpace : 0;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // With neither a drawable nor a color, the gaps are left clear.
            if (drawable == null && paint == null) return;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The decorated bounds include the offsets from getItemOffsets. The four fills
                // cover the strip above the child across the full width, the left and right strips
                // beside it, and the strip below it.
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
                fill(c, bounds.left, bounds.top, bounds.right, child.getTop());
                fill(c, bounds.left, child.getTop(), child.getLeft(), child.getBottom());
                fill(c, child.getRight(), child.getTop(), bounds.right, child.getBottom());
                fill(c, bounds.left, child.getBottom(), bounds.right, bounds.bottom);
            }
        }

        private void fill(Canvas c, int left, int top, int right, int bottom) {
            // Skips empty strips, such as the right strip of a last column whose right offset is
            // 0.
            if (right <= left || bottom <= top) return;
            if (drawable != null) {
                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            } else {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
