package com.priveria.radiosverige.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ui.top20.StationAdapter;

import com.google.gson.Gson;
import com.priveria.radiosverige.stations.Station;

import java.util.List;

/**
 * Drag-to-reorder list. A long press lifts a snapshot of the row, moving the finger swaps it with
 * its neighbours in `stations`, and releasing it saves the new order to preferences.
 */
public class DynamicListView extends ListView
{
    /**
     * This will be set as our adapter's dataset
     */
    public List<Station> stations;

    /**
     * These touch fields hold list-relative pixels. Item ids are -1 when there is no drag.
     */
    public int touchY = -1;
    public int downY = -1;
    public int downX = -1;
    public int scrollOffset = 0;
    public Rect itemRect;
    public boolean isDragging = false;
    public BitmapDrawable dragDrawable;
    public Rect dragRect;
    public boolean autoScrolling = false;
    public int autoScrollSpeed = 0;
    public long aboveItemId = -1;
    public long mobileItemId = -1;
    public long belowItemId = -1;
    public int activePointerId = -1;
    public boolean pendingDrop = false;
    public int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * See {@link #rectEvaluator}.
     */
    private static Rect rectEvaluate(Rect a, Rect b, float t) {
        return new Rect(interpolate(a.left, b.left, t), interpolate(a.top, b.top, t),
                interpolate(a.right, b.right, t), interpolate(a.bottom, b.bottom, t));
    }

    /**
     * See {@link #rectEvaluator}.
     *
     * @param start integer value of the rect's start
     * @param end integer value of the rect's end
     * @param t fraction of "replay" (0..1)
     * @return calculated value
     */
    private static int interpolate(int start, int end, float t) {
        // The cast truncates toward zero, so start 10, end 30, t 0.25 gives 15, and t 0.99 gives
        // 29, not 30.
        return (int)(start + t * (end - start));
    }

    /**
     * This is the {@link android.animation.TypeEvaluator} used in this ListView's item hover animations.
     */
    public static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float t, Rect startValue, Rect endValue) {
            return rectEvaluate(startValue, endValue, t);
        }
    };

    /**
     * Every constructor runs init, so the listeners are set however the view is inflated.
     */
    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Find the view of the item with the given id.
     *
     * @param   id The id of the view to find
     *
     * @return  The view found, null if not found
     */
    public View getViewForId(long id) {
        // Loop through all visible views and see if any of their ids equals id, if so return the view
        int firstVisiblePosition = getFirstVisiblePosition();
        StationAdapter adapter = (StationAdapter) getAdapter();
        // Only attached children are searched. An item scrolled off screen returns null even if it
        // is still in the data.
        for (int i = 0; i < getChildCount(); i++)
        {
            View view = getChildAt(i);
            int position = firstVisiblePosition + i;
            long itemId = adapter.getItemId(position);
            if (itemId == id)
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Check if the hover view intersects the boundaries of the hover view of the view corresponding
     * to #aboveItemId or #belowItemId. If so, then we must switch with
     * the respective item.
     */
    public final void swapWithNeighbor()
    {
        // The hover top is the row's original top, plus the finger travel since the last swap,
        // plus the travel already absorbed by earlier swaps. For example, top 200, scrollOffset 60
        // and hoverOffset 45 give 305.
        final int hoverOffset = touchY - downY;
        int dragItemTop = itemRect.top + scrollOffset + hoverOffset;
        View belowView = getViewForId(belowItemId);
        View mobileView = getViewForId(mobileItemId);
        View aboveView = getViewForId(aboveItemId);
        boolean isBelow = (belowView != null) && (dragItemTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (dragItemTop < aboveView.getTop());
        if (isBelow || isAbove)
        {
            final long switchItemId = isBelow ? belowItemId : aboveItemId;
            View switchView = isBelow ? belowView : aboveView;
            final int originalItem = getPositionForView(mobileView);
            if (switchView == null)
            {
                updateNeighborIds(mobileItemId);
                return;
            }
            swap(originalItem, getPositionForView(switchView));
            // Rows are recycled, so after the data change this view may show another station. It
            // is made visible here, and the row that now holds the dragged item is hidden in the
            // pre-draw pass.
            mobileView.setVisibility(View.VISIBLE);
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            // Finger travel restarts at the swap point. The pre-draw pass adds the old hoverOffset
            // to scrollOffset, so the hover rect does not jump.
            downY = touchY;
            // This is read before relayout, so that after relayout the neighbour can be drawn at
            // its old top and slid to its new one.
            final int switchViewStartTop = switchView.getTop();
            updateNeighborIds(mobileItemId);
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // The listener removes itself, so it runs only once, on the first draw after
                    // the data change.
                    observer.removeOnPreDrawListener(this);
                    View dragView = getViewForId(mobileItemId);
                    if (dragView != null)
                        dragView.setVisibility(View.INVISIBLE);
                    View switchView = getViewForId(switchItemId);
                    scrollOffset += hoverOffset;
                    int switchViewNewTop = switchView.getTop();
                    int delta = switchViewStartTop - switchViewNewTop;
                    // The neighbour starts at its old on-screen position and animates its
                    // translation back to 0 over 150 ms.
                    switchView.setTranslationY(delta);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
                    animator.setDuration(150);
                    animator.start();
                    return true;
                }
            });
        }
    }

    /**
     * Switches the items at the given positions in the adapter's dataset.
     *
     * @param   a position of the first item
     * @param   b position of the second item
     */
    private void swap(int a, int b)
    {
        // The list is changed in place. It must be the same list the adapter shows, or positions
        // and ids stop matching. setStations must have been called first.
        Station stationA = stations.get(a);
        stations.set(a, stations.get(b));
        stations.set(b, stationA);
    }

    /**
     * Checks if the list should scroll during a drag event, and scrolls the list if necessary.
     */
    public final void handleAutoScroll()
    {
        Rect r = this.dragRect;
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();
        boolean scrolling = true;
        // This scrolls up only while the hover top is at or above the list top and the list is not
        // already at its start. It scrolls down only while the hover bottom reaches the list
        // height and more content lies below.
        if (hoverViewTop <= 0 && offset > 0)
            smoothScrollBy(-autoScrollSpeed, 0);
        else if (hoverViewTop + hoverHeight >= height && (offset + extent) < range)
            smoothScrollBy(autoScrollSpeed, 0);
        else
            scrolling = false;
        // While this is true, an idle scroll state restarts auto-scroll instead of ending the
        // drag.
        this.autoScrolling = scrolling;
    }

    /**
     * Registers the listeners and computes the auto-scroll speed.
     */
    public void init(Context context)
    {
        setOnItemLongClickListener(this.onItemLongClickListener);
        setOnScrollListener(this.onScrollListener);

        // Density 2.0 gives 7.5, truncated to 7 px per call. Density 3.0 gives 5 px.
        float autoScrollVelocity = 15 / context.getResources().getDisplayMetrics().density;
        autoScrollSpeed = (int) (autoScrollVelocity);
    }

    /**
     * OnItemLongClickListener of this list. This starts the dragging in the case of a long click event on one of the list items.
     */
    public OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
        {
            scrollOffset = 0;

            // Find the id of the long clicked item
            int pos = pointToPosition(downX, downY);
            int itemNum = pos - getFirstVisiblePosition();
            view = getChildAt(itemNum);
            mobileItemId = getAdapter().getItemId(pos);

            itemRect = getViewRectRelativeToParent(view);

            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            // The row is copied into a bitmap, and only this copy is drawn while dragging. The
            // real row is hidden below.
            view.draw(new Canvas(bitmap));
            Canvas c = new Canvas(bitmap);

            //DRAW BORDER AROUND DRAG VIEW
            Rect rectangle = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Paint myPaint = new Paint();
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(15);
            myPaint.setColor(Color.BLACK);
            c.drawBitmap(bitmap, 0, 0, null);
            c.drawRect(rectangle, myPaint);

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // dragRect is a copy, so itemRect keeps the starting slot, which all later offsets are
            // measured from.
            dragRect = new Rect(itemRect);
            drawable.setBounds(dragRect);
            dragDrawable = drawable;
            view.setVisibility(View.INVISIBLE);

            isDragging = true;
            updateNeighborIds(mobileItemId);
            return true;
        }
    };

    public void setStations(List<Station> stations)
    {
        this.stations = stations;
    }

    private Rect getViewRectRelativeToParent(View view)
    {
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getLeft() + view.getWidth(), view.getTop() + view.getHeight());
        return rect;
    }

    /**
     * Draws the hover item over this listview.
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // The hover drawable is drawn after the children, so it always sits on top of the rows.
        super.dispatchDraw(canvas);
        if (dragDrawable != null)
        {
            dragDrawable.draw(canvas);
        }
    }

    /**
     * Reset all the class variables to their default values.
     */
    public final void cancelDrag()
    {
        // The lookup must happen before the ids are reset to -1 below.
        View item = getViewForId(mobileItemId);
        if (isDragging)
        {
            aboveItemId = -1;
            mobileItemId = -1;
            belowItemId = -1;
            item.setVisibility(VISIBLE);
            dragDrawable = null;
            invalidate();
        }
        isDragging = false;
        autoScrolling = false;
        activePointerId = -1;
    }

    /**
     * Stops the dragging of the hover item.
     */
    public final void finishDrag()
    {
        View item = getViewForId(mobileItemId);
        // pendingDrop lets a second call, made from onScrollStateChanged, finish a drop that was
        // deferred.
        if (isDragging || pendingDrop)
        {
            isDragging = false;
            pendingDrop = false;
            autoScrolling = false;
            activePointerId = -1;
            // While the list is still scrolling, the target slot is not final. The drop is
            // deferred until the scroll state becomes idle.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
            {
                pendingDrop = true;
                return;
            }
            // The hover snaps to the dragged row's current top, at its original left.
            dragRect.offsetTo(itemRect.left, item.getTop());
            ObjectAnimator hoverAnimator = ObjectAnimator.ofObject(dragDrawable, "bounds", rectEvaluator, dragRect);
            hoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    invalidate();
                }
            });
            hoverAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // Touch is disabled during the settle animation, so a new drag cannot start on
                    // a half-finished one.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The whole reordered list is stored as JSON under this key. apply writes it
                    // asynchronously.
                    String TAG_FavouriteStations = "FavouriteStations";
                    SharedPreferences prefs = getContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    Gson gson = new Gson();
                    String json = gson.toJson(stations);
                    prefsEditor.putString(TAG_FavouriteStations, json);
                    prefsEditor.apply();
                    aboveItemId = -1;
                    mobileItemId = -1;
                    belowItemId = -1;
                    item.setVisibility(VISIBLE);
                    dragDrawable = null;
                    setEnabled(true);
                    invalidate();
                }
            });
            hoverAnimator.start();
        }
        else
        {
            cancelDrag();
        }
    }

    /**
     * Updates the global IDs of the views above and below the view with the given mobileItemId
     *
     * @param   id id of the dragged item
     */
    public final void updateNeighborIds(long id)
    {
        View mobile = getViewForId(id);
        // Position -1 means the dragged row is not visible. The neighbours are then looked up at
        // -2 and 0.
        int position = mobile == null ? -1 : getPositionForView(mobile);
        StationAdapter adapter = (StationAdapter) getAdapter();
        aboveItemId = adapter.getItemId(position - 1);
        belowItemId = adapter.getItemId(position + 1);
    }

    /**
     * Tracks the touch position and moves the hover item while dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The mask removes the pointer index bits, so secondary-pointer events match the cases
        // below.
        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = ev.getPointerId(pointerIndex);
                // Lifting any other finger does not end the drag.
                if (pointerId == activePointerId)
                    finishDrag();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if(activePointerId == -1)
                    break;
                int pointerIndex = ev.findPointerIndex(activePointerId);
                touchY = (int) ev.getY(pointerIndex);
                int dy = touchY - downY;
                if (isDragging)
                {
                    // This matches the formula in swapWithNeighbor: original top, plus finger
                    // travel, plus accumulated swap offset.
                    dragRect.offsetTo(itemRect.left, itemRect.top + dy + scrollOffset);
                    dragDrawable.setBounds(dragRect);
                    invalidate();
                    swapWithNeighbor();
                    autoScrolling = false;
                    handleAutoScroll();
                    // Returning here skips super.onTouchEvent, so the list does not scroll under
                    // the finger while dragging. Only handleAutoScroll scrolls it.
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                finishDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                cancelDrag();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Listens for scroll state changes. If the hover item was released while the list is scrolling, this will ensure the dragging ends after the list is finished scrolling.
     *
     * See {@link android.widget.AbsListView.OnScrollListener#onScrollStateChanged}.
     */
    public OnScrollListener onScrollListener = new OnScrollListener()
    {
        public int lastFirstVisibleItem = -1;
        public int lastVisibleItemCount = -1;
        public int lastScrollState;
        private int firstVisibleItem;
        private int visibleItemCount;

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            // The first callback only records the values, so it never triggers a swap.
            if(lastFirstVisibleItem == -1)
                lastFirstVisibleItem = firstVisibleItem;
            if(lastVisibleItemCount == -1)
                lastVisibleItemCount = visibleItemCount;
            // A change in the first or last visible item means rows were recycled. The neighbour
            // ids are refreshed and the swap check runs again because items moved under the hover.
            if (firstVisibleItem != lastFirstVisibleItem)
            {
                if(isDragging)
                {
                    if(mobileItemId != -1)
                    {
                        updateNeighborIds(mobileItemId);
                        swapWithNeighbor();
                    }
                }

            }
            if ((firstVisibleItem + visibleItemCount) != (lastFirstVisibleItem + lastVisibleItemCount))
            {
                if(isDragging)
                {
                    if(mobileItemId != -1)
                    {
                        updateNeighborIds(mobileItemId);
                        swapWithNeighbor();
                    }
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
            lastVisibleItemCount = visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            lastScrollState = scrollState;
            DynamicListView.this.scrollState = scrollState;
            // Before the first onScroll, visibleItemCount is 0 and state changes are ignored.
            if(visibleItemCount > 0)
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // smoothScrollBy has ended but the hover is still at an edge, so scrolling
                    // continues. Otherwise a deferred drop completes.
                    if(isDragging && DynamicListView.this.autoScrolling)
                    {
                        handleAutoScroll();
                    }
                    else if(pendingDrop)
                    {
                        finishDrag();
                    }
                }
        }
    };
}
