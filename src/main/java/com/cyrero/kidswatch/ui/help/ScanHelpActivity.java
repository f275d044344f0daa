/*
 * Shows a three-page help screen where each page is a bare ImageView created in code and filled by
 * Glide, with three indicator images marking the current page. onCreate creates the views, loads
 * each page's image, and passes the list to HelpViewPagerAdapter. Swiping loads the newly current
 * page again and moves the indicator. Page 0 is loaded as an animated GIF and pages 1 and 2 as
 * ordinary images, chosen by the blGif flag. A failed load leads to a garbage collection and a
 * retry one second later.
 */
package com.cyrero.kidswatch.ui.help;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.cyrero.kidswatch.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ScanHelpActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ImageView mBack;

    private ViewPager mViewPager;
    private List<View> mViewList;

    private ImageView mSelOne;
    private ImageView mSelTwo;
    private ImageView mSelThree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_help);

        mToolbar = (Toolbar) findViewById(R.id.scan_help_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mBack = (ImageView) findViewById(R.id.toolbar_back_button);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.scan_help_view_pager);
        mSelOne = (ImageView) findViewById(R.id.scan_help_selector_one);
        mSelTwo = (ImageView) findViewById(R.id.scan_help_selector_two);
        mSelThree = (ImageView) findViewById(R.id.scan_help_selector_three);

        // Each view is added before updateHelpImage runs for its index, because that method reads
        // mViewList.get(position).
        mViewList = new ArrayList<>(3);
        ImageView view = new ImageView(this);
        mViewList.add(view);
        updateHelpImage(0);

        view = new ImageView(this);
        mViewList.add(view);
        updateHelpImage(1);

        view = new ImageView(this);
        mViewList.add(view);
        updateHelpImage(2);

        PagerAdapter pagerAdapter = new HelpViewPagerAdapter(mViewList, this);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);
        // The page listener is registered only afterwards, so the first indicator state is set
        // directly.
        updateSelector(0);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateHelpImage(position);
                updateSelector(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Enables only the indicator for position; for example, 1 enables mSelTwo alone, and any value
     * above 2 leaves all three disabled.
     */
    private void updateSelector(int position) {
        mSelOne.setEnabled(position == 0);
        mSelTwo.setEnabled(position == 1);
        mSelThree.setEnabled(position == 2);
    }

    // On failure, free memory and retry after a second.
    private void loadImageByGlide(@DrawableRes final int id, final ImageView view, final boolean blGif) {
        try {
            if (blGif) {
                Glide.with(this).load(id).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(view);
            } else {
                Glide.with(this).load(id).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(view);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImageByGlide(id, view, blGif);
                }
            }, 1000);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImageByGlide(id, view, blGif);
                }
            }, 1000);
        }
    }

    private void updateHelpImage(int position) {
        // The cast holds because onCreate adds only ImageView instances to mViewList.
        ImageView view = (ImageView)mViewList.get(position);

        // Page 0 uses the GIF path and pages 1 and 2 load still images; other positions load
        // nothing.
        switch (position) {
            case 0:
                loadImageByGlide(R.drawable.help_five_info, view, true);
                break;
            case 1:
                loadImageByGlide(R.drawable.imei1, view, false);
                break;
            case 2:
                loadImageByGlide(R.drawable.imei2, view, false);
                break;
        }
    }
}
