/*
 * Keeps a list of chip objects in step with chip spans in the editable text. Each chip is its
 * value plus a space, covered by a ChipSpan that draws it, and all chips sit before the text being
 * typed. Only that trailing text drives filtering and completion. The internalChange flag stops
 * the text watcher from reacting to the view's own edits, so only user edits trigger the check
 * that removes chips whose text was damaged.
 */
package com.obdaro.android.util.thirdparty.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.obdaro.android.R;
import com.obdaro.android.data.search.listings.filters.ChipFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Search box that shows its ChipFilters as chips ahead of the text being typed. Picking a
 * suggestion, or completing typed words (each becomes a TERM chip), adds chips; deleting a
 * chip's text removes it. The ChipListener hears of each chip added by addObject or the user and
 * each chip removed by removeObject or the user; removeAllObjects clears silently.
 */
public class ChipTextView extends AutoCompleteTextView {

    public interface ChipListener {
        void onChipAdded(Object obj);

        void onChipRemoved(Object obj);
    }

    /**
     * What a tap on a chip does: nothing, or select it so that the delete key removes it.
     */
    public enum TokenClickStyle {
        None, Select
    }

    private final List<Object> objects = new ArrayList<Object>();
    private ChipListener listener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;
    private boolean allowCollapse = false;
    /**
     * Set around every edit this class makes to the text, so the watcher skips those edits.
     */
    private boolean internalChange = false;
    /**
     * Holds the suggestion being picked between convertSelectionToString and replaceText, because
     * replaceText only receives its string form.
     */
    private Object pendingSelection;

    public ChipTextView(Context context) {
        super(context);
        init();
    }

    public ChipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A user edit may have deleted all or part of a chip's text; each such chip is
                // dropped from the list and its leftover text is removed.
                if (!internalChange) {
                    removeChipsEditedAway(s);
                }
            }
        });
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /**
     * When allowed, the box shrinks to one line while it does not have the focus.
     */
    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
        // Collapses at once if the box is unfocused; otherwise onFocusChanged collapses it when
        // the focus leaves.
        setMaxLines(allow && !hasFocus() ? 1 : Integer.MAX_VALUE);
    }

    public void setChipListener(ChipListener listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    /**
     * A copy: listeners may add or remove chips while going through it.
     */
    public List<Object> getObjects() {
        return new ArrayList<Object>(objects);
    }

    /**
     * Adds the chip after the other chips, ahead of any text being typed.
     */
    public void addObject(ChipFilter chip) {
        if (!allowDuplicates && objects.contains(chip)) {
            return;
        }
        Editable text = getText();
        // The chip goes right after the last chip span, or at 0 when there are none, so it lands
        // before any typed text.
        int at = chipsEnd(text);
        SpannableString chipText = createChipText(chip);
        // The flag must be set before the insert, since the insert fires the text watcher
        // synchronously.
        internalChange = true;
        text.insert(at, chipText);
        internalChange = false;
        objects.add(chip);
        if (listener != null) {
            listener.onChipAdded(chip);
        }
    }

    public void removeObject(ChipFilter chip) {
        // The listener hears only when the chip was in the list; any spans for it are removed
        // either way.
        if (removeChipText(chip) && listener != null) {
            listener.onChipRemoved(chip);
        }
    }

    public void removeAllObjects() {
        Editable text = getText();
        internalChange = true;
        // No listener call here, unlike removeObject.
        for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
            text.delete(text.getSpanStart(span), text.getSpanEnd(span));
            text.removeSpan(span);
        }
        internalChange = false;
        objects.clear();
    }

    /**
     * The chip's value drawn as a chip, e.g. as the hint.
     */
    public CharSequence createHintSpan(ChipFilter chip) {
        return createChipText(chip);
    }

    private SpannableString createChipText(ChipFilter chip) {
        // The trailing space keeps chips apart in the text; ChipSpan.length counts it too, so an
        // intact chip's span length equals value length plus one.
        SpannableString chipText = new SpannableString(chip.getFilterValue() + " ");
        chipText.setSpan(new ChipSpan(chip), 0, chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipText;
    }

    private boolean removeChipText(Object chip) {
        boolean removed = objects.remove(chip);
        Editable text = getText();
        internalChange = true;
        for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
            // Matches by identity, so another chip with an equal value keeps its text.
            if (span.chip == chip) {
                text.delete(text.getSpanStart(span), text.getSpanEnd(span));
                text.removeSpan(span);
            }
        }
        internalChange = false;
        return removed;
    }

    /**
     * Chips whose text the user deleted, in whole or in part, are removed.
     */
    private void removeChipsEditedAway(Editable text) {
        List<Object> present = new ArrayList<Object>();
        for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
            // A span shorter than its chip's text means the user deleted part of it; for example a
            // chip "red" has length 4, and one backspace leaves a 3-character span, so the chip is
            // treated as gone.
            if (text.getSpanEnd(span) - text.getSpanStart(span) == span.length) {
                present.add(span.chip);
            }
        }
        // Loops over a copy because removeObject takes chips out of the list during the loop.
        for (Object chip : getObjects()) {
            if (!present.contains(chip)) {
                removeObject((ChipFilter) chip);
            }
        }
    }

    private int chipsEnd(Editable text) {
        int end = 0;
        for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return end;
    }

    /**
     * The text typed after the chips.
     */
    private String getTypedText() {
        Editable text = getText();
        return text.subSequence(chipsEnd(text), text.length()).toString().trim();
    }

    @Override
    public boolean enoughToFilter() {
        // Only the text after the chips counts toward the threshold, so chips alone never open
        // suggestions.
        return getTypedText().length() >= getThreshold();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Filters on the typed words only, not on the chip values before them.
        super.performFiltering(getTypedText(), keyCode);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // In AutoCompleteTextView the picked item is converted to a string just before replaceText
        // is called, so it is saved here for replaceText.
        pendingSelection = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * A picked suggestion replaces the typed text as a chip.
     */
    @Override
    protected void replaceText(CharSequence text) {
        Object selection = pendingSelection;
        pendingSelection = null;
        // A selection that is not a ChipFilter leaves the text unchanged.
        if (selection instanceof ChipFilter) {
            clearTypedText();
            addObject((ChipFilter) selection);
        }
    }

    /**
     * Picks the selected suggestion if there is one; otherwise each typed word becomes a TERM
     * chip.
     */
    @Override
    public void performCompletion() {
        // Only a highlighted row in an open popup counts as a selection; otherwise the typed text
        // is turned into chips.
        if (isPopupShowing() && getListSelection() >= 0) {
            super.performCompletion();
        } else {
            String typed = getTypedText();
            clearTypedText();
            if (!typed.isEmpty()) {
                // The text is trimmed first, so for example "red  car" gives exactly two TERM
                // chips, "red" and "car".
                for (String word : typed.split("\\s+")) {
                    addObject(new ChipFilter(word, ChipFilter.ChipType.TERM));
                }
            }
            dismissDropDown();
        }
    }

    private void clearTypedText() {
        Editable text = getText();
        internalChange = true;
        // Removes everything after the last chip, leaving the chips in place.
        text.delete(chipsEnd(text), text.length());
        internalChange = false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (allowCollapse) {
            // Expands to any number of lines while focused and shrinks to one when the focus
            // leaves.
            setMaxLines(focused ? Integer.MAX_VALUE : 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handled on finger up only, so each tap toggles a chip once.
        if (tokenClickStyle == TokenClickStyle.Select && event.getAction() == MotionEvent.ACTION_UP) {
            Editable text = getText();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ChipSpan touched = null;
            for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
                boolean hit = offset >= text.getSpanStart(span) && offset < text.getSpanEnd(span);
                // The tapped chip toggles its selection and every other chip is deselected, so at
                // most one chip stays selected.
                span.selected = hit && !span.selected;
                if (hit) {
                    touched = span;
                }
            }
            invalidate();
            if (touched != null) {
                // A tap on a chip is consumed, so the default touch handling does not run; taps
                // elsewhere go on to it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The delete key removes a selected chip.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            Editable text = getText();
            for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
                // Only the first selected chip is removed; with none selected the key deletes text
                // as usual.
                if (span.selected) {
                    removeObject(span.chip);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws a chip: its type's background (state selected when selected) behind its value.
     */
    private class ChipSpan extends ReplacementSpan {
        private final ChipFilter chip;
        private final int length;
        private boolean selected = false;
        /**
         * 6 dp in pixels, used for the inner margins of the drawn chip.
         */
        private final int padding = (int) (getResources().getDisplayMetrics().density * 6);

        ChipSpan(ChipFilter chip) {
            this.chip = chip;
            // Matches the length of the text made by createChipText, value plus one space.
            this.length = chip.getFilterValue().length() + 1;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // The text width plus three paddings: the background covers two of them, and the third
            // leaves a gap before the next chip.
            return (int) paint.measureText(chip.getFilterValue()) + 3 * padding;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int drawableId = chip.getChipType().getDrawable();
            // A chip type with no drawable, shown by a 0 id, is drawn with the term chip
            // background.
            Drawable background = getResources().getDrawable(drawableId != 0 ? drawableId : R.drawable.chip_term);
            // An empty state array draws the normal look, so a chip that is deselected again loses
            // its selected look.
            background.setState(selected ? new int[]{android.R.attr.state_selected} : new int[0]);
            int width = (int) paint.measureText(chip.getFilterValue()) + 2 * padding;
            background.setBounds((int) x, top, (int) x + width, bottom);
            background.draw(canvas);
            // The text starts one padding inside the background, on the line's baseline y.
            canvas.drawText(chip.getFilterValue(), x + padding, y, paint);
        }
    }
}
