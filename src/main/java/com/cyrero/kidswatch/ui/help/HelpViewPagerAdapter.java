package com.cyrero.kidswatch.ui.help;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the help screens: one page for each view of the list, in list order. The views are
 * made by the activity, so a page is only added to and removed from the pager here.
 */
public class HelpViewPagerAdapter extends PagerAdapter {

    private List<View> mViewList;
    private Context mContext;

    public HelpViewPagerAdapter(List<View> viewList, Context context) {
        this.mViewList = viewList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mViewList == null ? 0 : mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
