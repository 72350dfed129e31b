// Stand-in for the baoyz SwipeMenuListView library (not served by any registry): only the members this app calls.
package com.baoyz.swipemenulistview;

/** Fills the menu of a list row; called once for every row view that SwipeMenuListView makes. */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
