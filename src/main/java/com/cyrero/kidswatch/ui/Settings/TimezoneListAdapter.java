/*
 * Backs the timezone picker rows. Each platform timezone id gets its display name once at
 * construction, and the list starts with all of them. setFilter stops any running search, empties
 * the list and starts a SearchThread that matches the filter against ids and names and sends
 * matches to the handler in batches. Binding hides rows whose raw offset is not a whole hour
 * unless the cached watch config allows extended zones, and tapping a row hands its offset in
 * seconds to SetTimeZoneActivity and goes back.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Timezone picker list. `timezones` is the visible, filtered list. The search thread hands its
 * matches to the UI thread, which appends them; every access still goes through synchronized(this).
 */
public class TimezoneListAdapter extends RecyclerView.Adapter<TimezoneListViewHolder> {
    private static final String TAG = "TimezoneListAdapter.Class";
    /**
     * Read once from the cached watch config when the adapter is built; later config changes don't
     * reach it.
     */
    boolean Isextz;
    Context context;
    String kid_id;
    String[] timezoneIds;
    /**
     * Shares its indexes with timezoneIds, which SearchThread relies on to pair each id with its
     * name.
     */
    List<String> timezoneNames;
    List<TimezoneItem> timezones;
    /**
     * Created without a looper argument, so it posts to the thread that built the adapter.
     */
    Handler  mHandler = new Handler();
    private SearchThread mSearchThread;

    
    public TimezoneListAdapter(String[] timezoneIds, Context context,String kid_id)
    {
        this.context = context;
        this.timezoneIds = timezoneIds;
        timezoneNames = new ArrayList<String>();
        timezones = new ArrayList<TimezoneItem>();
        this.kid_id = kid_id;
        
        for (String timezoneId : timezoneIds) {
            String timezoneName = TimeZone.getTimeZone(timezoneId).getDisplayName();
            timezoneNames.add(timezoneName);
            timezones.add(new TimezoneItem(timezoneId,timezoneName));
        }
        
        Isextz = WatchSettingManager.getInstance().getWatchConfig().Isextz();
    }
    
    @Override
    public TimezoneListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        
        View mview = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_timezone_item, null);
        return new TimezoneListViewHolder(mview);
    }

    @Override
    public void onBindViewHolder(TimezoneListViewHolder holder,final int position) {
        final TimezoneListViewHolder myviewholder ;
        myviewholder = holder;
        
        View.OnClickListener onTimezoneNameClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling both views stops a second tap on this row from sending the timezone
                // again.
                myviewholder.item_name.setEnabled(false);
                myviewholder.item_id.setEnabled(false);
                // The zone shown on the tapped row, as the list may have changed since the row
                // was bound.
                TimeZone mtimezone = TimeZone.getTimeZone(myviewholder.item_id.getText().toString());
                // getRawOffset is in milliseconds and excludes daylight saving; e.g. 3600000
                // becomes 3600 seconds.
                int timezone = mtimezone.getRawOffset() / 1000;
                Log.v("timezone", "timezone2 =" + timezone);
                ((SetTimeZoneActivity)context).setTimezone(timezone);
                ((SetTimeZoneActivity)context).onBackPressed();;
            }
        };
        
        TimezoneItem item = getTimezoneItem(position);
        holder.item_name.setText(item.mTimezoneName);
        holder.item_id.setText(item.mTimezoneId);
        holder.item_name.setClickable(true);
        holder.item_name.setOnClickListener(onTimezoneNameClickListener);
        holder.item_id.setOnClickListener(onTimezoneNameClickListener);
        Log.e(TAG, "Isextz: " + Isextz);
        TimeZone mtimezone = TimeZone.getTimeZone(item.mTimezoneId);
        int timezone = mtimezone.getRawOffset() / 1000;
        Log.v("timezone", "timezone2 =" + timezone);
        // Reset first because a recycled holder may arrive hidden from an earlier row.
        holder.itemView.setVisibility(View.VISIBLE);
        // without extended timezone support only whole-hour offsets are shown
        if(!Isextz)
        {
            // E.g. a raw offset of 19800 seconds leaves 1800, so the row is hidden, while 3600
            // leaves 0 and the row stays; hidden rows still count in getItemCount.
            if(timezone % 3600 != 0)
            {
                holder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        
        int result =0 ;
        synchronized (this) {
            result = timezones.size();
        }
        
        return result;
    }

    /**
     * The previous thread is stopped before clearing, so its pending batches are dropped and don't
     * mix into the new results.
     */
    public void setFilter(String filter) {
        if (mSearchThread!= null) {
            mSearchThread.stopThread(true);
            mSearchThread = null;
        }
        
        clearAll();
        
        mSearchThread= new SearchThread();
        mSearchThread.setFilter(filter);
        mSearchThread.start();
    }
    
    private void clearAll() {
        synchronized (this) {
            timezones.clear();
        }
        notifyDataSetChanged();
    }
    
    private TimezoneItem getTimezoneItem(int position) {
        TimezoneItem item = null;
        
        synchronized (this) {
            item = timezones.get(position);
        }
        
        return item;
    }
    
    private void addTimezoneItem(TimezoneItem item) {
        synchronized (this){
            timezones.add(item);
        }
    }
    
    private class TimezoneItem {
        public String mTimezoneId;
        public String mTimezoneName;
        
        public TimezoneItem(String id, String name) {
            mTimezoneId = id;
            mTimezoneName = name;
        }
    }
    
    private class SearchThread extends Thread {
        private boolean mblStop = false;
        private String mFilter = "";
        
        public void stopThread(boolean blStop) {
            mblStop = blStop;
        }
        
        public void setFilter(String filter) {
            // A null filter keeps the empty default, which matches every zone.
            if (filter != null) {
                mFilter = filter.toLowerCase();
            }
        }
        
        @Override
        public void run() {
            List<TimezoneItem> found = new ArrayList<TimezoneItem>();
            // Matching is a case-insensitive substring test on either the id or the display name,
            // and the loop ends early once stopThread is called.
            for (int i = 0; i < timezoneIds.length && !mblStop; i++) {
                if (mFilter.isEmpty()
                        || timezoneIds[i].toLowerCase().contains(mFilter)
                        || timezoneNames.get(i).toLowerCase().contains(mFilter)) {
                    found.add(new TimezoneItem(timezoneIds[i],timezoneNames.get(i)));
                }
                
                // Matches are appended on the UI thread in batches, every 50 source entries and at
                // the last one, instead of posting once per match. A batch of a replaced search is
                // dropped there.
                if ((i % 50) == 0 || i == (timezoneIds.length - 1)) {
                    // found is swapped for a new list before posting, so this thread never adds to
                    // a batch the UI thread is reading; e.g. 120 ids post at 0, 50, 100 and 119,
                    // covering entries 0, 1-50, 51-100 and 101-119.
                    final List<TimezoneItem> batch = found;
                    found = new ArrayList<TimezoneItem>();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mblStop) {
                                return;
                            }
                            // Batches are appended at the end, so the inserted range starts at the
                            // old count.
                            int start = getItemCount();
                            for (TimezoneItem item : batch) {
                                addTimezoneItem(item);
                            }
                            notifyItemRangeInserted(start, batch.size());
                        }
                    });
                }
            }
        }
    }
}
