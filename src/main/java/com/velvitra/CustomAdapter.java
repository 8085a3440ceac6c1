/*
 * Binds a list of network names to single_row rows and pairs each name with the signal level at
 * the same index in a parallel integer list to pick a Wi-Fi icon.
 */
package com.velvitra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Custom adapter to show the wifi network names and show an integer based signal indicator.
 */

public class CustomAdapter extends ArrayAdapter<String> {
    /**
     * Signal levels indexed like the name list; every position the adapter shows needs a non-null
     * entry here, since each entry is unboxed for comparison.
     */
    private ArrayList<Integer> signals;

    CustomAdapter(Context context, ArrayList<String> list, ArrayList<Integer> signals) {
        super(context, R.layout.single_row, list);
        this.signals = signals;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call, so any recycled convertView passed in is discarded.
        convertView = mInflater.inflate(R.layout.single_row, parent, false);

        String singleItem = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.textView5);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageView5);

        text.setText(singleItem);

        // Levels 5 and 4 map to wifiiconsmall3, 3 and 2 to wifiiconsmall2, and 1 to
        // wifiiconsmall1; any other value, such as 0, leaves whatever image single_row declares.
        if (signals.get(position) == 5) {
            image.setImageResource(R.drawable.wifiiconsmall3);
        } else if (signals.get(position) == 4) {
            image.setImageResource(R.drawable.wifiiconsmall3);
        } else if (signals.get(position) == 3) {
            image.setImageResource(R.drawable.wifiiconsmall2);
        } else if (signals.get(position) == 2) {
            image.setImageResource(R.drawable.wifiiconsmall2);
        } else if (signals.get(position) == 1) {
            image.setImageResource(R.drawable.wifiiconsmall1);
        }

        return convertView;
    }
}
