// Stand-in for EnhancedListView (de.timroes.android.listview), a ListView whose rows are swiped away
// to dismiss them, with an undo popup. No registry serves it under any name tried, so this is a
// small one with the members the app calls: a horizontal swipe of more than a third of the list's
// width over a row calls the dismiss callback for that row's position; the Undoable it returns is
// kept until the undo popup's button undoes it, or discardUndo (or the hide delay after the last
// dismissal) discards it.
package de.timroes.android.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        /** Removes the row at position; returns how to undo that, or null when it can't be undone. */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public abstract static class Undoable {
        public abstract void undo();

        /** Makes the dismissal final. */
        public abstract void discard();
    }

    /** Rows can be swiped either way. */
    public enum SwipeDirection {
        BOTH
    }

    /** One popup for all pending dismissals; its undo undoes them all. */
    public enum UndoStyle {
        COLLAPSED_POPUP
    }

    private final int touchSlop;
    private final List<Undoable> undoables = new ArrayList<>();
    private final Runnable hideUndo = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };
    private OnDismissCallback dismissCallback;
    private boolean swipeEnabled;
    private SwipeDirection swipeDirection = SwipeDirection.BOTH;
    private UndoStyle undoStyle = UndoStyle.COLLAPSED_POPUP;
    private int undoHideDelay = 5000;
    private PopupWindow undoPopup;
    private TextView undoText;

    private float downX, downY;
    private int swipePosition = INVALID_POSITION;
    private View swipeView;
    private boolean swiping;

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDismissCallback(OnDismissCallback callback) {
        dismissCallback = callback;
    }

    public void enableSwipeToDismiss() {
        swipeEnabled = true;
    }

    public void setSwipeDirection(SwipeDirection direction) {
        swipeDirection = direction;
    }

    public void setUndoStyle(UndoStyle style) {
        undoStyle = style;
    }

    /** Milliseconds after the last dismissal before the pending ones are discarded. */
    public void setUndoHideDelay(int milliseconds) {
        undoHideDelay = milliseconds;
    }

    /** Discards every pending dismissal and hides the undo popup. */
    public void discardUndo() {
        for (Undoable undoable : undoables) {
            undoable.discard();
        }
        undoables.clear();
        hideUndoPopup();
    }

    private void undo() {
        for (int i = undoables.size() - 1; i >= 0; i--) {
            undoables.get(i).undo();
        }
        undoables.clear();
        hideUndoPopup();
    }

    private void dismiss(int position) {
        Undoable undoable = dismissCallback.onDismiss(this, position);
        if (undoable != null) {
            undoables.add(undoable);
            showUndoPopup();
        }
    }

    private void showUndoPopup() {
        if (undoPopup == null) {
            LinearLayout bar = new LinearLayout(getContext());
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(0xee303030);
            undoText = new TextView(getContext());
            undoText.setTextColor(Color.WHITE);
            undoText.setPadding(24, 0, 24, 0);
            Button undoButton = new Button(getContext());
            undoButton.setText("Undo");
            undoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                }
            });
            bar.addView(undoText);
            bar.addView(undoButton);
            undoPopup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        undoText.setText(undoables.size() == 1 ? "Item deleted" : undoables.size() + " items deleted");
        if (!undoPopup.isShowing()) {
            undoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 48);
        }
        removeCallbacks(hideUndo);
        postDelayed(hideUndo, undoHideDelay);
    }

    private void hideUndoPopup() {
        removeCallbacks(hideUndo);
        if (undoPopup != null && undoPopup.isShowing()) {
            undoPopup.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        discardUndo();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled && trackSwipe(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled && trackSwipe(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Follows a touch over a row; true while it is a swipe, which the list then consumes. */
    private boolean trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                swipePosition = pointToPosition((int) downX, (int) downY);
                swipeView = swipePosition == INVALID_POSITION ? null : getChildAt(swipePosition - getFirstVisiblePosition());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swipeView == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping && swipeDirection == SwipeDirection.BOTH && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    // The list stops treating this touch as a press, click or scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    swipeView.setTranslationX(dx);
                    swipeView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / getWidth()));
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    swipeView = null;
                    return false;
                }
                // Rows are recycled, so the swiped one is put back before the list changes.
                swipeView.setTranslationX(0);
                swipeView.setAlpha(1f);
                swipeView = null;
                swiping = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 3f) {
                    dismiss(swipePosition);
                }
                return true;
        }
        return false;
    }
}
