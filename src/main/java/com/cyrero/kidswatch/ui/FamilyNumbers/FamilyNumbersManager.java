/*
 * Keeps each kid's list of family contact slots in memory, keyed by kid id, and keeps it in step
 * with a server through HttpClient and with a content-provider table. refreshFamilyNumberList
 * fills the map, either from the network or, if the last network load was under 30 seconds ago,
 * from the stored rows. The set, transfer, move, delete and update methods need that entry to be
 * loaded first. They change the local list only after the server accepts the request, and they
 * touch only memory; the table is rewritten on the next network load. Every request reports back
 * through the DataManagerCallback as doSuccess or doFail.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.AddContactRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetContactRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.TransferAdminRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.UpdateContactsRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetContactListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class FamilyNumbersManager {
	
	/**
	 * Created on the first getInstance call with the application context, then shared by all
	 * callers.
	 */
	private static FamilyNumbersManager sFamilyNumMan = null;
	
	private Context mRootContext;

	/**
	 * Name of the shared preferences file that holds, per kid id, the time of the last successful
	 * network load in milliseconds.
	 */
	private final String SP_REFRESH_TIME_NAME = "refresh_time";	
	
	/**
	 * One kid's slots in server order; index 0 is always the admin slot (type 0), the others are
	 * filled (type 1) or empty (type 2).
	 */
	public class ContactInfo {
		public String mKidId = "";
		public ArrayList<FamilyNumbersItem> mDataset = new ArrayList<FamilyNumbersItem>();
	}
	
	/**
	 * Entries appear only after a successful network load or a readFromDatabase that found rows;
	 * the edit methods call doFail at once when the kid has no entry.
	 */
	private Map<String, ContactInfo> mDataMap = new HashMap<String, ContactInfo>();

	/**
	 * mRootContext is handed to every HttpResponseCallback along with the loading message, and is
	 * used to show the duplicate relationship and phone messages.
	 */
	public FamilyNumbersManager(Context rootContext) {
		
		super();
		mRootContext = rootContext; 
		
	}
	
	public static FamilyNumbersManager getInstance()
	{
		if (sFamilyNumMan == null)
		{
			sFamilyNumMan = new FamilyNumbersManager(KidsWatchApp.getInstance().getApplicationContext());
		}
		return sFamilyNumMan;
	}
	
	/**
	 * Picks network or cache. Example: last load at 100000 ms and now is 120000 ms; 120000 <
	 * 130000, so without refreshImmediately the in-memory list, or else the stored rows, are used.
	 * With no stored time the default 0 makes the window already expired, so the first call goes
	 * to the network.
	 */
	public void refreshFamilyNumberList(final String kidId, String loadingMsg, boolean refreshImmediately, final DataManagerCallback callback) {		
		boolean doNetworkQuery = false;
		
		Date currentTime = new Date();		
		SharedPreferences preferences = KidsWatchApp.getInstance().getSharedPreferences(SP_REFRESH_TIME_NAME, Context.MODE_PRIVATE);		
		long lastRefreshTime = preferences.getLong(kidId, 0);
		
		ContactInfo ci = mDataMap.get(kidId);
		
		// within 30 seconds of the last refresh, the cached or stored list is used
		if(!refreshImmediately && (currentTime.getTime() < lastRefreshTime + 30*1000)) {
			if(ci == null) {
				// readFromDatabase adds a map entry only when the table has rows for this kid, so
				// an empty table still leads to a network load.
				readFromDatabase(kidId);
				if(mDataMap.get(kidId) == null)
					doNetworkQuery = true;
			}
		}else{
			doNetworkQuery = true;
		}
		
		if(doNetworkQuery) {
			HttpClient.get().getContactList(
					kidId
					,KidsWatchApp.getInstance().getAccessToken() 
					,new HttpResponseCallback<GetContactListResponse>(mRootContext, loadingMsg){

						@Override
						public void DoAfterSuccess(GetContactListResponse response) {
							// The entry is looked up again when the response arrives and is
							// created if still absent, so a first load and a reload fill the same
							// ContactInfo.
							ContactInfo ci = FamilyNumbersManager.this.mDataMap.get(kidId);
							if(ci == null) {
								ci = new ContactInfo();
								ci.mKidId = kidId;
								FamilyNumbersManager.this.mDataMap.put(kidId, ci);							
							}
							
							// The time is taken when the response arrives, so the 30-second window
							// runs from the end of the load, not from the request.
							Date currentTime = new Date();
							KidsWatchApp.getInstance().getSharedPreferences(SP_REFRESH_TIME_NAME, Context.MODE_PRIVATE)
							.edit().putLong(kidId, currentTime.getTime()).apply();
							
							// Cleared so the list mirrors the response exactly, with no leftover
							// slots from an earlier load.
							ci.mDataset.clear();
							
							// first entry is the admin, the others are filled or empty slots
							int index = 0;
							// Example: three contacts where the second has an empty identity give
							// types 0, 2, 1. Position alone decides the admin, whatever the first
							// contact holds.
							for (GetContactListResponse.ContactListItem item : response.contacts)
							{
								FamilyNumbersItem tmpFamily = new FamilyNumbersItem(item);
								if (index == 0)
								{
									tmpFamily.setType(0);
								}
								else if (tmpFamily.getIdentity().isEmpty())
									tmpFamily.setType(2);
								else
									tmpFamily.setType(1);
								++index;
								ci.mDataset.add(tmpFamily);
							}
							// The table is rewritten before the caller is notified, so after a
							// restart a call within the window can rebuild the list from the rows.
							FamilyNumbersManager.this.updateDatabase(kidId);
							if (callback != null)
								callback.doSuccess();
						}

						@Override
						public void DoAfterFailure() {
							if (callback != null)
								callback.doFail();
						}

						@Override
						public void handleErrorResponseMessage(int code, Response response) {
							super.handleErrorResponseMessage(code, response);
							if (callback != null)
								callback.doFail();
						}
				

			});
		}else{
			// Served from cache: the callback runs at once, before this method returns.
			if(callback != null)
				callback.doSuccess();
		}
		
	}
	
	/**
	 * Only sends the add request; the local list is not changed, so the new contact appears only
	 * after the next refresh.
	 */
	public void addFamilyNumber(final String kidId, String phoneNum, String relationship, String loadingMsg, final DataManagerCallback callback ){
		AddContactRequestBody addReqBody = new AddContactRequestBody(kidId, phoneNum, relationship, KidsWatchApp.getInstance().getAccessToken(), "");

		HttpClient.get().addContact(addReqBody, new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){
			@Override
			public void DoAfterSuccess(BaseResponse response) {

				if (callback != null) {
					callback.doSuccess();
				}
			}
			
			@Override
			public void DoAfterFailure() {
				if (callback != null) {
					callback.doFail();
				}
			}

			// The base class's error handling runs first, then the caller gets doFail.
			@Override
			public void handleErrorResponseMessage(int code, Response response) {
				super.handleErrorResponseMessage(code, response);
				if (callback != null) {
					callback.doFail();
			}
		}
	});
		
	}

	/**
	 * Positions index the kid's loaded list; a null newItem, a kid with no entry or a position
	 * past the end fails without a request.
	 */
	public void setFamilyNumber(String kidId, final int position, final FamilyNumbersItem newItem, String loadingMsg, final DataManagerCallback callback)
	{
		final ContactInfo ci = mDataMap.get(kidId);
		if (ci == null || position >= ci.mDataset.size() || newItem == null)
		{
			if (callback != null)
				callback.doFail();
			return ;
		}
		
		SetContactRequestBody setContactRequestBody =  new SetContactRequestBody( 
				kidId
				,newItem.getNumber()
				,newItem.getStringIdentity()
				,KidsWatchApp.getInstance().getAccessToken()
				,newItem.getProfile());
		
		HttpClient.get().setContacts(setContactRequestBody, 
				new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){
		
					@Override
					public void DoAfterSuccess(BaseResponse response) {
						// ci and position were captured when the request was sent; on success the
						// fields of newItem are copied into the existing object at that position
						// rather than replacing it.
						FamilyNumbersItem item = ci.mDataset.get(position);
						if (item != null)
						{
							item.setIdentityId(newItem.getIdentityId());
							item.setType(newItem.getType());
							item.setUserId(newItem.getUserId());
							item.setName(newItem.getName());
							item.setNumber(newItem.getNumber());
							item.setProfile(newItem.getProfile());
							item.setProfileUrl(newItem.getProfileUrl());
						}
						if (callback != null)
							callback.doSuccess();
					}
		
					@Override
					public void DoAfterFailure() {
						if (callback != null)
							callback.doFail();
					}
					
					@Override
					public void handleErrorResponseMessage(int code, Response response) {
						// Error code 7 names the field that already exists. For relationship or
						// phone a specific message is shown instead of the base handling; any
						// other error goes to the base class. Either way the caller gets doFail.
						if(code == 7 && mBaseResponse.getErrorField().equals("relationship"))
							CommonUtil.showMessage(FamilyNumbersManager.this.mRootContext, FamilyNumbersManager.this.mRootContext.getString(R.string.relationship_exist));
						else if(code == 7 && mBaseResponse.getErrorField().equals("phone"))
							CommonUtil.showMessage(FamilyNumbersManager.this.mRootContext, FamilyNumbersManager.this.mRootContext.getString(R.string.phone_number_already_exist));
						else
							super.handleErrorResponseMessage(code, response);
						if (callback != null)
							callback.doFail();
					}
			
			});
	}
	
	/**
	 * Only a filled slot (type 1) can become admin; for an admin or empty slot no request is sent.
	 */
	public void transferAdmin(String kidId, final int position, String loadingMsg, final DataManagerCallback callback)
	{
		final ContactInfo ci = mDataMap.get(kidId);
		if (ci == null || position >= ci.mDataset.size() )
		{
			if (callback != null)
				callback.doFail();
			return ;
		}
		
		final FamilyNumbersItem selectedItem = ci.mDataset.get(position);
		if (selectedItem.getType() != 1)
			return ;
		
		TransferAdminRequestBody requestBody = new TransferAdminRequestBody(kidId, selectedItem.getUserId(), KidsWatchApp.getInstance().getAccessToken());
		HttpClient.get().transferAdmin(requestBody, new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){

			@Override
			public void DoAfterSuccess(BaseResponse response) {
				
				// The old admin is read from index 0 before the swap. Example: position 3
				// succeeds, so item 3 becomes type 0 and item 0 becomes type 1. The swap then puts
				// the new admin at index 0, with the old admin at 3.
				selectedItem.setType(0);
				FamilyNumbersItem adminItem = ci.mDataset.get(0);
				adminItem.setType(1);
				Collections.swap(ci.mDataset, 0, position);
				
				if (callback != null) {
					callback.doSuccess();
				}
			}

			@Override
			public void DoAfterFailure() {
				if (callback != null) {
					callback.doFail();
				}
			}
			
			@Override
			public void handleErrorResponseMessage(int code, Response response) {
				super.handleErrorResponseMessage(code, response);
				
				if (callback != null) {
					callback.doFail();
				}
			}
			
		});
	}
	
	public void moveFamilyNumber(String kidId, final int from, final int dest, String loadingMsg, final DataManagerCallback callback)
	{
		
		final ContactInfo ci = mDataMap.get(kidId);
		if (ci == null || from >= ci.mDataset.size() || dest >= ci.mDataset.size())
		{
			if (callback != null)
				callback.doFail();
			return ;
		}

		// The whole list is sent in its new order: the entry at from moves to dest, as the rows were
		// dragged. The local list is moved only after the server accepts, so a failure keeps the old
		// order.
		ArrayList<GetContactListResponse.ContactListItem> contactList = new ArrayList<GetContactListResponse.ContactListItem>();
		// Each local slot is rebuilt as a ContactListItem with user id, name, number, relationship
		// text and profile.
		for (FamilyNumbersItem fn : ci.mDataset)
		{
			GetContactListResponse.ContactListItem newCli = new GetContactListResponse.ContactListItem();
			newCli.user_id = fn.getUserId();
			newCli.username = fn.getName();
			newCli.phone = fn.getNumber();
			newCli.relationship = fn.getStringIdentity();
			newCli.profile = fn.getProfile();
			contactList.add(newCli);
		}
		
		
		// The removal happens first, so dest indexes the shortened list. Example: [A,B,C,D] with
		// from 1 and dest 3 removes B to give [A,C,D], then inserts at 3 to give [A,C,D,B].
		contactList.add(dest, contactList.remove(from));
		
		UpdateContactsRequestBody urb = new UpdateContactsRequestBody(
				kidId
				,contactList
				,KidsWatchApp.getInstance().getAccessToken());
		
		 HttpClient.get().updateContacts(urb, new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){

			@Override
			public void DoAfterSuccess(BaseResponse response) {
				
				
				// The same removal and insertion is done on the local list, so it matches the
				// order the server accepted.
				ci.mDataset.add(dest, ci.mDataset.remove(from));
				if (callback != null)
					callback.doSuccess();
				return ;
			}
			
			@Override
			public void DoAfterFailure(){
				if (callback != null)
					callback.doFail();
				return ;
			}
			
			@Override
			public void handleErrorResponseMessage(int code, Response response) {
				super.handleErrorResponseMessage(code, response);
				if (callback != null)
					callback.doFail();
			}
			

	 });
		return ;
	}
	
	/**
	 * Deleting keeps the number of slots. The server receives the full list with that slot
	 * blanked, so the positions of the other slots do not shift.
	 */
	public void deleteFamilyNumberItem(final String kidId, final int position, String loadingMsg, final DataManagerCallback callback ) {

		final ContactInfo ci = mDataMap.get(kidId);
		if (ci == null || position >= ci.mDataset.size() )
		{
			if (callback != null)
				callback.doFail();
			return ;
		}
		

		// the deleted slot is sent as an empty contact
		ArrayList<GetContactListResponse.ContactListItem> contactList = new ArrayList<GetContactListResponse.ContactListItem>();
		int index = 0;
		for (FamilyNumbersItem fn : ci.mDataset)
		{
			if (index != position)
			{
				GetContactListResponse.ContactListItem newCli = new GetContactListResponse.ContactListItem();
				newCli.user_id = fn.getUserId();
				newCli.username = fn.getName();
				newCli.phone = fn.getNumber();
				newCli.relationship = fn.getStringIdentity();
				newCli.profile = fn.getProfile();
				contactList.add(newCli);
			}
			else 
			{
				GetContactListResponse.ContactListItem newCli = new GetContactListResponse.ContactListItem();
				newCli.user_id = "";
				newCli.username = "";
				newCli.phone = "";
				newCli.relationship = "";
				newCli.profile = "";
				contactList.add(newCli);
			}
			++index;
		}
		
		UpdateContactsRequestBody urb = new UpdateContactsRequestBody(kidId, contactList, KidsWatchApp.getInstance().getAccessToken());
		HttpClient.get().updateContacts(urb, new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){
			@Override
			public void DoAfterSuccess(BaseResponse response) {
				
				
				// The local item at position is emptied in place on success, matching the blank
				// contact that was sent.
				FamilyNumbersItem item = ci.mDataset.get(position);
				item.emtpyItem();
				if (callback != null)
					callback.doSuccess();
				return ;
			}

			@Override
			public void handleErrorResponseMessage(int code, Response response) {
				super.handleErrorResponseMessage(code, response);
				if (callback != null)
					callback.doFail();
				return ;
			}
			
			@Override
			public void DoAfterFailure() {
				if (callback != null)
					callback.doFail();
				return ;
			}
			
		});
		
		return ;
	}
	
	
	/**
	 * Sends the whole list with the entry at position replaced by newItem's fields; the other
	 * slots are sent as they are stored locally.
	 */
	public void updateFamilyNumbers(String kidId, final int position,final FamilyNumbersItem newItem, String loadingMsg, final DataManagerCallback callback){
		
		final ContactInfo ci = mDataMap.get(kidId);
		if (ci == null || position >= ci.mDataset.size() )
		{
			if (callback != null)
				callback.doFail();
			return ;
		}
		
		ArrayList<GetContactListResponse.ContactListItem> contactList = new ArrayList<GetContactListResponse.ContactListItem>();
		int index = 0;
		for (FamilyNumbersItem fn : ci.mDataset)
		{
			if (index != position)
			{
				GetContactListResponse.ContactListItem newCli = new GetContactListResponse.ContactListItem();
				newCli.user_id = fn.getUserId();
				newCli.username = fn.getName();
				newCli.phone = fn.getNumber();
				newCli.relationship = fn.getStringIdentity();
				newCli.profile = fn.getProfile();
				contactList.add(newCli);
			}
			else
			{
				GetContactListResponse.ContactListItem newCli = new GetContactListResponse.ContactListItem();
				newCli.user_id = newItem.getUserId();
				newCli.username = newItem.getName();
				newCli.phone = newItem.getNumber();
				newCli.relationship = newItem.getStringIdentity();
				newCli.profile = newItem.getProfile();
				contactList.add(newCli);
				
			}
			++index;
		}
		
		UpdateContactsRequestBody urb = new UpdateContactsRequestBody(kidId, contactList, KidsWatchApp.getInstance().getAccessToken());
		HttpClient.get().updateContacts(urb, new HttpResponseCallback<BaseResponse>(mRootContext, loadingMsg){
			@Override
			public void DoAfterSuccess(BaseResponse response) {
				
				// An empty slot becomes filled on success, while the admin keeps type 0. Locally
				// only the identity, number, profile and profile URL are copied; the name and user
				// id that were sent are not.
				FamilyNumbersItem item = ci.mDataset.get(position);
				if (item.getType() == 2)
				{
					item.setType(1);
				}
				item.setIdentityId(newItem.getStringIdentity());;
				item.setNumber(newItem.getNumber());
				item.setProfile(newItem.getProfile());
				item.setProfileUrl(newItem.getProfileUrl());
				if (callback != null)
					callback.doSuccess();
				return ;
			}

			@Override
			public void handleErrorResponseMessage(int code, Response response) {
				// Same handling as in setFamilyNumber: error code 7 on relationship or phone shows
				// its own message, anything else uses the base handling, and the caller always
				// gets doFail.
				if(code == 7 && mBaseResponse.getErrorField().equals("relationship"))
					CommonUtil.showMessage(FamilyNumbersManager.this.mRootContext, FamilyNumbersManager.this.mRootContext.getString(R.string.relationship_already_exist));	
				else if(code == 7 && mBaseResponse.getErrorField().equals("phone"))
					CommonUtil.showMessage(FamilyNumbersManager.this.mRootContext, FamilyNumbersManager.this.mRootContext.getString(R.string.phone_number_already_exist));
				else
					super.handleErrorResponseMessage(code, response);
				if (callback != null)
					callback.doFail();

				return ;
			}
			
			@Override
			public void DoAfterFailure() {
				if (callback != null)
					callback.doFail();

				return ;
			}
			
		});
		
		return ;
	}
	
	
	/**
	 * A kid whose list is not loaded counts as 0 slots.
	 */
	public int getFamilyNumberCount(String kidId) {
		ContactInfo ci = mDataMap.get(kidId);

		if (ci != null)
			return ci.mDataset.size();
		else
			return 0;
		}
	
	/**
	 * Returns null when the kid's list is not loaded or position is past the end.
	 */
	public FamilyNumbersItem getFamilyNumberItem(String kidId, int position) {
		ContactInfo ci = mDataMap.get(kidId);
		if (ci != null && position < ci.mDataset.size())
			return ci.mDataset.get(position);
		else
			return null;

	}
	
	/**
	 * Returns the identity of the first slot whose user id matches. The result is "" for a null or
	 * empty id, a kid not loaded, or a user not in the list.
	 */
	public String getIdentity(String kidId, String userId) {
		
		

		if (userId == null || userId.isEmpty() || kidId == null || kidId.isEmpty())
			return "";
		
		ContactInfo ci = mDataMap.get(kidId);
		
		if (ci != null)
		for (FamilyNumbersItem tmpEntity : ci.mDataset)
		{
			if (userId.equals(tmpEntity.getUserId()))
				return tmpEntity.getIdentity();
		}
		return "";
	}

	/**
	 * Replaces all of a kid's rows by deleting them and inserting one row per slot in list order;
	 * readFromDatabase reads them back sorted by _id ascending and treats the first row as admin.
	 * An empty list skips the rewrite, so older rows stay. The profile fields are not stored.
	 */
	private void updateDatabase(String kidId) {
		ContactInfo ci = mDataMap.get(kidId);
		if(ci == null || ci.mDataset.size() == 0)
			return;
		
		String mKidId = kidId;
		ContentResolver resolver = KidsWatchApp.getInstance().getContentResolver();
		Uri uri = KidWatchDataContract.ContactEntry.CONTENT_URI;
		resolver.delete(uri
				, "kid_id=?"
				, new String[]{mKidId});
		for (FamilyNumbersItem tmpEntity : ci.mDataset) {
			ContentValues cv = new ContentValues();
			cv.put("kid_id", mKidId);
			cv.put("phone", tmpEntity.getNumber());
			cv.put("relationship", tmpEntity.getStringIdentity());
			cv.put("user_id", tmpEntity.getUserId());
			cv.put("username", tmpEntity.getName());
			resolver.insert(uri, cv);
		}
	}

	/**
	 * Queries the contact URI with the kid id appended. It returns false only when no cursor comes
	 * back; with zero rows it returns true and leaves the map untouched. Any rows replace the
	 * in-memory list, and types are assigned by the same position and identity rule as a network
	 * load.
	 */
	private boolean readFromDatabase(String kidId) {
		
		Uri uri = KidWatchDataContract.ContactEntry.CONTENT_URI;
		String	mKidId = kidId ;
		Cursor c = KidsWatchApp.getInstance().getContentResolver().query(
				Uri.withAppendedPath(uri, mKidId)
				, null
				, null
				, null
				, "_id asc");
		
		if(c == null)
			return false;
		
		if(c.getCount() > 0) {
			ContactInfo ci = mDataMap.get(mKidId);
			if(ci == null) {
				ci = new ContactInfo();
				ci.mKidId = mKidId;
				mDataMap.put(mKidId, ci);
			} else if(ci.mDataset.size() > 0){
				ci.mDataset.clear();
			}
			c.moveToFirst();
			
			int index = 0;
			do {
				FamilyNumbersItem item = new FamilyNumbersItem();
				item.setUserId(c.getString(c.getColumnIndexOrThrow("user_id")));
				item.setName(c.getString(c.getColumnIndexOrThrow("username")));
				item.setNumber(c.getString(c.getColumnIndexOrThrow("phone")));
				item.setIdentityId(c.getString(c.getColumnIndexOrThrow("relationship")));
				
				if (index == 0)
				{
					item.setType(0);
				}
				else
				{ 
					if (item.getStringIdentity().isEmpty())
					{
						item.setType(2);				
						
					}
					else 
						item.setType(1);
				}				
				ci.mDataset.add(item);
				
				
				index++;
			}while(c.moveToNext());
		}
		// Closed on both the empty and the filled path.
		c.close();
		return true;
	}



}
