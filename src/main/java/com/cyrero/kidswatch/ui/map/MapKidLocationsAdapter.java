/*
 * Shows a list of date strings with one selected row in black and the rest in gray. Tapping a row
 * posts its date as MAP_KID_LOCATIONS_CHANGE_DATE, makes it the selection and rebinds every row.
 * Without a supplied list, it builds 30 dates counting back from the current time.
 */
package com.cyrero.kidswatch.ui.map;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.sync.BaseBusEvent;

import java.util.ArrayList;
import java.util.List;

public class MapKidLocationsAdapter extends RecyclerView.Adapter<MapKidLocationItemViewHolder> {
    private List<String> dateList;
    /**
     * Index of the highlighted row; it starts at 0, which in the generated list is the current
     * day.
     */
    private int CurrentPosition = 0;
    public MapKidLocationsAdapter(List<String> dataList){
        if (dataList == null)
            initData();
        else
            this.dateList = dataList;
    }

    public MapKidLocationsAdapter(){
       initData();
    }

    private void initData(){
        dateList = new ArrayList<>();
        long dayTime = System.currentTimeMillis();
        // 86,400,000 ms per day, which fits in an int, so the product does not overflow.
        long oneDayTime = 1000 * 60 * 60 * 24;
        // Runs 30 times (i from 30 down to 1), giving the current day first, then each earlier day
        // back to 29 days before.
        for(int i = 30;i > 0;i--){
            dateList.add(DataUti.convertUnitTimeToDate(dayTime));
            dayTime -= oneDayTime;
        }
    }

    @Override
    public MapKidLocationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.month_date_list_item, null);
        return new MapKidLocationItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MapKidLocationItemViewHolder holder, final int position) {
        holder.dateInfo.setText(dateList.get(position));
        if (position == CurrentPosition) {
            holder.dateInfo.setTextColor(Color.BLACK);
        }else {
            holder.dateInfo.setTextColor(Color.GRAY);
        }
        holder.dateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(dateList.get(position), "MAP_KID_LOCATIONS_CHANGE_DATE"));
                CurrentPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dateList.size();
    }
    /**
     * Keeps the caller's list itself without rebinding, so the caller must trigger a refresh;
     * CurrentPosition keeps its old index.
     */
    public void updateDataList(List<String> dataList){
        this.dateList = dataList;
    }
}
