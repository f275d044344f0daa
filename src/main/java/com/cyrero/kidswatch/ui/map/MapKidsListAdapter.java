/*
 * Lists the kids plus two extra rows: position 0 is "all kids", positions 1..n are kids offset by
 * one, and position n+1 is "add new kid". Rows bind from a snapshot of DataManager's kids taken
 * when the adapter is created, while click checks read DataManager's live list. Tapping a kid
 * requires a two-value location, records the selection in DataManager and shared preferences, then
 * either opens UpdateActivity when the kid is on the app's need-update list or posts
 * MAP_SET_SELECT_KID_INFORMATION. The add row opens AddNewKidActivity only while fewer than five
 * kids exist.
 */
package com.cyrero.kidswatch.ui.map;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.KidInfo.AddNewKidActivity;
import com.cyrero.kidswatch.ui.update.UpdateActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MapKidsListAdapter extends RecyclerView.Adapter<MapKidsListItemViewHolder> {

    /**
     * Copied once at field initialisation; later changes in DataManager are not shown unless a new
     * adapter is made.
     */
    private List<kidItem> kidsData = new ArrayList<>(DataManager.getInstance().getKidsData());
    private Context mContext;
    public MapKidsListAdapter(Context context){
        this.mContext = context;
    }

    @Override
    public MapKidsListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_kids_list_item, null);
        return new MapKidsListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MapKidsListItemViewHolder holder, final  int position) {
        // With 3 kids the count is 5: position 0 is "all", positions 1 to 3 map to kid indexes 0
        // to 2, and position 4 falls to the add row.
        if (position <= kidsData.size() && position > 0) {
            final int kidPosition = position - 1;
            holder.kidName.setText(kidsData.get(kidPosition).nickname);
            holder.kidPortraitImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indexes DataManager's live list with the snapshot's index, so both lists are
                    // assumed to be in the same order; without exactly two location values, a
                    // message is shown and nothing else happens.
                    if (DataManager.getInstance().getKidsData().get(kidPosition).location == null || DataManager.getInstance().getKidsData().get(kidPosition).location.size() != 2) {
                        CommonUtil.showMessage(mContext, mContext.getString(R.string.no_kid_location));
                        return;
                    }
                    // The selection is stored before the update check, so a kid redirected to
                    // UpdateActivity still becomes the current kid.
                    DataManager.getInstance().setCurrentKidIndex(kidPosition);
                    //save current kid index and kid id
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("CURRENT_KID_INDEX", kidPosition).apply();
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("CURRENT_KID_ID", kidsData.get(kidPosition).kid_id).apply();
                    // The first entry whose kid_id matches is passed as NEED_FORCE_UPDATE, and the
                    // return skips the bus post.
                    for(int i = 0; i < KidsWatchApp.getNeedUpdateDataList().size(); i++){
                        if (kidsData.get(kidPosition).kid_id.equals(KidsWatchApp.getNeedUpdateDataList().get(i).kid_id)) {
                            Intent intent = new Intent(mContext, UpdateActivity.class);
                            intent.putExtra("NEED_FORCE_UPDATE", KidsWatchApp.getNeedUpdateDataList().get(i));
                            mContext.startActivity(intent);
                            return;
                        }
                    }
                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(kidPosition, "MAP_SET_SELECT_KID_INFORMATION"));
                }
            });
            // An empty profile string loads the default portrait; a non-empty one shows the same
            // default while loading and on error.
            String str = CommonUtil.getKidProfile(kidsData.get(kidPosition));
            if (!str.isEmpty()) {
                CommonUtil.loadImageByGlide(mContext, str).asBitmap()
                        .placeholder(R.drawable.default_portrait)
                        .error(R.drawable.default_portrait)
                        .into(holder.kidPortraitImage);
            }else {
                Glide.with(mContext).load(R.drawable.default_portrait).asBitmap().into(holder.kidPortraitImage);
            }
        } else if (position == 0) {
            Glide.with(mContext).load(R.drawable.all_kids).asBitmap().into(holder.kidPortraitImage);
            holder.kidPortraitImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The posted position here is always 0.
                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(position, "MAP_SHOW_ALL_KIDS_POSITION"));
                }
            });
            holder.kidName.setText(mContext.getString(R.string.all_kids));
        } else {
            Glide.with(mContext).load(R.drawable.add_new).asBitmap().into(holder.kidPortraitImage);
            holder.kidPortraitImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The five-kid limit is counted against DataManager's live list, not the
                    // snapshot.
                    if (DataManager.getInstance().getKidsData().size() < 5) {
                        Intent intent = new Intent(mContext, AddNewKidActivity.class);
                        intent.putExtra("request", "add");
                        intent.putExtra("admin", true);
                        mContext.startActivity(intent);
                    } else {
                        CommonUtil.showMessage(mContext, mContext.getString(R.string.you_can_have_at_most_five_kids));
                    }
                }
            });
            holder.kidName.setText(mContext.getString(R.string.title_activity_add_new_kid));
        }
    }

    @Override
    public int getItemCount() {
        // Two more than the kids, for the leading "all kids" row and the trailing add row.
        return kidsData.size() + 2;
    }
}
