/*
 * Serves a fixed list of page views and matching titles, both supplied by the caller, to a
 * ViewPager; a page's view is added to the container when the page is instantiated and removed
 * when it is destroyed.
 */
package com.pelnerio.norlevan.screen.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List views;
    private List titles;
 
    public ViewPagerAdapter(List views, List titles) {
        this.views = views;
        this.titles = titles;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
 
    @Override
    public int getCount() {
        return views.size();
    }
 
    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) titles.get(position);
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = (View) views.get(position);
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity.
        container.addView(v);
        return v;
    }
 
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return obj == view;
    }
 
}
