// Stand-in for SwipeMenuCreator of the SwipeMenuListView library (com.baoyz.swipemenulistview, not
// served on Maven Central): fills the menu that a swiped row shows.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
