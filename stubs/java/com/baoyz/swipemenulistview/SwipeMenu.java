// Stand-in for SwipeMenu of the SwipeMenuListView library (com.baoyz.swipemenulistview, not served
// on Maven Central): the items of one row's menu, in the order they were added.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
