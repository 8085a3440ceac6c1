/*
 * Supplies the introduction's pages: slide_layout is inflated for each index, with the header and
 * description at that index. instantiateItem adds the view to the container and returns the view
 * itself as the page key, and destroyItem removes it again.
 */
package com.velvitra;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Pages of the introduction: one slide with header and description per entry.
 */

public class SliderAdapter extends PagerAdapter {
    private Context context;
    private String[] headers;
    private String[] descriptions;

    public SliderAdapter(Context context, String[] headers, String[] descriptions) {
        this.context = context;
        this.headers = headers;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        // The count comes from headers alone, so descriptions must be at least as long or
        // instantiateItem throws ArrayIndexOutOfBoundsException.
        return headers.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Not attached at inflation, because it is added to the container by hand below.
        View view = LayoutInflater.from(context).inflate(R.layout.slide_layout, container, false);
        ((TextView) view.findViewById(R.id.slideHeading)).setText(headers[position]);
        ((TextView) view.findViewById(R.id.slideDescription)).setText(descriptions[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
