package com.cyrero.kidswatch.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidOnlineStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidStatusResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.update.WatchUpdateManager;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import retrofit.client.Response;

/**
 * Drawer fragment opened from the END edge. It shows the current kid's portrait, name, online or
 * battery status and the menu list. setUp supplies the DrawerLayout; until then mDrawerLayout is
 * null, and an adapter created earlier keeps that null drawer.
 */
public class MapNavigationMenu extends Fragment{
	private static final String TAG = "MapNavigationMenu";
	private DrawerLayout mDrawerLayout;
	private View containerView;
	private RecyclerView menuList;
	private RecyclerView.LayoutManager mLayoutManager;

	private ActionBarDrawerToggle mDrawerToggle;
	private Button mLogout;
	private TextView mKidName;
	private TextView mStatus;
	private RoundedImageView KidPortrait;
	private MapNavigationMenuListAdapter adapter = null;
	private kidItem kidInfo;
	private ImageView mBattery;

	public MapNavigationMenu(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle iSavedInstanceState){
		View layout = inflater.inflate(R.layout.fragment_map_nav_menu_drawer, container, false);
		// Registered here and unregistered in onDestroyView, so each created view is matched by
		// exactly one unregister.
		KidsWatchApp.getInstance().getEventBus().register(this);
		init(layout);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only refresh when the drawer is already open, because opening it runs the same refresh
		// through onDrawerOpened.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			getKidOnlineStatus();
			updateMessageCount();
		}
	}

	@Override
	public void onDestroyView() {
		KidsWatchApp.getInstance().getEventBus().unregister(this);
		super.onDestroyView();
	}

	private void getKidOnlineStatus(){
		HttpClient.get().getKidOnlineStatus(DataManager.getInstance().getCurrentKidId(),
				KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetKidOnlineStatusResponse>(getContext(), MapNavigationMenu.class.getSimpleName()) {
					@Override
					public void DoAfterSuccess(GetKidOnlineStatusResponse response) {
						try {
							// The reply can arrive after the fragment is paused or detached.
							// getString would then throw IllegalStateException, which is caught
							// below.
							if (MapNavigationMenu.this.isResumed()) {
								boolean blOnline = false;
								// A null response counts as offline.
								if (response != null)
									blOnline = response.online;
								if (!blOnline) {
									mStatus.setText(getString(R.string.watch_shutdown));
								}
								// Battery is still fetched when offline so the icon updates, but
								// the percentage text replaces the shutdown text only when online.
								getKidStatus(blOnline);
							}
						} catch (java.lang.IllegalStateException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void DoAfterFailure() {

					}
				});
	}

	private void getKidStatus(final boolean blOnline){
		HttpClient.get().getKidStatus(DataManager.getInstance().getCurrentKidId(),
				KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetKidStatusResponse>(getContext(), MapNavigationMenu.class.getSimpleName()) {
					@Override
					public void DoAfterSuccess(GetKidStatusResponse response) {
						if(!MapNavigationMenu.this.isResumed())
							return;

						if (response.status != null){
							// Only a reply with exactly one status item is used. Empty or multiple
							// items leave the views unchanged.
							if (response.status.size() != 1)
								return;
              
              if (!isAdded())return;
              GetKidStatusResponse.KidStatusItem kid = response.status.get(0);

							// Clamp to 0..100, so 130 shows as 100% and -5 as 0%.
							if (kid.power > 100)
								kid.power = 100;
							else if (kid.power < 0)
								kid.power = 0;

							setBatteryImage(kid.power);
							if (blOnline) {
								mStatus.setText(kid.power + "%");
							}
						}
					}

					@Override
					public void handleErrorResponseMessage(int statusCode, Response response) {
						super.handleErrorResponseMessage(statusCode, response);
					}

					@Override
					public void DoAfterFailure() {

					}
				});
	}

	private void init(View view){
		mKidName = (TextView)view.findViewById(R.id.kid_name);
		KidPortrait = (RoundedImageView)view.findViewById(R.id.kid_portrait);

		mLogout = (Button)view.findViewById(R.id.btn_logout);
		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeated taps from starting several logouts. LOGOUT_EVENT re-enables the
				// button.
				mLogout.setClickable(false);
				CommonUtil.removeDeviceTokenAndLogout(getActivity(),TAG,true);
			}
		});
		menuList = (RecyclerView)view.findViewById(R.id.map_nav_menu);
		mStatus = (TextView)view.findViewById(R.id.menu_status);
		mBattery = (ImageView)view.findViewById(R.id.menu_battery_info);
		kidInfo = DataManager.getInstance().getCurrentKidInfo();
		// With no current kid, the menu list gets no adapter until a kid is selected.
		if (kidInfo == null) return;


		setKidInfo();
	}

	private void setKidInfo() {
		String url = CommonUtil.getKidProfile(kidInfo);

		// An empty profile URL or the literal "error" falls back to the default portrait.
		if (url == null || url.isEmpty() || url.equalsIgnoreCase("error")) {
			Glide.with(getActivity())
					.load(R.drawable.default_portrait)
					.asBitmap().into(KidPortrait);
		}else {
			CommonUtil.loadImageByGlide(getActivity(), url).asBitmap().into(KidPortrait);
		}

		mKidName.setText(DataManager.getInstance().getCurrentKidInfo().nickname);

		mLayoutManager = new LinearLayoutManager(getContext());
		menuList.setLayoutManager(mLayoutManager);

		// The admin id is compared case-insensitively with the current user. Non-admins lose the
		// menu item at index 4.
		final boolean isAdmin = kidInfo.admin.equalsIgnoreCase(KidsWatchApp.getInstance().getCurrentUserID());

		// The menu is built only once the watch config is known. On failure the default config is
		// used so the menu still appears.
		WatchSettingManager.getInstance().getWatchConfig(kidInfo.kid_id, getContext(), TAG, new WatchSettingManager.WatchSettingCallback() {
			@Override
			public void doSuccess(WatchConfig config) {
				setMenuListAdapter(isAdmin, config);
				WatchUpdateManager.AutoCheckVersion(getContext(), config);
			}

			@Override
			public boolean doFail() {
				Log.e(TAG, "ooo, bad network, we can not get the watch configuration, now just use the default configuration");
				setMenuListAdapter(isAdmin, WatchSettingManager.getInstance().getWatchConfig());
				return false;
			}
		});
	}



	private void setMenuListAdapter(boolean isAdmin, WatchConfig watchConfig){
		// The adapter is reused across kid changes. The first call attaches it and later calls
		// only notify.
		if (adapter == null)
			adapter = new MapNavigationMenuListAdapter(getContext(),mDrawerLayout);
		adapter.loadMenuItemData(watchConfig, isAdmin);

		if (menuList.getAdapter() == null)
			menuList.setAdapter(adapter);
		else
			adapter.notifyDataSetChanged();
	}

	public void setUp(int fragmentId,DrawerLayout drawerLayout, final Toolbar toolbar){
		containerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close ){
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Refresh only for this fragment's drawer, not for other drawers in the same
				// layout.
				if(drawerView == containerView){
					updateMessageCount();
					getKidOnlineStatus();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// The toolbar fades to half opacity when the drawer is fully open: slideOffset 1
				// gives alpha 0.5.
				toolbar.setAlpha(1 - slideOffset/2);
			}
		};
		// The indicator is off, so the navigation click below toggles the END drawer by hand.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// syncState is posted so it runs after the DrawerLayout has restored its open or closed
		// state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
					mDrawerLayout.closeDrawer(GravityCompat.END);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.END);
				}
			}
		});
	}

	@Subscribe
	public void receiveEvent(BaseBusEvent event) {
		if (event.type.equals("MAP_SET_SELECT_KID_INFORMATION")){
			kidInfo = DataManager.getInstance().getCurrentKidInfo();
			if (kidInfo != null) {
				mKidName.setText(kidInfo.nickname);
				setKidInfo();
				getKidOnlineStatus();
			}
		}

		if (event.type.equals("MAP_UPDATE_KIDS_INFO")){
			kidInfo = DataManager.getInstance().getCurrentKidInfo();
			if (kidInfo != null) {
				setKidInfo();
				getKidOnlineStatus();
			}
		}

		if (event.type.equals("LOGOUT_EVENT")){
			mLogout.setClickable(true);
		}
	}

	public void updateMessageCount(){
		if (adapter != null)
			adapter.updateMessagesCount(DataManager.getInstance().getCurrentKidId());
	}

  /**
   * Bands: below 10 gives battery1, then 10–29, 30–49, 50–69 and 70–89, and 90 or more gives
   * battery6. For example, 45 gives battery3.
   */
  private void setBatteryImage(int power){
    if (power < 10)
      mBattery.setImageResource(R.drawable.menu_battery1);
    else if (power < 30)
      mBattery.setImageResource(R.drawable.menu_battery2);
    else if (power < 50)
      mBattery.setImageResource(R.drawable.menu_battery3);
    else if (power < 70)
      mBattery.setImageResource(R.drawable.menu_battery4);
    else if (power < 90)
      mBattery.setImageResource(R.drawable.menu_battery5);
    else
      mBattery.setImageResource(R.drawable.menu_battery6);

  }

}
