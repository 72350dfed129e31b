// Stand-in for the truba TouchGallery library (not served by any registry): only the members this app calls.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the gallery: a plain support ViewPager (the app only sets its adapter and current page). */
public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
