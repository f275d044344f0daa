/*
 * Holds one lazily created, process-wide cache of kid records, a map from kid id to local portrait
 * URI, and the selected kid's index and id. Kid data enters through fetchLocalKidInfo, which reads
 * the content provider, or through the server kids-list callback in updateKidData. Both paths pass
 * it to setKidsData, which refills the same list object, reapplies portraits and rewrites the
 * provider's kid rows. Server-built callbacks read their Context from mContext, so
 * setContextDependency has to run before any server request. The selection is an index into the
 * list, so rmData shifts it when earlier entries are removed.
 */
package com.cyrero.kidswatch.dataservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidsListResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.kidItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class DataManager {
	private static final String TAG = "DataManager";
	/**
	 * A weak reference, so holding the Context does not keep it alive; setContextDependency
	 * replaces it only when it is unset or its referent has been collected.
	 */
	private static WeakReference<Context> mContext = null;
	/**
	 * Copied from setKidsData's fromServer flag and compared against DATA_FROM_LOCAL and
	 * DATA_FROM_WEB.
	 */
	private boolean mDataSource = false;     //false: local, true: server
	/**
	 * Set by setKidsData and addData and reset by clearKidsData; getKidsData reloads whenever it
	 * is false.
	 */
	private boolean mInitialized = false;
	private boolean isUpdatingKidsData = false;
	private static DataManager mInstance = null;

	public static final boolean DATA_FROM_LOCAL = false;
	public static final boolean DATA_FROM_WEB = true;
	/**
	 * Position of the selected kid in kidsData; -1 means no kid is selected.
	 */
	private static int mCurrentKid = -1;
	/**
	 * Refreshed only by setCurrentKidIndex for an in-range index, so it keeps the old id when
	 * rmData resets mCurrentKid to -1.
	 */
	private static String mCurrentKidId = "";

	private static List<kidItem> kidsData = null;
	/**
	 * Not cleared by clearKidsData, so portraits survive every reload and are reapplied in
	 * setKidsData.
	 */
	private static ArrayMap<String,String> kidsLocalPortrait = null; // <kid_id, local_profile>

	private DataManager(){
		kidsData = new ArrayList<>();
		kidsLocalPortrait = new ArrayMap<>();
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; the other methods are not
	 * synchronized.
	 */
	public synchronized static DataManager getInstance() {
		if (mInstance == null) {
			mInstance = new DataManager();
		}
		return mInstance;
	}

	/**
	 * Looks the portrait up by mCurrentKidId rather than by index, and returns null when the map
	 * is empty or no kid is selected.
	 */
	public String getCurrentLocalKidPortrait(){
		if(kidsLocalPortrait != null && kidsLocalPortrait.size() > 0 && mCurrentKid >= 0) {
			try {
				return kidsLocalPortrait.get(mCurrentKidId);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getKidLocalPortrait(String kid_id){
		if (kidsLocalPortrait != null && kidsLocalPortrait.size() > 0 ){
			try {
				return kidsLocalPortrait.get(kid_id);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	public void addLocalPortrait(String kid_id, String uri){
		if (kidsLocalPortrait == null){
			kidsLocalPortrait = new ArrayMap<>();
		}
		//no matter contains kid_id or not, to support kid changed the portrait
		kidsLocalPortrait.put(kid_id, uri);

		// when the kid data is not in DB yet, this case can help update the portrait immediately
		if (kidsLocalPortrait.size() >= kidsData.size()) {
			// When the map has at least as many entries as the list, every cached kid is
			// reassigned from the map, so a kid without an entry gets a null local_profile; for
			// example, map {A, B} and list [A, B] gives 2 >= 2 and both kids are refreshed.
			for (kidItem item : kidsData) {
				item.local_profile = kidsLocalPortrait.get(item.kid_id);
			}
		} else {
			// Otherwise only the matching kid is updated, and nothing happens if that kid is not
			// loaded yet.
			kidItem kid = getKidInformation(kid_id);
			if (kid != null) {
				kid.local_profile = uri;
			}
		}
	}

	/**
	 * Triggers a cache-first reload when the list is empty or uninitialized. The local load
	 * finishes before this returns, but a server result arrives later and refills this same list
	 * object in place.
	 */
	public List<kidItem> getKidsData(){
		if (kidsData == null || kidsData.size() == 0 || !mInitialized) {
			updateKidData(true);
		}
		
		Log.e(TAG, "getKidsData size " + kidsData.size());
		return kidsData;
	}
	
	public boolean isInitialized(){
		return mInitialized;
	}
	
	/**
	 * Clear the data and set new kid data
	 * @param kidslist
	 */
	private void setKidsData(List<kidItem> kidslist, boolean fromServer){
		if(kidsData==null)
			kidsData = new ArrayList<>();
		
		// Passing false empties the list and drops mInitialized but leaves the update guard set,
		// because the server callback that calls this clears the guard itself afterwards.
		clearKidsData(false);
				
		kidsData.addAll(kidslist);
		Log.e(TAG, "update kids Data, kids number = " + kidslist.size());

		// update the portrait URI
		if (kidsLocalPortrait != null && kidsLocalPortrait.size() > 0) {
            // Overwrites local_profile from the map, which sets null for any kid that has no
            // entry.
            for (kidItem item : kidsData) {
                item.local_profile = kidsLocalPortrait.get(item.kid_id);
            }
		}

		// get kid's location for the first GPS fix, but don't call this function when getting kid information from client DB
		if (fromServer && kidsData.size() > 0) {
			// Each kid without a location issues its own asynchronous request; local loads skip
			// this.
			for (kidItem item : kidsData) {
				if (item.location == null || item.location.size() == 0) {
                    fetchLocationById(item.kid_id);
                }
			}
		}
		
		mInitialized = true;
		mDataSource = fromServer;
		
		// Rewrites the provider's kid rows from the incoming list; on a local load this writes
		// back the same rows that were just read.
		updateLocalKidInfo(kidslist);

	}

	/**
	 * Asynchronous request whose success path updates only the in-memory item and does not write
	 * to the database; the failure and error handlers do nothing.
	 */
	private void fetchLocationById(final String kid_id) {
		HttpClient.get().getKidLocation(kid_id, KidsWatchApp.getInstance().getAccessToken(),
				new HttpResponseCallback<GetKidLocationResponse>(mContext.get(), TAG) {
					@Override
					public void DoAfterSuccess(GetKidLocationResponse r) {
						// Looks the kid up again by id when the response arrives, because the list
						// may have been refilled while the request was running.
						kidItem kid = getKidInformation(kid_id);
						if (kid != null && r.location != null && r.location.size() == 2) {
							kid.location = r.location;
							kid.location_desc = r.location_desc;
						}
					}

					@Override
					public void DoAfterFailure() {
					}

					@Override
					public void handleErrorResponseMessage(int errorCode, Response response) {
					}

				});
	}

	public boolean getDataSource(){
		return mDataSource;
	}
	
	/**
	 * Passing true also releases the update guard, which lets a new server request start even
	 * while one is still pending.
	 */
	public void clearKidsData(boolean isCacheClean){
		if(kidsData!=null){
			kidsData.clear();
		}
		
		mInitialized = false;
		
		if(isCacheClean)
			isUpdatingKidsData = false;
	}
	
	/**
	 * Appends without checking for duplicates and without touching the database.
	 */
	public void addData(kidItem item){
		if(kidsData==null)
			kidsData = new ArrayList<>();
		
		mInitialized = true;
		
		kidsData.add(item);
	}
	
	/**
	 * Removes the kid from both the provider, scoped to this kid and the current user, and the
	 * memory list; returns false for a null list, a null id or no match.
	 */
	public boolean rmData(Context context, String kid_id){
		
		if(kidsData==null || kid_id==null){
			Log.e(TAG, "rmData parameter can not be null");
			return false;
		}
		
		kidItem rm = null;
		
		for (kidItem item : kidsData) {
			if (item.kid_id.equals(kid_id)) {
				rm = item;
				break;
			}
		}

		if (rm != null) {

			Log.e(TAG, "remove kid " + rm);

			int delRet;

			String[] selArg;
			selArg = new String[2];
			selArg[0] = kid_id;
			selArg[1] = KidsWatchApp.getInstance().getCurrentUserID();
			// Scoped to this kid and the current user.
			delRet = context.getContentResolver().delete(
					KidWatchDataContract.KidEntry.CONTENT_URI,
					"kid.server_id = ? AND user_id = ? ", selArg);

			Log.e(TAG, "delete " + delRet + " row(s) record of Kid information in local database");

			// Keeps the selection on the same kid: with kid 3 selected, removing index 1 moves the
			// selection to 2; removing the selected kid clears it to -1; removing a later kid
			// changes nothing.
			int rmIndex = kidsData.indexOf(rm);
			kidsData.remove(rm);
			if (rmIndex < mCurrentKid) {
				setCurrentKidIndex(mCurrentKid - 1);
			} else if (rmIndex == mCurrentKid) {
				mCurrentKid = -1;
			}
			return true;
        }
		return false;
	}

	public void setContextDependency(Context context){
		if (mContext == null || mContext.get() == null){
			mContext = null;
			mContext = new WeakReference<>(context);
		}
	}

	/**
	 * Stores the index even when it is out of range. A negative index makes get throw inside the
	 * try, and the exception is caught there, so mCurrentKidId stays unchanged.
	 */
	public void setCurrentKidIndex(int index){
		mCurrentKid = index;
		try{
			if(kidsData !=null && kidsData.size()> index && kidsData.get(index) != null)
				mCurrentKidId = kidsData.get(index).kid_id;
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the id from the list by index rather than from mCurrentKidId, and returns an empty
	 * string when the index is out of range.
	 */
	public String getCurrentKidId(){
		if( mCurrentKid < kidsData.size() && mCurrentKid >=0)
			return kidsData.get(mCurrentKid).kid_id;
		else
			return "";
	}

	public boolean isCurrentKidValid(){
		return mCurrentKid>=0;
	}

	public int getCurrentKidPosition(){
		return mCurrentKid;
	}

	/**
	 * On an empty list, this reloads first; if the index is still out of range, the exception is
	 * caught and null is returned.
	 */
	public kidItem getCurrentKidInfo() {
		if(isCurrentKidValid()){
			try {
				if (kidsData == null || kidsData.size() <= 0) {
					Log.v(DataManager.class.getSimpleName(), "KidData is Null");
					updateKidData(true);
				}
				return kidsData.get(mCurrentKid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public kidItem getKidInformation(String kid_id){
		if(kid_id==null)
			return null;
		
		if(kidsData!=null && kidsData.size()>0){
			for(kidItem item : kidsData){
				if(item.kid_id.equals(kid_id)){
					return item;
				}
			}
			return null;
		}
			
		Log.v(TAG, "no kids data, please updateKidData() first");
		return null;
	}

	/**
	 * Matches by id and, on success, saves the index and id in the default shared preferences.
	 * Null entries are skipped but still counted, so the index equals the list position.
	 */
	public boolean setCurrentKid(Context context, final String kid_id){
		if(kid_id==null){
			Log.e(TAG, "kid_id is none");
			return false;
		}
		
		if(kidsData!=null&& kidsData.size()>0){
			int index=0;
			kidItem target = null;
			for(kidItem item : kidsData){
                if(item == null)
                {
                    index++;
                    continue;
                }

				Log.v(TAG, "kid id " + item.kid_id);
				if(item.kid_id.equals(kid_id)){
					target = item;
					break;
				}
				
				index++;
			}
			
			if(target==null){
				Log.e(TAG, "can not found kid information for id " + kid_id);
				return false;            
			}
			else {
				// For example, list [A, null, C] and id C give index 2.
				setCurrentKidIndex(index);

				//update shared preference
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("CURRENT_KID_INDEX", index).apply();
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CURRENT_KID_ID", kid_id).apply();

				return true;
			}
		}
		else{
			Log.v(TAG, "no kids data, please updateKidData() first");
			return false;
		}
	}

	/**
	 * Loads the kid data, optionally from the local database first,
	 * then refreshes it from the server when a network connection is available.
	 * @param useCache: load the kid data from the local database before asking the server
	 */
	public void updateKidData(boolean useCache) {
        // Set only when a server request is issued and cleared in every callback, so at most one
        // request runs at a time.
        if (isUpdatingKidsData)
        {
            Log.e(TAG, "DataManager is still in updating kids data, status");
            return;
        }

		// The cache load runs synchronously on the caller's thread, before any server request
		// starts.
		if (useCache) {
			Log.d(TAG, "useCache is true, use the local kid data first");
			fetchLocalKidInfo();
		}

		// Without a network, only the cache load happens and the guard stays clear.
		if (KidsWatchApp.getInstance().isNetworkConnected()) {
			isUpdatingKidsData = true;
			Log.d(TAG, "update kid data from remote cloud server");

			// Takes the Context from mContext, so setContextDependency must have been called
			// first.
			HttpResponseCallback cb = new HttpResponseCallback<GetKidsListResponse>(mContext.get(), TAG) {
				@Override
				public void DoAfterSuccess(GetKidsListResponse r) {
                    // A nonzero error id leaves the cached data unchanged; each of the three
                    // callbacks clears the guard.
                    if (r.getErrorId() == 0) {
                        setKidsData(r.kids, true);

                        // Notify Map that we have updated kids
                        KidsWatchApp.getInstance().getEventBus().post(
                                new BaseBusEvent(kidsData.size(), "MAP_UPDATE_KIDS_INFO") );
                    }
                    else {
                        Log.e(TAG, "update kid data, remote cloud server return invalid response, set updating false");
                    }
                    isUpdatingKidsData = false;
				}

				@Override
				public void DoAfterFailure() {
                    Log.d(TAG, "update from remote cloud server failed");
                    isUpdatingKidsData = false;
				}

				@Override
				public void handleErrorResponseMessage(int errorId, Response response) {
					super.handleErrorResponseMessage(errorId, response);
					isUpdatingKidsData = false;
				}
			};

			HttpClient.get().getKidsList(KidsWatchApp.getInstance().getAccessToken(), cb);
		}
		else{
            Log.d(TAG, "No network connection");
		}
	}

	/**
	 * Builds one row per kid, then deletes kid rows with no selection before the bulk insert.
	 */
	private void updateLocalKidInfo(List<kidItem> kidslist) {
        Log.d(TAG, "updateLocalKidInfo, get kid information from database");

        List<ContentValues> list = new ArrayList<>();

        for (kidItem item : kidslist) {
				ContentValues rowValues = new ContentValues();
				// Stores birthday as a decimal string in the "age" column; setKidDataFromCursor
				// parses it back with Long.parseLong.
				rowValues.put("age", Long.toString(item.birthday));
				rowValues.put("gender", item.gender);
				rowValues.put("height", item.height);
				rowValues.put("weight", item.weight);
				rowValues.put("user_id", KidsWatchApp.getInstance().getCurrentUserID());
				rowValues.put("location_icon", "1");
				rowValues.put("nickname", item.nickname);
				rowValues.put("profile", item.profile);
				rowValues.put("server_id", item.kid_id);
				rowValues.put("watch_imei", item.watch_imei);
				rowValues.put("watch_number", item.watch_number);
				rowValues.put("relationship", item.relationship);
				rowValues.put("admin", item.admin);
				rowValues.put("location_desc", item.location_desc);
				rowValues.put("local_profile", item.local_profile);
				rowValues.put("phone", item.phone);

				// Latitude and longitude are written only when the location has exactly two
				// values, otherwise those columns are left out.
				if (item.location != null && item.location.size() == 2) {
					rowValues.put("location_lat", Double.toString(item.location.get(0)));
					rowValues.put("location_lgn", Double.toString(item.location.get(1)));
				}

				list.add(rowValues);
		}

		ContentValues[] cv_array = list.toArray(new ContentValues[list.size()]);

        // delete all kid records, then insert the new ones
        Context c = getContext();
        c.getContentResolver().delete(KidWatchDataContract.KidEntry.CONTENT_URI, null,null);
        // An empty list skips the insert, so the delete leaves the table without kid rows.
        if (cv_array.length > 0) {
            c.getContentResolver().bulkInsert(KidWatchDataContract.KidEntry.CONTENT_URI, cv_array);
        }
    }

    /**
     * Falls back to the application instance only when no reference was ever set; a collected
     * reference returns null.
     */
    private Context getContext(){
        if(mContext != null)
            return mContext.get();
        else
            return KidsWatchApp.getInstance();
    }
	
	/**
	 * Queries the current user's kid rows and passes them to setKidsData with fromServer false. It
	 * posts MAP_UPDATE_KIDS_INFO with the list size even when the cursor is null or empty.
	 */
	private void fetchLocalKidInfo(){
		Context c = getContext();
		Cursor kidCursor;
		
		Uri KidUri = KidWatchDataContract.KidEntry.buildKidWithUserFromServer(KidsWatchApp.getInstance().getCurrentUserID());
						
		kidCursor = c.getContentResolver().query(KidUri,
				null, null, null, null);
		
		if(kidCursor != null){
				// An empty result leaves the cached list as it was.
				if(kidCursor.getCount()> 0) {
					kidCursor.moveToFirst();

					ArrayList<kidItem> tmp_array = new ArrayList<>();

					// Reads the current row before advancing, so the first row is included and the
					// loop stops after the last one.
					while (true){
						kidItem tmp_item = new kidItem();
						setKidDataFromCursor(kidCursor, tmp_item);
						Log.e(TAG, "fetch kid from database: " + tmp_item);
						tmp_array.add(tmp_item);

						if (!kidCursor.moveToNext())
							break;
					}
					setKidsData(tmp_array, false);
				}
				kidCursor.close();
		}

		KidsWatchApp.getInstance().getEventBus().post(
				new BaseBusEvent(kidsData.size(), "MAP_UPDATE_KIDS_INFO") );
	}

	/**
	 * Any exception, such as a missing column (index -1) or an unparsable age, is caught and
	 * printed. The item is left partly filled, and the caller still adds it to the list.
	 */
	private void setKidDataFromCursor(Cursor kidCursor, kidItem item){

		int nickNameIndex, ProfileIndex, localProfileIndex, Server_idIndex, User_idIndex, PhoneIndex, AdminIndex, GenderIndex,
				HeightIndex, WeightIndex, RelationshipIndex, Watch_callnoIndex, Watch_imeiIndex, Location_descIndex,
				Location_latIndex, Location_lgnIndex, BirthdayIndex;

		try{
			nickNameIndex = kidCursor.getColumnIndex("nickname");
			ProfileIndex = kidCursor.getColumnIndex("profile");
			localProfileIndex = kidCursor.getColumnIndex("local_profile");
			Server_idIndex = kidCursor.getColumnIndex("server_id");
			User_idIndex = kidCursor.getColumnIndex("user_id");
			PhoneIndex = kidCursor.getColumnIndex("phone");
			AdminIndex = kidCursor.getColumnIndex("admin");
			GenderIndex = kidCursor.getColumnIndex("gender");
			HeightIndex = kidCursor.getColumnIndex("height");
			WeightIndex = kidCursor.getColumnIndex("weight");
			RelationshipIndex = kidCursor.getColumnIndex("relationship");
			Watch_callnoIndex = kidCursor.getColumnIndex("watch_number");
			Watch_imeiIndex = kidCursor.getColumnIndex("watch_imei");
			Location_descIndex = kidCursor.getColumnIndex("location_desc");
			Location_latIndex = kidCursor.getColumnIndex("location_lat");
			Location_lgnIndex = kidCursor.getColumnIndex("location_lgn");
			BirthdayIndex = kidCursor.getColumnIndex("age");

			item.local_profile = kidCursor.getString(localProfileIndex);
			item.profile = kidCursor.getString(ProfileIndex);
			item.nickname = kidCursor.getString(nickNameIndex);
			item.kid_id = kidCursor.getString(Server_idIndex);
			item.admin = kidCursor.getString(AdminIndex);
			item.phone = kidCursor.getString(PhoneIndex);
			// A null age string throws NumberFormatException here, which skips every field after
			// this one.
			item.birthday = Long.parseLong(kidCursor.getString(BirthdayIndex));
			item.gender = kidCursor.getString(GenderIndex);
			item.relationship = kidCursor.getString(RelationshipIndex);
			item.height = kidCursor.getInt(HeightIndex);
			item.weight = kidCursor.getInt(WeightIndex);
			item.watch_imei = kidCursor.getString(Watch_imeiIndex);
			item.watch_number = kidCursor.getString(Watch_callnoIndex);
			item.location_desc = kidCursor.getString(Location_descIndex);

			ArrayList<Double> loc_array = new ArrayList<>();
			// The location is set only when both columns are non-null; otherwise item.location
			// keeps its default.
			if (kidCursor.getString(Location_latIndex) != null && kidCursor.getString(Location_lgnIndex) != null) {
				double lat = Double.parseDouble(kidCursor.getString(Location_latIndex));
				double lgn = Double.parseDouble(kidCursor.getString(Location_lgnIndex));
				loc_array.add(lat);
				loc_array.add(lgn);
				item.location = loc_array;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
