// Stand-in for SwipeMenuListView of the SwipeMenuListView library (com.baoyz.swipemenulistview,
// not served on Maven Central). A ListView whose rows report horizontal swipes, and which shows the
// menu built by its SwipeMenuCreator beside the row opened with smoothOpenMenu. A tap on a menu
// item goes to OnMenuItemClickListener; when that returns false the menu closes.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A horizontal swipe here only cancels the rows' touch and reports onSwipeStart and onSwipeEnd. In
 * the library, dragging a row slides it aside to reveal that row's menu; here no menu opens by
 * swiping and rows never move, so the menu appears only through smoothOpenMenu.
 */
public class SwipeMenuListView extends ListView {

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;

    private final int touchSlop;
    private float downX, downY;
    private int touchPosition = INVALID_POSITION;
    private boolean swiping;

    private int openPosition = INVALID_POSITION;
    private SwipeMenu openMenu;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Shows the menu of the row at position, built fresh by the menu creator.
     */
    public void smoothOpenMenu(int position) {
        if (menuCreator == null || position < 0 || getAdapter() == null || position >= getAdapter().getCount()) {
            return;
        }
        // The menu appears at once, without the slide the library animates. The creator runs only
        // here, when a menu is opened, whereas the library runs it as each row view is made.
        openMenu = new SwipeMenu();
        menuCreator.create(openMenu);
        openPosition = position;
        bindVisibleRows();
    }

    /**
     * Hides the open menu, if any.
     */
    public void smoothCloseMenu() {
        openPosition = INVALID_POSITION;
        openMenu = null;
        bindVisibleRows();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (!swiping && touchPosition != INVALID_POSITION && dx > touchSlop && dx > dy) {
                    swiping = true;
                    // The rows stop tracking this gesture, so it does not end as a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeStart(touchPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeEnd(touchPosition);
                    }
                    return true;
                }
                break;
        }
        return swiping || super.dispatchTouchEvent(ev);
    }

    private void bindVisibleRows() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RowLayout) {
                bindMenu((RowLayout) child, first + i);
            }
        }
    }

    /**
     * The row's content is child 0; the menu, when this row's is open, is child 1.
     */
    private void bindMenu(RowLayout row, final int position) {
        if (row.getChildCount() > 1) {
            row.removeViews(1, row.getChildCount() - 1);
        }
        if (position != openPosition || openMenu == null) {
            return;
        }
        final SwipeMenu menu = openMenu;
        LinearLayout menuLayout = new LinearLayout(getContext());
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView itemView = new TextView(getContext());
            itemView.setText(item.getTitle());
            itemView.setTextColor(item.getTitleColor());
            if (item.getTitleSize() > 0) {
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            itemView.setBackground(item.getBackground());
            itemView.setGravity(Gravity.CENTER);
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean keepOpen = onMenuItemClickListener != null
                            && onMenuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) {
                        smoothCloseMenu();
                    }
                }
            });
            menuLayout.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        row.addView(menuLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The row that holds the caller's row view and the open menu.
     */
    private static class RowLayout extends LinearLayout {
        RowLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    /**
     * Wraps each row of the caller's adapter in a RowLayout; everything else is the caller's.
     */
    private class MenuAdapter implements ListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : new RowLayout(getContext());
            View oldContent = row.getChildCount() > 0 ? row.getChildAt(0) : null;
            View content = adapter.getView(position, oldContent, row);
            if (content != oldContent) {
                row.removeAllViews();
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            bindMenu(row, position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
