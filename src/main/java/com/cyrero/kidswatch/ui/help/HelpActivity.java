/*
 * Shows a five-page swipeable help screen where each page displays an animated GIF loaded with
 * Glide, with five indicator images marking the current page. onCreate inflates all five page
 * layouts into mViewList, starts a GIF load into each, and hands the list to HelpViewPagerAdapter.
 * When the user swipes, the page listener loads that page's GIF again and moves the indicator.
 * loadImageByGlide wraps each load, so a thrown exception or OutOfMemoryError leads to a garbage
 * collection and a delayed retry instead of ending the screen.
 */
package com.cyrero.kidswatch.ui.help;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cyrero.kidswatch.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ImageView mBack;

    private ViewPager mViewPager;
    /**
     * Index in this list equals pager position; updateHelpImage relies on that to find the page's
     * image view.
     */
    private List<View> mViewList;

    private ImageView mSelOne;
    private ImageView mSelTwo;
    private ImageView mSelThree;
    private ImageView mSelFour;
    private ImageView mSelFive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        mToolbar = (Toolbar) findViewById(R.id.help_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // The title and up arrow are hidden; the back ImageView in the toolbar handles
            // navigation instead.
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

        mViewPager = (ViewPager) findViewById(R.id.help_view_pager);
        mSelOne = (ImageView) findViewById(R.id.help_selector_one);
        mSelTwo = (ImageView) findViewById(R.id.help_selector_two);
        mSelThree = (ImageView) findViewById(R.id.help_selector_three);
        mSelFour = (ImageView) findViewById(R.id.help_selector_four);
        mSelFive = (ImageView) findViewById(R.id.help_selector_five);

        // Each page is added before updateHelpImage runs for its index, since that method reads
        // mViewList.get(position); calling it first would throw IndexOutOfBoundsException.
        mViewList = new ArrayList<>(5);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.fragment_help_one, null);
        mViewList.add(view);
        updateHelpImage(0);

        view = layoutInflater.inflate(R.layout.fragment_help_two, null);
        mViewList.add(view);
        updateHelpImage(1);

        view = layoutInflater.inflate(R.layout.fragment_help_three, null);
        mViewList.add(view);
        updateHelpImage(2);

        view = layoutInflater.inflate(R.layout.fragment_help_four, null);
        mViewList.add(view);
        updateHelpImage(3);

        view = layoutInflater.inflate(R.layout.fragment_help_five, null);
        mViewList.add(view);
        updateHelpImage(4);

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
                // Starts a fresh Glide load into the page's image each time it becomes current, on
                // top of the load done in onCreate.
                updateHelpImage(position);
                updateSelector(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Enables only the indicator matching position; for example, position 2 enables mSelThree and
     * disables the other four.
     */
    private void updateSelector(int position) {
        mSelOne.setEnabled(position == 0);
        mSelTwo.setEnabled(position == 1);
        mSelThree.setEnabled(position == 2);
        mSelFour.setEnabled(position == 3);
        mSelFive.setEnabled(position == 4);
    }

    // On failure, free memory and retry after a second.
    private void loadImageByGlide(@DrawableRes final int id, final ImageView view) {
        try {
            // asGif requests an animated GIF drawable, and DiskCacheStrategy.SOURCE caches the
            // original resource data on disk.
            Glide.with(this).load(id).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(view);
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImageByGlide(id, view);
                }
            }, 1000);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImageByGlide(id, view);
                }
            }, 1000);
        }
    }

    private void updateHelpImage(int position) {
        View view = mViewList.get(position);

        // Positions outside 0 to 4 load nothing, and mViewList.get has already required a valid
        // index.
        switch (position) {
            case 0:
                ImageView imageOne = (ImageView) view.findViewById(R.id.help_one_image);
                loadImageByGlide(R.drawable.help_one_call, imageOne);
                break;
            case 1:
                ImageView imageTwo = (ImageView) view.findViewById(R.id.help_two_image);
                loadImageByGlide(R.drawable.help_two_voice, imageTwo);
                break;
            case 2:
                ImageView imageThree = (ImageView) view.findViewById(R.id.help_three_image);
                loadImageByGlide(R.drawable.help_three_volume, imageThree);
                break;
            case 3:
                ImageView imageFour = (ImageView) view.findViewById(R.id.help_four_image);
                loadImageByGlide(R.drawable.help_four_sos, imageFour);
                break;
            case 4:
                ImageView imageFive = (ImageView) view.findViewById(R.id.help_five_image);
                loadImageByGlide(R.drawable.help_five_info, imageFive);
                break;
        }
    }
}
