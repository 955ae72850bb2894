/*
 * Names the three search display modes, each tied to a string resource that getTitle resolves
 * through the given Resources.
 */
package com.obdaro.android.ui;

import android.content.res.Resources;

import com.obdaro.android.R;

public enum SearchViewMode {
	MAP(R.string.search_tab_text_map),
	LIST(R.string.search_tab_text_list),
	GALLERY(R.string.search_tab_text_gallery);

	private int title;

	SearchViewMode(int iTitle) {
		this.title = iTitle;
	}

	public String getTitle(Resources res) {
		return res.getString(this.title);
	}
}
