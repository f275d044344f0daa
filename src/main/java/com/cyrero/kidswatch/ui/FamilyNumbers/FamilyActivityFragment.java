/*
 * Shows the family number list with pull-to-refresh and drag reordering, reloading the numbers and
 * the watch config each time it resumes. Item taps and events from the app bus are turned into
 * adapter changes or calls on FamilyActivity to switch screens; the bus subscription lasts from
 * onCreateView until onDestroy. A progress dialog is shown on resume and hidden when the contact
 * list request answers or the fragment pauses. saveConfig is called by the activity after it has
 * written the new emergency number into the shared watch config, and sends that config to the
 * watch.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.cyrero.kidswatch.ui.helper.OnStartDragListener;
import com.cyrero.kidswatch.ui.helper.SimpleItemTouchHelperCallback;
import com.squareup.otto.Subscribe;

public class FamilyActivityFragment extends Fragment implements FamilyNumbersAdapter.OnClickedFamilyAdapterListener, OnStartDragListener,
		SwipeRefreshLayout.OnRefreshListener {

	private RecyclerView recyclerView;
	private FamilyNumbersAdapter adapter;
	private ItemTouchHelper itemTouchHelper;
	private RefreshDialog mRefreshDlg;
	private SwipeRefreshLayout mRefreshLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_family_numbers, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.family_numbers_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter is built here but only attached to the list once the first contact load
		// succeeds.
		adapter = new FamilyNumbersAdapter(getContext(), this);
		adapter.setListener(this);

		// Drag and swipe gestures go through the touch helper; the adapter starts a drag through
		// onStartDrag.
		SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		FamilyListItemDecoration divider = new FamilyListItemDecoration(getContext());
		recyclerView.addItemDecoration(divider);

		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.family_numbers_refresh_layout);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorSchemeResources(R.color.red, R.color.grey, R.color.btn_background_blue);
		// Moves the refresh spinner 24dp down, converted from dp to pixels for the current screen
		// density.
		mRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				getResources().getDisplayMetrics()));

		// Registered here and unregistered in onDestroy so receiveEvent gets FamilyBusEvent posts
		// while the fragment exists.
		KidsWatchApp.getInstance().getEventBus().register(this);

		return view;
	}

	@Override
	public void onClicked(FamilyNumbersItem item, int position, boolean isAuthorization) {
		((FamilyActivity)getActivity()).setToEditFragment(item, position, isAuthorization);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The contact list and the config are requested together; only the contact list callbacks
		// hide the dialog.
		showProgressDlg();
		getContactList(false);
		getConfig();
	}

	@Override
	public void onPause(){
		super.onPause();
		hideProgressDlg();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		KidsWatchApp.getInstance().getEventBus().unregister(this);
	}

	/**
	 * isRefresh is true only for a swipe refresh. Both callbacks stop the dialog and the spinner;
	 * on success the admin state is checked before the adapter is attached and redrawn.
	 */
	private void getContactList(final boolean isRefresh) {
		FamilyNumbersManager.getInstance().refreshFamilyNumberList(DataManager.getInstance().getCurrentKidId(),
				FamilyActivityFragment.class.getSimpleName(), isRefresh, new DataManagerCallback() {
					@Override
					public void doSuccess() {

						hideProgressDlg();
						mRefreshLayout.setRefreshing(false);
						adapter.checkAdmin();
						recyclerView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}

					@Override
					public boolean doFail() {
						hideProgressDlg();
						mRefreshLayout.setRefreshing(false);
						return false;
					}
				});
	}

	@Subscribe
	public void receiveEvent(FamilyBusEvent event) {
		switch (event.mType) {
		case FamilyBusEvent.EVENT_DELETE:
			if (adapter != null) {

				adapter.deleteFamilyNumber(event.mPosition, true);
			}
			break;
		case FamilyBusEvent.EVENT_TRANSFER:

			if (adapter != null) {
				adapter.transferFamilyNumber(event.mPosition);
			}
			break;
		case FamilyBusEvent.EVENT_SWITCH_NUMBER_LIST:

			((FamilyActivity) getActivity()).setFamilyNumbersFragment();
			break;
		case FamilyBusEvent.EVENT_SAVE:
			if (adapter != null) {
				adapter.setFamilyNumber(event.mPosition, event.mItem);
			}
			break;
		case FamilyBusEvent.EVENT_UPDATE:
			getContactList(false);
			break;
		case FamilyBusEvent.EVENT_SWITCH_EMERGENCY_EDIT:
			// Reads the number the header currently shows and opens the emergency editor with it.
			String number = adapter.getEmergencyNumber();
			((FamilyActivity) getActivity()).setToEditEmergencyFragment(number);
			break;
		default:
			Log.v("FamilyFragment: ", String.format("Error event type: %d", event.mType));
			break;
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	private void showProgressDlg() {
		if (null == mRefreshDlg) {
			mRefreshDlg = new RefreshDialog(getContext());
		}
		mRefreshDlg.show();
	}

	/**
	 * Dropping the reference after hiding means the next showProgressDlg builds a new dialog, and
	 * a second hide call does nothing.
	 */
	private void hideProgressDlg() {
		if (null != mRefreshDlg) {
			mRefreshDlg.hide();
			mRefreshDlg = null;
		}

	}

	@Override
	public void onRefresh() {
		getContactList(true);
	}

	/**
	 * Sends the whole in-memory watch config. On success the header is set from the config's
	 * emergency number and the editor is closed with a back press.
	 */
	public void saveConfig(){
		WatchSettingManager.getInstance().setWatchConfig(DataManager.getInstance().getCurrentKidId(), getContext(),
				FamilyActivityFragment.class.getSimpleName(), new DataManagerCallback() {
					@Override
					public void doSuccess() {
						CommonUtil.showMessage(getContext(), getString(R.string.save_emergency_number_succeed));

						String number = WatchSettingManager.getInstance().getWatchConfig().getEmergencyNumber();
						adapter.setEmergencyNumber(number);

						getActivity().onBackPressed();
					}

					@Override
					public boolean doFail() {
						// The header still shows the saved number: the config takes it back.
						WatchSettingManager.getInstance().getWatchConfig().setEmergencyNumber(adapter.getEmergencyNumber());
						return false;
					}
				});

	}

	/**
	 * Fills the header with the emergency number from the watch config and sets whether the
	 * adapter lets the user edit it.
	 */
	private void getConfig(){
		WatchSettingManager.getInstance().getWatchConfig(DataManager.getInstance().getCurrentKidId(), getContext(),
				FamilyActivityFragment.class.getSimpleName(), new WatchSettingManager.WatchSettingCallback() {
					@Override
					public void doSuccess(WatchConfig bean) {
						String number = bean.getEmergencyNumber();
						adapter.setEmergencyNumber(number);

						adapter.setEditEmergencyPermission(bean.getEditEmergencyPermission());

					}

					@Override
					public boolean doFail() {
						return false;
					}
				});
	}
}
