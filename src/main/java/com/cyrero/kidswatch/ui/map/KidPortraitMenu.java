package com.cyrero.kidswatch.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.squareup.otto.Subscribe;

/**
 * Drawer fragment opened from the START edge: the kids' portraits in a MapKidsListAdapter, with
 * "all kids" first and "add a kid" last. The adapter keeps a snapshot of the kids, so the list is
 * rebuilt when the kids data changes and each time the drawer opens.
 */
public class KidPortraitMenu extends Fragment {
	private DrawerLayout mDrawerLayout;
	private View containerView;
	private RecyclerView kidsList;

	public KidPortraitMenu() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_kid_portrait_menu, container, false);
		// Registered here and unregistered in onDestroyView, as in MapNavigationMenu.
		KidsWatchApp.getInstance().getEventBus().register(this);

		kidsList = (RecyclerView) layout.findViewById(R.id.kid_portrait_list);
		kidsList.setLayoutManager(new LinearLayoutManager(getContext()));
		loadKids();
		return layout;
	}

	@Override
	public void onDestroyView() {
		KidsWatchApp.getInstance().getEventBus().unregister(this);
		super.onDestroyView();
	}

	/**
	 * A new adapter takes a new snapshot of the kids list.
	 */
	private void loadKids() {
		kidsList.setAdapter(new MapKidsListAdapter(getActivity()));
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		containerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Only for this fragment's drawer, not for the navigation menu in the same layout.
				if (drawerView == containerView) {
					loadKids();
				}
			}
		});
	}

	@Subscribe
	public void receiveEvent(BaseBusEvent event) {
		if (event.type.equals("MAP_UPDATE_KIDS_INFO")) {
			loadKids();
		}
	}
}
