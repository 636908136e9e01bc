package com.obreto.buy.pullToZoom;

import android.content.res.TypedArray;
import android.view.View;

/**
 * 拉伸缩放的接口
 */
public interface IPullToZoom<T extends View> {

    /**
     * Handle the custom attributes.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
	void handleStyledAttributes(TypedArray attrs);

    /**
     * Implemented by derived class to return your pulltozoom View
     */
	T getPullRootView();

    /**
     * If we're in a state where pull to zoom is enabled.
     * @return true if we're in a state where pull to zoom is enabled.
     */
	boolean isPullToZoomEnabled();

    /**
     * If we're in a Zooming animation or not.
     * @return true when we're in a Zooming animation.
     */
	boolean isZooming();

    /**
     * @return true if use parallax.
     */
	boolean isParallax();

    /**
     * @return true if we should hide the head when we over pull to top .
     */
	boolean isHideHeader();

    /**
     * Implemented by derived class to return your zoomView to the PullRootView
     *
     * @return zoomView
     */
    View getZoomView();

    /**
     * Implemented by derived class to return your header to the PullRootView
     *
     * @return headerView
     */
    View getHeaderView();
}
