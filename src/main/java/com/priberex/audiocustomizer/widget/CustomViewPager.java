/*
 * A ViewPager whose swipe paging can be turned off and on through setPagingEnabled. Paging starts
 * enabled.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;
	
	public CustomViewPager(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled ? super.onTouchEvent(event) : false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When paging is off, returning false here means the pager never intercepts a touch, so
		// its child views still receive every touch.
		return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}
	
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
