/*
 * Wraps a RecyclerView whose header row is headerContainer, holding the zoom view at the back and
 * the header view in front. onInterceptTouchEvent watches for a downward drag past the touch slop
 * while the header row is fully in view, then takes over the gesture. onTouchEvent then stretches
 * the container by half the drag and puts back headerHeight when the finger lifts or the gesture
 * is cancelled. A scroll listener shifts the zoom view for parallax. setAdapterAndLayoutManager is
 * what puts the header row in the list, and setHeaderViewSize sets the height that every release
 * returns to.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obreto.buy.R;
import com.obreto.buy.adapter.RecyclerViewHeaderAdapter;
import com.obreto.buy.pullToZoom.IPullToZoom;

/**
 * A list whose first row is a header holding the zoom view and, over it, the header view.
 * Pulling down while the list is at its top makes the header taller, which enlarges the zoom
 * view; letting go restores the set size.
 */
public class PullToZoomRecyclerView extends FrameLayout implements IPullToZoom<RecyclerView> {
    private final RecyclerView rootView;
    private final FrameLayout headerContainer;
    private View zoomView;
    private View headerView;
    /**
     * The resting height restored at the end of each pull; 0 until setHeaderViewSize is called.
     */
    private int headerHeight;
    private boolean zoomEnabled = true;
    private boolean parallax;
    private boolean hideHeader;
    /**
     * True from the intercepted move until up or cancel. While it is set, onTouchEvent handles
     * events itself instead of passing them to the superclass.
     */
    private boolean zooming;
    /**
     * Y of the last down event, the origin for both the slop test and the stretch.
     */
    private float startY;
    private final int touchSlop;

    public PullToZoomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Minimum downward drag in pixels before a pull counts as a zoom.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rootView = new RecyclerView(context);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        headerContainer = new FrameLayout(context);
        // Given RecyclerView layout params because the container becomes a row of the list, not a
        // child of this frame.
        headerContainer.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomView);
        handleStyledAttributes(a);
        // The attributes are read once and the TypedArray is recycled straight away.
        a.recycle();
        rootView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With parallax the zoom view moves up at half the speed of the list.
                if (parallax && zoomView != null && headerContainer.getParent() != null) {
                    // getTop goes negative as the header row scrolls up. At -100 the zoom view is
                    // translated down 50 inside it, so on screen it rises only 50.
                    zoomView.setTranslationY(-headerContainer.getTop() / 2f);
                }
            }
        });
    }

    @Override
    public void handleStyledAttributes(TypedArray attrs) {
        // Defaults are zoom and parallax on, header hiding off.
        zoomEnabled = attrs.getBoolean(R.styleable.PullToZoomView_isZoomEnabled, true);
        parallax = attrs.getBoolean(R.styleable.PullToZoomView_isHeadParallax, true);
        hideHeader = attrs.getBoolean(R.styleable.PullToZoomView_isHideHeader, false);
    }

    /** The header container becomes the adapter's header row. */
    public void setAdapterAndLayoutManager(RecyclerViewHeaderAdapter adapter, RecyclerView.LayoutManager layoutManager) {
        // Only the container is added as a header; the zoom and header views live inside it, so
        // they can be set before or after this call.
        adapter.addHeaderView(headerContainer);
        rootView.setLayoutManager(layoutManager);
        rootView.setAdapter(adapter);
    }

    /**
     * Records the resting height and applies it at once.
     */
    public void setHeaderViewSize(int height) {
        headerHeight = height;
        setHeaderHeight(height);
    }

    private void setHeaderHeight(int height) {
        // Changes the height on the RecyclerView params set in the constructor; the new height
        // takes effect on the next layout.
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomView(View view) {
        // Index 0 keeps the zoom view behind the header view in the container's drawing order.
        zoomView = replace(zoomView, view, 0);
    }

    public void setHeaderView(View view) {
        // Added after the existing children, so the header view draws over the zoom view.
        headerView = replace(headerView, view, headerContainer.getChildCount());
    }

    private View replace(View old, View view, int index) {
        if (old != null) {
            headerContainer.removeView(old);
        }
        if (view != null) {
            // The index is clamped because removing old may have shrunk the container. With both
            // views present, replacing the header passes index 2, the removal leaves 1 child, and
            // the new view goes in at 1.
            headerContainer.addView(view, Math.min(index, headerContainer.getChildCount()),
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    private boolean isAtTop() {
        // A detached header row, or one whose top edge has scrolled above 0, means the list is not
        // at its top.
        return headerContainer.getParent() != null && headerContainer.getTop() >= 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Nothing is intercepted while zoom is off or no zoom view is set.
        if (zoomEnabled && zoomView != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startY = ev.getY();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - startY > touchSlop && isAtTop()) {
                zooming = true;
                if (hideHeader && headerView != null) {
                    headerView.setVisibility(INVISIBLE);
                }
                // Returning true takes the rest of the gesture from the list, so the following
                // events reach onTouchEvent.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!zooming) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The stretch is half the drag below the start and never shrinks the header below
                // its rest height. A rest height of 500px and a 200px drag give 600px.
                setHeaderHeight(headerHeight + (int) Math.max(0, (ev.getY() - startY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the pull clears the flag and snaps back to headerHeight at once, with no
                // animation.
                zooming = false;
                setHeaderHeight(headerHeight);
                if (headerView != null) {
                    // Shown again whether or not hideHeader hid it.
                    headerView.setVisibility(VISIBLE);
                }
                break;
        }
        // Every event of a zoom gesture is consumed here.
        return true;
    }

    @Override
    public RecyclerView getPullRootView() {
        return rootView;
    }

    @Override
    public boolean isPullToZoomEnabled() {
        return zoomEnabled;
    }

    @Override
    public boolean isZooming() {
        return zooming;
    }

    @Override
    public boolean isParallax() {
        return parallax;
    }

    @Override
    public boolean isHideHeader() {
        return hideHeader;
    }

    @Override
    public View getZoomView() {
        return zoomView;
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }
}
