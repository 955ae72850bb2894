/*
 * Shows a dialog with a label and a seek bar whose positions are the indexes of values. Moving the
 * bar updates the label, and confirming the dialog stores the index. The summary always shows the
 * label of the stored choice, so the preference holds an index, not the interval in milliseconds.
 */
package com.obdaro.android.util.thirdparty;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference picked with a slider from a fixed list of choices. It stores the index of the
 * choice as an int; values gives each choice's label and interval in milliseconds.
 */
public class SliderPreference extends DialogPreference {

	private static final long MINUTE = 60 * 1000L;

	@SuppressWarnings("unchecked")
	public static final Pair<String, Long>[] values = new Pair[] {
			new Pair<String, Long>("1 minute", MINUTE),
			new Pair<String, Long>("2 minutes", 2 * MINUTE),
			new Pair<String, Long>("5 minutes", 5 * MINUTE),
			new Pair<String, Long>("10 minutes", 10 * MINUTE),
			new Pair<String, Long>("15 minutes", 15 * MINUTE),
			new Pair<String, Long>("30 minutes", 30 * MINUTE),
			new Pair<String, Long>("1 hour", 60 * MINUTE),
			new Pair<String, Long>("2 hours", 120 * MINUTE)
	};

	/**
	 * Until a value is stored or given as android:defaultValue, the choice Settings falls back on
	 * (15 minutes).
	 */
	private int index = 4;
	private SeekBar seekBar;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int i) {
		// A missing or non-integer default attribute gives index 0, the one-minute choice.
		return a.getInt(i, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, a device with nothing persisted yet keeps the current index, 4 unless
		// changed.
		setIndex(restorePersistedValue ? getPersistedInt(index) : (Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView label = new TextView(getContext());
		label.setText(values[index].first);
		seekBar = new SeekBar(getContext());
		// With 8 choices the bar runs from 0 to 7, so every progress value is a valid index into
		// values.
		seekBar.setMax(values.length - 1);
		seekBar.setProgress(index);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				label.setText(values[progress].first);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		layout.addView(label);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The change listener gets the new index, not milliseconds; the value is kept only if the
		// dialog was confirmed and the listener accepts it.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			setIndex(seekBar.getProgress());
		}
	}

	/**
	 * For example, index 2 persists 2 and sets the summary to "5 minutes".
	 */
	private void setIndex(int newIndex) {
		index = newIndex;
		persistInt(newIndex);
		setSummary(values[newIndex].first);
	}
}
