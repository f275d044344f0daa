/*
 * Lists information messages for the current kid and shows one message at a time in
 * InformationFragment. InformationListAdapter supplies the rows and calls back here for item taps
 * and for the end of a refresh. Swipe-to-refresh, reaching the last row and onResume all ask the
 * adapter to reload. Tapping a row swaps the fragment in over the list and shows the toolbar
 * delete button, which deletes the message at the fragment's stored position. Back first gives the
 * adapter a chance to clear delete markers, then pops the fragment and restores the toolbar.
 */
package com.cyrero.kidswatch.ui.Information;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;

public class InformationActivity extends AppCompatActivity implements InformationListAdapter.OnItemClickedListener, SwipeRefreshLayout.OnRefreshListener, InformationListAdapter.OnRefreshInformationListener {
    private Toolbar                 mToolsBar;

    private RecyclerView            mInformationList;
    private LinearLayoutManager     mLayoutManager;
    private InformationListAdapter  adapter;
    private InformationFragment     mInformFragment;
    private SwipeRefreshLayout      mSwipeRefreshLayout;

    private ImageView               mToolbarBack;
    private ImageView               mToolbarDelete;
    private TextView                mToolbarTitle;

    /**
     * Last visible adapter position, updated on every scroll and read when scrolling stops.
     */
    private int mLastVisibleItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mToolsBar = (Toolbar)findViewById(R.id.information_toolbar);
        setSupportActionBar(mToolsBar);

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.information_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.grey, R.color.btn_background_blue);
        // Pushes the refresh spinner down by 24dp converted to pixels; on a screen with density
        // 2.0 that is 48 pixels.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        mInformationList = (RecyclerView)findViewById(R.id.information_list);
        mInformationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more when scrolling stops with the last row visible. With 20 rows, a last
                // visible position of 19 gives 19 + 1 == 20.
                if ( newState == RecyclerView.SCROLL_STATE_IDLE &&
                        mLastVisibleItem + 1 == adapter.getItemCount() ) {

                    mSwipeRefreshLayout.setRefreshing(true);
                    adapter.getInformationList(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mLastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });

        // Data is loaded for the kid id that is current when the activity is created.
        adapter = new InformationListAdapter(this, DataManager.getInstance().getCurrentKidId());
        adapter.setOnItemClickedListener(this);
        adapter.setParentActivity(this);
        adapter.setRefreshListener(this);
        mInformationList.setAdapter(adapter);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());

        mInformationList.setLayoutManager(mLayoutManager);

        // One fragment instance is reused for every opened message.
        mInformFragment = new InformationFragment();

        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        mToolbarDelete = (ImageView)findViewById(R.id.toolbar_delete);
        mToolbarDelete.setVisibility(View.GONE);
        mToolbarDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to stop repeat taps while the delete runs; updateDeleteBtn can enable
                // it again.
                mToolbarDelete.setEnabled(false);
                adapter.deleteInformation(mInformFragment.getInformationPosition());
            }
        });

        mToolbarBack = (ImageView)findViewById(R.id.toolbar_back_button);
        mToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // should refresh the data list when resume.
        adapter.getInformationList(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added gives an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // first check if is need to clear the information delete marker.
        if ( adapter.clearDeleteMarker() ) {
            return;
        }

        // After the default back handling (popping the message fragment, or leaving the activity
        // when none is shown), the delete button is hidden and the list title is restored.
        super.onBackPressed();
        
        mToolbarDelete.setVisibility(View.GONE);
        mToolbarTitle.setText(R.string.information);
    }

    @Override
    public void onItemClicked(InformationItem item, int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.information_list_layout, mInformFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Setting the item after commit still works, because commit is carried out later, before
        // the fragment's onCreateView reads the item.
        mInformFragment.setInformationItem(item, position);

        mToolbarDelete.setVisibility(View.VISIBLE);
        mToolbarDelete.setEnabled(true);

        if ( item != null ) {
            mToolbarTitle.setText(item.getTitle());
        }
    }

    // This method will be called when a SwipeRefreshLayout 's refresh scroll occur.
    @Override
    public void onRefresh() {
        adapter.getInformationList(false);
    }

    //  This method is called when refresh is finished.
    @Override
    public void onRefreshEnd(boolean refresh) {
        // Stops the spinner whether it was started by a swipe or by reaching the end of the list.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void updateDeleteBtn(boolean visible) {
        mToolbarDelete.setEnabled(visible);
    }

}
