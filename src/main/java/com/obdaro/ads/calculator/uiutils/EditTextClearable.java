/*
 * An EditText that applies a custom font from its XML attributes. When built through the
 * two-argument constructor, it also shows a right-hand icon that is a default drawable while the
 * field is empty and a clear drawable once it holds text. A touch listener empties the field when
 * a finger lifts within the icon's width of the right edge. The three-argument constructor only
 * applies the font and attaches no icons or listeners.
 */
package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obdaro.ads.calculator.R;

public class EditTextClearable extends EditText {


  public EditTextClearable(Context context, AttributeSet attrs) {
    super(context, attrs);
    UiUtil.setCustomFont(
        this, context, attrs, R.styleable.fontTypefaceButton, R.styleable.fontTypefaceButton_font);

    final Drawable search = getResources().getDrawable(R.drawable.ic_launcher);
    final Drawable clear = getResources().getDrawable(
        R.drawable.clear);

    // setCompoundDrawables draws each drawable with its existing bounds, so the bounds must be set
    // first or the icon has zero size.
    search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
    setCompoundDrawables(null, null, search, null);

    this.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Empty text shows the default icon and any text shows the clear icon; afterTextChanged
        // makes the same choice again once the edit has been applied.
        if (s.length() == 0) {
          search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
          EditTextClearable.this.setCompoundDrawables(null, null, search, null);
        } else {
          clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
          EditTextClearable.this.setCompoundDrawables(null, null, clear, null);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
          search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
          EditTextClearable.this.setCompoundDrawables(null, null, search, null);
        } else {
          clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
          EditTextClearable.this.setCompoundDrawables(null, null, clear, null);
        }
      }
    });

    this.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final int DRAWABLE_LEFT = 0;
        final int DRAWABLE_RIGHT = 2;

        // sPosition fixes the side to check; with "right" the test reads slot 2 of
        // getCompoundDrawables, whose order is left, top, right, bottom.
        final String sPosition = "right";

        // Clear the text when the clear icon on the configured side is tapped.
        if (EditTextClearable.this.getCompoundDrawables()[sPosition.equals("left") ? DRAWABLE_LEFT : DRAWABLE_RIGHT] != null) {
          // Hit test on finger lift: on the right side, x must exceed the width minus the right
          // padding minus the clear icon's width; for example, width 400, padding 10 and icon 48
          // give x > 342. The clear icon's width is used even while the default icon is showing.
          if (event.getAction() == MotionEvent.ACTION_UP && ((sPosition.equals("left") && event
              .getX() < EditTextClearable.this.getPaddingLeft() + clear.getIntrinsicWidth()
          ) || (sPosition.equals("right") && event.getX() > EditTextClearable.this.getWidth() - EditTextClearable.this
              .getPaddingRight() - clear.getIntrinsicWidth()))) {

            EditTextClearable.this.setText("");
          }
        }
        // Returning false leaves the touch unconsumed, so the EditText still handles it for focus
        // and cursor placement.
        return false;
      }
    });
  }

  public EditTextClearable(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    UiUtil.setCustomFont(
        this, context, attrs, R.styleable.fontTypefaceButton, R.styleable.fontTypefaceButton_font);
  }
}
