/*
 * Adapts a string array to single-choice dialog rows, putting the icon at the same index to the
 * left of each entry's text.
 */
package com.sydetia.update;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List rows for a choice dialog: each entry's text with its icon on the left.
 */
public class MenuAdapter extends ArrayAdapter<String> {
    private final int[] mIcons;

    public MenuAdapter(Context context, String[] entries, int... icons) {
        super(context, android.R.layout.select_dialog_singlechoice, entries);
        mIcons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Every position must have an entry in mIcons, so callers pass at least as many icons as
        // entries; the drawable's own size sets its bounds.
        view.setCompoundDrawablesWithIntrinsicBounds(mIcons[position], 0, 0, 0);
        return view;
    }
}
