package com.cyrero.kidswatch.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUnreadInformationResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.FamilyNumbers.FamilyActivity;
import com.cyrero.kidswatch.ui.Information.InformationActivity;
import com.cyrero.kidswatch.ui.Settings.RingtoneSelectionActivity;
import com.cyrero.kidswatch.ui.Settings.SettingsActivity;
import com.cyrero.kidswatch.ui.help.HelpActivity;
import com.cyrero.kidswatch.ui.update.UpdateActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit.client.Response;

/**
 * Drawer menu rows. Taps are dispatched by comparing the row label with string resources, so the
 * label arrays must hold exactly those strings.
 */
public class MapNavigationMenuListAdapter extends RecyclerView.Adapter<MapNavigationMenuListItemViewHolder>{
	private static final String TAG = "NavMenuListAdapter";
	private String[] menuItemDesc = null;
	/**
	 * Icons pair with labels by index. Both lists drop index 4 together for non-admins, so this
	 * order must stay in step with both label arrays.
	 */
	private Integer[] menuIconRes = {R.drawable.family_numbers,R.drawable.history_location,R.drawable.messages,
			R.drawable.manage_watch,R.drawable.mute_time,R.drawable.help,R.drawable.settings,R.drawable.contact_us };
	private ArrayList<String> menu;
	private ArrayList<Integer> menuIcon;
	/**
	 * Weak references keep the adapter from holding the activity or drawer alive. get() may return
	 * null once they are gone.
	 */
	private WeakReference<Context> mContext;
	private WeakReference<DrawerLayout> mDrawerRef;
	private int mUnreadCount = 0;
	private ImageView mMessagesIV = null;

	public MapNavigationMenuListAdapter(Context context,DrawerLayout drawerLayout) {
		mContext = new WeakReference<>(context);
		mDrawerRef = new WeakReference<>(drawerLayout);
	}

	public void loadMenuItemData(WatchConfig watchConfig, boolean isAdmin){
		// An EE-customized watch uses the alternative label array. It must keep the same order as
		// menuIconRes.
		if (watchConfig.isEECustomized()) {
			menuItemDesc = mContext.get().getResources().getStringArray(R.array.map_nav_menu_desc_ee);
		} else {
			menuItemDesc = mContext.get().getResources().getStringArray(R.array.map_nav_menu_desc);
		}
		// The arrays are copied into ArrayList because the list from Arrays.asList is fixed-size,
		// and remove would throw UnsupportedOperationException.
		menu = new ArrayList<>(Arrays.asList(menuItemDesc));
		menuIcon = new ArrayList<>(Arrays.asList(menuIconRes));
		if(!isAdmin){
			menu.remove(4);
			// remove(4) takes the int overload, so it removes by index, not the Integer value 4.
			menuIcon.remove(4);
		}
	}
  	
	public void updateMessagesCount(@NonNull String kidId) {
    HttpClient.get().getUnreadInformation(kidId,
				MoveTimeHttpUtils.getLanguage(),
        KidsWatchApp.getInstance().getAccessToken(),
				new HttpResponseCallback<GetUnreadInformationResponse>(mContext.get(), TAG) {
      @Override
      public void DoAfterSuccess(GetUnreadInformationResponse response) {
        // The count is kept for later binds. A count of 150 is drawn as "99+", and 0 or less
        // restores the plain icon.
        mUnreadCount = response.unread;
        if (mUnreadCount > 0) {
          String text = String.valueOf(mUnreadCount);
          Bitmap newIamge = CommonUtil.createStatusBitmap(R.drawable.messages,
              (mUnreadCount > 99) ? "99+" : text);
          // mMessagesIV stays null until the Information row is bound. Until then the badge is
          // applied from mUnreadCount in onBindViewHolder.
          if (mMessagesIV != null)
            mMessagesIV.setImageBitmap(newIamge);
        } else {
          if (mMessagesIV != null)
            mMessagesIV.setImageDrawable(ContextCompat.getDrawable(mContext.get(), R.drawable.messages));
        }
      }

      @Override
      public void DoAfterFailure() {

      }

      @Override
      public void handleErrorResponseMessage(int statusCode, Response response) {
      }
    });
  }

	@Override
	public MapNavigationMenuListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.map_navigation_menu_item, null);
		MapNavigationMenuListItemViewHolder viewHolder = new MapNavigationMenuListItemViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(MapNavigationMenuListItemViewHolder viewHolder, final int position) {
    if (mContext.get() != null)
      viewHolder.imageViewIcon.setImageDrawable(ContextCompat.getDrawable(mContext.get(), menuIcon.get(position)));

		// keep a reference to the imageview, we may update the information count in this imageview later
		if (menu.get(position).equals(mContext.get().getResources().getString(R.string.information))) {
			mMessagesIV = viewHolder.imageViewIcon;
			if (mUnreadCount > 0) {
				String text = String.valueOf(mUnreadCount);
				Bitmap newIamge = CommonUtil.createStatusBitmap(R.drawable.messages,
						(mUnreadCount > 99) ? "99+" : text);
				viewHolder.imageViewIcon.setImageBitmap(newIamge);
			} else {
				if (mMessagesIV != null)
					mMessagesIV.setImageDrawable(ContextCompat.getDrawable(mContext.get(), R.drawable.messages));
			}
		}

		viewHolder.menuDesc.setText(menu.get(position));
		viewHolder.menuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DrawerLayout drawer = mDrawerRef.get();
				// Labels are matched in this order, and the first equal string wins.
				if(menu.get(position).equals(getString(R.string.address_book))){
					Intent intent = new Intent(mContext.get(), FamilyActivity.class);
					mContext.get().startActivity(intent);
				}
				else  if(menu.get(position).equals(getString(R.string.all_kids_location))){
					KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(0, "MAP_SHOW_ALL_KIDS_POSITION"));
				}
				else  if(menu.get(position).equals(getString(R.string.history_location))){
					KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(0, "MAP_SHOW_KID_LOCATIONS"));
				}
				else  if(menu.get(position).equals(getString(R.string.help))){
					Intent intent = new Intent(mContext.get(), HelpActivity.class);
					mContext.get().startActivity(intent);
				}
				else  if(menu.get(position).equals(getString(R.string.save_power))){
					startWatchSetting(R.string.save_power);
				}
				else  if(menu.get(position).equals(getString(R.string.mute_time))){
					startWatchSetting(R.string.mute_time);
				}
				else  if(menu.get(position).equals(getString(R.string.school_time))){
					startWatchSetting(R.string.school_time);
				}
				else  if(menu.get(position).equals(getString(R.string.information))){
					Intent intent = new Intent(mContext.get(), InformationActivity.class);
					mContext.get().startActivity(intent);
				}
				else  if(menu.get(position).equals(getString(R.string.settings))){
					Intent intent = new Intent(mContext.get(), SettingsActivity.class);
					mContext.get().startActivity(intent);
				}
				else  if(menu.get(position).equals(getString(R.string.manage_watch))){
					KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(0, "MAP_MANAGE_WATCH"));
				}
				else  if(menu.get(position).equals(getString(R.string.update))){
					Intent intent = new Intent(mContext.get(), UpdateActivity.class);
					mContext.get().startActivity(intent);
				}
        else  if(menu.get(position).equals(getString(R.string.ring_tong))){
          Intent intent = new Intent(mContext.get(), RingtoneSelectionActivity.class);
          mContext.get().startActivity(intent);
        }
        else  if(menu.get(position).equals(getString(R.string.contact_us))){
          Intent intent = new Intent(mContext.get(), SettingsActivity.class);
          // The extra tells SettingsActivity which fragment to open.
          intent.putExtra("INTENT_ToFragment", "Contact Us");
          mContext.get().startActivity(intent);
        }
			}
		});
	}

	private void startWatchSetting(@StringRes int id){
		Intent intent = new Intent(mContext.get(), WatchPowerModeActivity.class);
		// The extra carries the localized label, so the receiver must compare it against the same
		// string resource.
		intent.putExtra("Setting Fragment", getString(id));
		mContext.get().startActivity(intent);
	}

  @NonNull
  private final String getString(@StringRes int resId) {
    return mContext.get().getResources().getString(resId);
  }
	@Override
	public int getItemCount() {
		// menu is null until loadMenuItemData runs, so that call must come before the adapter is
		// attached.
		return menu.size();
	}
}
