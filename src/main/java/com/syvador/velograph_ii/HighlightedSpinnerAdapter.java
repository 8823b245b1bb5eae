/*
 * Spinner adapter over strings that can mark one drop-down row with a highlight background.
 * Callers set the row through setHighlightedPosition, which redraws the list. getDropDownView then
 * styles each row against that stored position, while the collapsed spinner view is left as the
 * base adapter builds it.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Адаптер для Spinner, который поддерживает подсветку элементов в выпадающем списке
 */
public class HighlightedSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int highlightedPosition = -1;
    private Context context;

    public HighlightedSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    public void setHighlightedPosition(int position) {
        int previousPosition = highlightedPosition;
        highlightedPosition = position;
        // Only a real change triggers a redraw; setting the same position again does nothing.
        if (previousPosition != position) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Основной вид спиннера (когда он свернут)
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Вид элемента в выпадающем списке
        View view = super.getDropDownView(position, convertView, parent);
        // Rows whose layout is not a TextView are returned unstyled.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (position == highlightedPosition) {
                // Подсвеченный элемент
                textView.setBackgroundResource(R.drawable.menu_tab_highlight);
                textView.setTextColor(android.graphics.Color.parseColor("#000000"));
            } else {
                // Обычный элемент
                textView.setBackground(null);
                textView.setTextColor(android.graphics.Color.parseColor("#000000"));
            }
        }
        return view;
    }
}
