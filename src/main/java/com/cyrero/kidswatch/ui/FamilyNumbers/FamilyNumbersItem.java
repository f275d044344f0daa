/*
 * Holds one family-number slot for a kid: a member's name, phone, user id, profile fields, a
 * relationship index and a slot type of admin, member or empty. A slot can be created empty,
 * copied, or filled from a contact-list response from the server. The relationship arrives as a
 * one-based string and is stored as a zero-based index whose label comes from
 * CommonUtil.getIdentity. getStringIdentity turns the index back into the one-based string, and
 * emtpyItem resets a slot to empty.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetContactListResponse;

public class FamilyNumbersItem {
    public static final int TYPE_ADMIN = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_EMPTY = 2;
    private String mStrIdentity = "";
    private String mStrName = "";
    private String mStrNumber = "";
    private String mUserId = "";

    private String mProfile = "";
    private String mProfileUrl = "";

    /**
     * A new item is an empty slot with no relationship.
     */
    private int mType = TYPE_EMPTY;
    private int mIdentityId = -1;
    /**
     * Only copied and returned here; nothing in this class sets it except setLocalId.
     */
    private int mLocalId = 0;

    public FamilyNumbersItem() {
    }

    /**
     * A copy, for an editor whose changes reach the listed item only once the server saved them.
     */
    public FamilyNumbersItem(FamilyNumbersItem item) {
        mStrIdentity = item.mStrIdentity;
        mStrName = item.mStrName;
        mStrNumber = item.mStrNumber;
        mUserId = item.mUserId;
        mProfile = item.mProfile;
        mProfileUrl = item.mProfileUrl;
        mType = item.mType;
        mIdentityId = item.mIdentityId;
        mLocalId = item.mLocalId;
    }

    public FamilyNumbersItem(GetContactListResponse.ContactListItem item) {
        mStrName = item.username;
        mUserId = item.user_id;
        mStrNumber = item.phone;
        mProfile = item.profile;
        mProfileUrl = item.profile_url;

        // A missing or empty relationship leaves no identity; otherwise e.g. "3" becomes index 2
        // with that index's label.
        if (item.relationship != null && !item.relationship.isEmpty()) {
            convertIdentityId(item.relationship);
            mStrIdentity = CommonUtil.getIdentity(mIdentityId);
        } else {
            mIdentityId = -1;
            mStrIdentity = "";
        }
    }

    public void setType(int type) {
        mType = type;
    }

    public void setIdentityId(String identity) {
        // Same conversion as the response constructor, so a string from the server or from an
        // editor gives the same index.
        if (identity != null && !identity.isEmpty()) {
            convertIdentityId(identity);

            mStrIdentity = CommonUtil.getIdentity(mIdentityId);
        } else {
            mIdentityId = -1;
            mStrIdentity = "";
        }
    }

    public void setIdentityId(int identityId) {
        mIdentityId = identityId;
        // An index outside the identity list, e.g. negative or equal to its size, clears the
        // identity to -1 and empty text.
        if (mIdentityId >= 0 && mIdentityId < CommonUtil.getIdentityList().size()) {
            mStrIdentity = CommonUtil.getIdentity(mIdentityId);
        } else {
            mIdentityId = -1;
            mStrIdentity = "";
        }
    }

    public void setName(String name) {
        mStrName = name;
    }

    public void setNumber(String number) {
        mStrNumber = number;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public int getType() {
        return mType;
    }

    public String getIdentity() {
        return mStrIdentity;
    }

    public int getIdentityId() {
        return mIdentityId;
    }

    public String getName() {
        return mStrName;
    }

    public String getNumber() {
        return mStrNumber;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getLocalId() {
        return mLocalId;
    }

    public void setLocalId(int localId) {
        mLocalId = localId;
    }

    public String getStringIdentity() {
        // Reverses the conversion: index 2 gives "3", and -1 gives an empty string.
        if (mIdentityId == -1)
            return "";
        return String.valueOf(mIdentityId + 1);
    }

    /**
     * Clears the member and relationship, but the profile fields and mLocalId keep their values.
     */
    public void emtpyItem() {
        mType = TYPE_EMPTY;
        mStrIdentity = "";
        mStrNumber = "";
        mStrName = "";
        mUserId = "";
        mIdentityId = -1;
    }

    /**
     * Turns a one-based string into a zero-based index: "3" gives 2, while text that won't parse,
     * "0" or a negative number gives 0, so the result is never -1.
     */
    private void convertIdentityId(String identity) {
        try {
            mIdentityId = Integer.parseInt(identity) - 1;
        }
        catch (Exception e) {
            mIdentityId = 0;
        }

        if (mIdentityId < 0)
            mIdentityId = 0;
    }

    public String getProfile() {
        return mProfile;
    }

    public void setProfile(String profile) {
        mProfile = profile;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        mProfileUrl = profileUrl;
    }
}
