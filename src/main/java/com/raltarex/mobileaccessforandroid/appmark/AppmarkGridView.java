/*
 * Shows the current account's auth cards in a grid and turns taps, long presses and drags into
 * card actions. A tap creates a home-screen shortcut result when shortcut selection is on, toggles
 * the card's favourite page in edit mode, and otherwise launches the card. A long press copies the
 * card's launch URI and, on page 0, enters edit mode. In edit mode with page set to -1, touches
 * pick up a child, move it under the finger and slide displaced children into the gap. The fields
 * dragged, lastTarget and newPositions carry that drag state between touch events, and stopEdit
 * resets it.
 */
package com.raltarex.mobileaccessforandroid.appmark;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppmarkGridView extends GridView implements
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    /**
     * Length of one swing in milliseconds; the reverse repeat makes each tile rock from one side
     * to the other and back.
     */
    private static int ANIMATION_SHAKE_DURATION = 120;

    private static int ANIMATION_DURATION = 250;
    /**
     * Set in screen coordinates by touchDown but in view-local coordinates by touchMove.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * True while a drag is in progress; onTouch then consumes events so the GridView's own
     * scrolling and clicking never see them.
     */
    private boolean moving;
    /**
     * Filled from the first child after each layout and read as the pivot for the grow animation.
     */
    private int biggestChildHeight;
    private int biggestChildWidth;

    private boolean scrollTop;
    /**
     * Maps a child index to the grid slot it has been moved to; a missing key means the child
     * still sits in its own slot.
     */
    private SparseIntArray newPositions = new SparseIntArray();
    private static final String TAG = "AppmarkGridView";

    /**
     * Position picked up by the last down or move event, or -1 (INVALID_POSITION) when the finger
     * is not on an item.
     */
    private int dragged = -1;
    private boolean edit = false;
    /**
     * Last slot a gap animation ran for, so repeated move events over the same slot animate it
     * only once.
     */
    private int lastTarget = -1;
    /**
     * On page 0 a long press enters edit mode; dragging runs only when this is -1.
     */
    private int page = 0;

    Animation shakeAnimation = createShakeAnimation();
    /**
     * Built during field initialization, so its pivot uses the biggestChild values present at
     * construction, not later layout sizes.
     */
    Animation scaleAnimation = createScaleAnimation();

    public AppmarkGridView(Context context) {
        super(context);
        init();
    }

    public AppmarkGridView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public AppmarkGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Registers the view as its own listener for all four callbacks, so every constructor must
     * call this.
     */
    private void init() {
        setOnTouchListener(this);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setOnScrollListener(this);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes each item view's tag holds its AuthCard.
        AuthCard card = (AuthCard) view.getTag();
        // Shortcut selection takes priority over edit mode, and launching is the fallback.
        if (Data.getData().isSelectShortcut()) {
            clickShortcut(card);
        } else if (edit) {
            clickSetPage(card, view);
        } else {
            clickLaunch(card);
        }

    }

    private void clickLaunch(AuthCard card) {
        Launcher.launch((Activity) getContext(), Data.getData().getCurrentAccount(), card);
    }

    /**
     * Toggles the card between page 0 and page 1, keeping the card's page field and page 1's id
     * list in step, then notifies, saves and updates the star icon.
     */
    private void clickSetPage(AuthCard card, View view) {
        if (card.getPage() == 1) {
            card.setPage(0);
            Data.getData().getPages().getPage(1).getCards().remove(card.getId());
        } else {
            card.setPage(1);
            Data.getData().getPages().getPage(1).getCards().add(card.getId());
        }

        // Listeners are notified before the pages are saved for the current account.
        Account.notifyChange();
        MainActivity.controller.savePages(Data.getData().getCurrentAccount());

        ImageView favImageView = (ImageView) view.findViewById(R.id.favImageView);
        // Shown first and hidden again for page 0, so the star stays visible only for a page 1
        // card.
        favImageView.setVisibility(View.VISIBLE);
        if (card.getPage() == 0) {
            favImageView.setVisibility(View.GONE);
        }

        view.invalidate();
    }

    /**
     * Builds a shortcut-creation result whose inner VIEW intent opens the card's external URI,
     * hands it back as the activity result and finishes the activity.
     */
    private void clickShortcut(AuthCard card) {
        Uri uri = ComRaltaRexAuth.generateExtUri(card);
        Intent appIntent = new Intent();
        appIntent.setData(uri);
        appIntent.setAction(Intent.ACTION_VIEW);

        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
        // Name and icon come from the first icon entry, so the card must have at least one.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, card.getIcons().get(0).getDisplayName());
        Bitmap bm = card.getIcons().get(0).getBitmap();
        try {
            ActivityManager am =
                    (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Scales down when either side exceeds the launcher's large icon size; both sides are
            // set to that size, so a 256x192 bitmap with a limit of 192 becomes 192x192 and loses
            // its aspect ratio.
            if (bm.getHeight() > am.getLauncherLargeIconSize()
                    || bm.getWidth() > am.getLauncherLargeIconSize()) {
                Bitmap scaled = Bitmap.createScaledBitmap(bm,
                        am.getLauncherLargeIconSize(),
                        am.getLauncherLargeIconSize(),
                        false);
                if (scaled != null) {
                    bm = scaled;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
        shortcut.setAction(Intent.ACTION_CREATE_SHORTCUT);

        // An embedded activity has a parent, and the result is set there so it reaches the caller.
        if (((Activity) getContext()).getParent() == null) {
            ((Activity) getContext()).setResult(Activity.RESULT_OK, shortcut);
        } else {
            ((Activity) getContext()).getParent().setResult(Activity.RESULT_OK, shortcut);
        }
        ((Activity) getContext()).finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only page 0 enters edit mode, but the URI is copied on every page.
        if (page == 0) {
            startEdit();
        }

        // The grid position is used as an index into the current account's full card list.
        Uri uri = ComRaltaRexAuth.generateExtUri(Data.getData().getCurrentAccount().getCards()
                .getCards().get(position));
        ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("launch url", uri));

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    public boolean isEdit() {
        return edit;
    }

    public void startEdit() {
        edit = true;
        animateItems();
    }

    public void stopEdit() {
        edit = false;
        moving = false;
        cancelAnimation();
        // edit has just been set to false, so this always lets the parent intercept touches again.
        getParent().requestDisallowInterceptTouchEvent((dragged != -1 && edit));
    }

    private void animateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            animateChild(v);
        }
    }

    public void animateChild(View v) {
        // Puts one child into the adapter's edit look.
        AppmarkAdapter.setFavState(v, true, 0);
    }

    private Animation createShakeAnimation() {
        // Rocks the view between -2.5 and 2.5 degrees around its centre, forever, reversing on
        // each repeat.
        Animation shake = new RotateAnimation(-2.5f,
                2.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(RotateAnimation.INFINITE);
        shake.setDuration(ANIMATION_SHAKE_DURATION);
        shake.setInterpolator(new AccelerateDecelerateInterpolator());
        return shake;
    }

    private Animation createScaleAnimation() {
        // Grows the picked-up view to 140% over 200 ms, and the fill flags keep it enlarged after
        // the animation ends.
        ScaleAnimation growAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f,
                biggestChildWidth / 2, biggestChildHeight / 2);
        growAnimation.setDuration(200);
        growAnimation.setFillAfter(true);
        growAnimation.setFillEnabled(true);
        return growAnimation;
    }

    private void animateDragged() {
        if (dragged != -1) {
            View v = getChildAt(dragged);
            v.clearAnimation();
            v.startAnimation(scaleAnimation);
        }
    }

    /**
     * Content offset in pixels: the y of the first visible position's row minus that child's top.
     * For example, with 4 columns, first visible 8, rows 100 tall and top -30, the result is 200 -
     * (-30) = 230.
     */
    public int getGridScrollY() {
        int firstVisiblePosition = getFirstVisiblePosition();
        View v = getChildAt(0);
        int top;
        if (v != null) {
            top = v.getTop();
        } else {
            // no rows, nothing scrolled
            return 0;
        }

        return YFromPos(firstVisiblePosition) - top;
    }

    private int YFromPos(int position) {
        int base = position / this.getNumColumns();
        // The row rounds up unless the position starts a row: with 4 columns, position 9 gives
        // base 2 and remainder 1, so row 3 and y 300.
        int row = position - (this.getNumColumns() * base) > 0 ? base + 1 : base;
        // Uses the first child's height for every row.
        return row * getChildAt(0).getHeight();
    }

    @Override
    public int pointToPosition(int x, int y) {
        return super.pointToPosition(x, y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits, so secondary pointer down and up actions fall
        // through every case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                touchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.i(TAG, "touchCancel");
                break;
        }

        if (moving) {
            return true;
        }

        return false;
    }

    /**
     * Records which item the finger landed on; pointToPosition returns -1 between items.
     */
    private void touchDown(MotionEvent event) {
        dragged = pointToPosition(
                (int) event.getX(),
                (int) event.getY());
        lastTouchX = (int) event.getRawX();
        lastTouchY = (int) event.getRawY();
    }

    private void touchMove(MotionEvent event) {
        Log.i(TAG, "touchMove: " + (dragged != -1 && edit));
        // Asks the parent not to intercept only while an item is held in edit mode, so an
        // enclosing scroller cannot take over the drag.
        getParent().requestDisallowInterceptTouchEvent((dragged != -1 && edit));
        if (edit && (page == -1)) {
            moving = true;

            // A drag that began between items picks up whatever is under the finger now; if
            // nothing is there, the event is ignored.
            if (dragged == -1) {
                dragged = pointToPosition(
                        (int) event.getX(),
                        (int) event.getY());
                if (dragged == -1) {
                    return;
                }
                animateDragged();
            }

            lastTouchX = (int) event.getX();
            lastTouchY = (int) event.getY();

            Log.i(TAG, "lx:" + lastTouchX + " ly:" + lastTouchY);
            invalidate();

            // The view is moved before the swap check, so the gap logic works on the same
            // coordinates the view was drawn at.
            moveDraggedView(lastTouchX, lastTouchY);
            manageSwapPosition(lastTouchX, lastTouchY);
        }
    }

    private void touchUp(MotionEvent event) {
        if (edit) {
            if (dragged == -1) {
                stopEdit();
            } else {
                moving = false;
                dragged = -1;
                lastTarget = -1;
            }
        }
    }

    private void cancelAnimation() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            cancelAnimateChild(v);
        }
    }

    public void cancelAnimateChild(View v) {
        AppmarkAdapter.setFavState(v, false, 0);
    }

    /**
     * Centres the dragged view on the finger by laying it out directly. For example, a 100x120
     * view at (250,300) gets bounds (200,240,300,360).
     */
    private void moveDraggedView(int lx, int ly) {

        int left;
        int top;
        int w;
        int h;

        View v = getDraggedView();
        if (v == null) {
            return;
        }

        w = v.getWidth();
        h = v.getHeight();
        left = lx - (w / 2);
        top = ly - (h / 2);

        Log.i(TAG, "w:" + w + " h:" + h + "l:" + left + "t:" + top);

        v.layout(left, top, left + w, top + h);
    }

    /**
     * Runs a gap animation only when a slot was found and it differs from the last one animated.
     */
    private void manageSwapPosition(int lx, int ly) {
        int target = getTargetAtCoor(lx, ly);
        if (childHasMoved(target)) {
            if (target != lastTarget) {
                animateGap(target);
                lastTarget = target;
            }
        }
    }

    /**
     * Slot = row * columns + col, clamped to the last child. For example, with 4 columns, 100x120
     * cells and point (250,300), col 2 and row 2 give slot 10; with 9 children it becomes 8.
     */
    private int getTargetAtCoor(int lx, int ly) {
        int col = getColumnOfCoordinate(lx);
        int row = getRowOfCoordinate(ly);

        int index = (getNumColumns() * row);
        int pip = (index + col);

        if (pip >= getChildCount()) {
            pip = getChildCount() - 1;
        }

        Log.i(TAG, "col:" + col + "row:" + row + "pip:" + pip);

        return pip;
    }

    /**
     * Returns an ItemPosition holding pip itself when 0 <= pip < child count, and null otherwise.
     */
    private ItemPosition itemInformationAtPosition(int pip) {

        int count = getChildCount();
        int index = 0;
        for (int i = 0; i < count; ++i) {
            if (index == pip) {
                return new ItemPosition(i);
            }
            index++;
        }
        return null;
    }

    private View getDraggedView() {
        return getChildAt(dragged);
    }

    private class ItemPosition {
        public int itemIndex;

        public ItemPosition(int index) {
            this.itemIndex = index;
        }
    }

    /**
     * Finds which child currently shows in the target slot. If that is the held item, nothing
     * happens; otherwise that child slides into the held item's slot and the swap is recorded.
     */
    private void animateGap(int target) {
        int rightVisualPositionTarget = currentViewAtPosition(target);

        if (rightVisualPositionTarget == dragged) {
            return;
        }

        Log.i(TAG, "animateGap");

        View v = getChildAt(rightVisualPositionTarget);
        Point startPoint = getCoorForIndex(rightVisualPositionTarget);
        // An unmoved dragged item defaults to its own index as its slot.
        Point endPoint = getCoorForIndex(newPositions.get(dragged, dragged));

        Point startDeltaPoint = computeTranslationStartDeltaRelativeToRealViewPosition(target,
                rightVisualPositionTarget,
                startPoint);
        Point endDeltaPoint = computeTranslationEndDeltaRelativeToRealViewPosition(startPoint,
                endPoint);

        animateMoveToNewPosition(v, startDeltaPoint, endDeltaPoint);

        saveNewPositions(target, rightVisualPositionTarget);
    }

    /**
     * Reverse lookup in newPositions: the first child mapped to this slot. If none is mapped, the
     * child with that index is taken to still occupy it.
     */
    private int currentViewAtPosition(int newPosition) {
        int rightVisualPositionTarget = newPosition;
        for (int i = 0; i < newPositions.size(); i++) {
            if (newPositions.valueAt(i) == newPosition) {
                rightVisualPositionTarget = newPositions.keyAt(i);
                break;
            }
        }
        return rightVisualPositionTarget;
    }

    /**
     * A child that was already moved starts its animation from the offset of its current slot (the
     * target) relative to its real layout position; an unmoved child starts at zero offset.
     */
    private Point computeTranslationStartDeltaRelativeToRealViewPosition(int newPosition,
                                                                         int rightVisualPositionTarget,
                                                                         Point startPoint) {
        if (viewWasAlreadyMoved(newPosition, rightVisualPositionTarget)) {
            return computeTranslationEndDeltaRelativeToRealViewPosition(startPoint,
                    getCoorForIndex(newPosition));
        }

        return new Point(0, 0);
    }

    private Point computeTranslationEndDeltaRelativeToRealViewPosition(Point startPoint, Point endPoint) {
        return new Point(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }

    private boolean viewWasAlreadyMoved(int newPosition, int rightVisualPositionTarget) {
        return rightVisualPositionTarget != newPosition;
    }

    /**
     * Top-left pixel of a slot in the grid, using that child's own size. For example, with 4
     * columns and 100x120 cells, index 6 gives row 1, col 2 and the point (200,120); an index
     * outside the children gives (0,0).
     */
    private Point getCoorForIndex(int index) {
        ItemPosition itemPosition = itemInformationAtPosition(index);
        if (itemPosition == null) {
            return new Point(0, 0);
        }

        int row = itemPosition.itemIndex / getNumColumns();
        int col = itemPosition.itemIndex - (getNumColumns() * row);
        int w = getChildAt(index).getWidth() * col;
        int h = getChildAt(index).getHeight() * row;

        return new Point(w, h);
    }

    private void animateMoveToNewPosition(View v, Point startPoint, Point endPoint) {

        // The shared interpolator makes the shake and the slide ease the same way.
        AnimationSet set = new AnimationSet(true);

        Animation shake = createShakeAnimation();
        TranslateAnimation translation = createTranslateAnimation(startPoint, endPoint);

        set.addAnimation(shake);
        set.addAnimation(translation);

        // Clearing first makes the new set replace any earlier slide or shake on this child.
        v.clearAnimation();
        v.startAnimation(set);
    }

    /**
     * The deltas are absolute pixels from the view's laid-out position, and fill-after keeps the
     * view drawn at the end offset until it is laid out again.
     */
    private TranslateAnimation createTranslateAnimation(Point startPoint, Point endPoint) {
        TranslateAnimation translate = new TranslateAnimation(
                Animation.ABSOLUTE,
                startPoint.x,
                Animation.ABSOLUTE,
                endPoint.x,
                Animation.ABSOLUTE,
                startPoint.y,
                Animation.ABSOLUTE,
                endPoint.y);

        translate.setDuration(ANIMATION_DURATION);
        translate.setFillEnabled(true);
        translate.setFillAfter(true);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());

        return translate;
    }

    private boolean childHasMoved(int target) {
        return target != -1;
    }

    /**
     * Swaps slots: the displaced child takes the held item's current slot, and the held item takes
     * the target. For example, held 2 (unmoved) and target 5 give {5->2, 2->5}.
     */
    private void saveNewPositions(int target, int rightVisualPositionTarget) {
        newPositions.put(rightVisualPositionTarget, newPositions.get(dragged, dragged));
        newPositions.put(dragged, target);

        tellAdapterToSwapDraggedWithTarget(newPositions.get(dragged, dragged),
                newPositions.get(rightVisualPositionTarget, rightVisualPositionTarget));
    }

    private void tellAdapterToSwapDraggedWithTarget(int draggedPosition, int targetPosition) {
        ItemPosition draggedIP = itemInformationAtPosition(draggedPosition);
        ItemPosition targetIP = itemInformationAtPosition(targetPosition);
    }

    /**
     * Re-adds the children in the order recorded by newPositions, then lays them out again.
     */
    private void reorderChildren() {
        List<View> viewList = cleanUnorderedChildren();
        addReorderedChildrenToParent(viewList);

        requestLayout();
    }

    private List<View> cleanUnorderedChildren() {
        return saveChildren();
    }

    private List<View> saveChildren() {
        List<View> viewList = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            if (i != dragged) {
                viewList.add(getChildAt(i));
            } else {
                viewList.add(getDraggedView());
            }
        }
        return viewList;
    }

    private void addReorderedChildrenToParent(List<View> viewList) {
        List<View> reorderedViewList = reorderView(viewList);
        // Cleared before the views are re-added, so the next drag starts with every child in its
        // own slot.
        newPositions.clear();

        for (View view : reorderedViewList) {
            if (view != null) {
                addViewInLayout(view, -1, view.getLayoutParams());
            }
        }
    }

    /**
     * Places each child at its mapped slot, or at its own index if unmapped. A slot no child lands
     * in stays null and is skipped when the views are re-added.
     */
    private List<View> reorderView(List<View> viewList) {
        View[] reorderedViewArray = new View[viewList.size()];

        for (int i = 0; i < viewList.size(); i++) {
            int newPos = newPositions.get(i, -1);

            if (childHasMoved(newPos)) {
                reorderedViewArray[newPos] = viewList.get(i);
            } else {
                reorderedViewArray[i] = viewList.get(i);
            }
        }

        return new ArrayList<View>(Arrays.asList(reorderedViewArray));
    }

    private int getColumnOfCoordinate(int x) {
        int w = getChildAt(0).getWidth();
        int col = x / w;
        int numCols = getNumColumns();

        // The column is capped at numCols, which getTargetAtCoor's clamp to the last child bounds
        // further.
        return col > numCols ? numCols : col;
    }

    private int getRowOfCoordinate(int y) {
        int h = getChildAt(0).getHeight();
        int row = y / h;
        // For example, 9 children in 4 columns cap the row at 2.
        int numRows = getChildCount() / getNumColumns();

        return row > numRows ? numRows : row;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Refreshes the cached child size after every layout pass.
        searchBiggestChildMeasures();
    }

    private void searchBiggestChildMeasures() {
        if (getChildAt(0) != null) {
            biggestChildWidth = getChildAt(0).getWidth();
            biggestChildHeight = getChildAt(0).getHeight();
        }
    }

    public boolean isScrollTop() {
        return scrollTop;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the grid is empty, or when the first item is visible with its top exactly at
        // 0.
        scrollTop = false;

        if (getChildCount() > 0) {
            boolean firstItemVisible = getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = getChildAt(0).getTop() == 0;
            scrollTop = firstItemVisible && topOfFirstItemVisible;
        } else {
            scrollTop = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
