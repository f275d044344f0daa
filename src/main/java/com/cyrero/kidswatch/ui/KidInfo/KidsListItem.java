/*
 * Holds one row of the kids list: the name, address, portrait source and kid id, plus a delete
 * mark and an update status. Name, address and image start as empty strings, while kid_id and
 * updateStatus start null. The adapter reads the package-private fields directly and treats
 * imageUrl as a URL or a file path, depending on its data type flag.
 */
package com.cyrero.kidswatch.ui.KidInfo;

public class KidsListItem {
    String kidName = "";
    String currentAddress = "";
    String imageUrl = "";
    String kid_id;
    /**
     * Set by the adapter's long press and reset when delete mode ends; it decides whether the
     * row's delete strip is visible.
     */
    boolean mMarkDelete = false;
    String updateStatus;

    public KidsListItem(){
    }

    public KidsListItem(String name, String address, String imageUrl, String kidId) {
        this.kidName = name;
        this.currentAddress = address;
        this.imageUrl = imageUrl;
        this.kid_id = kidId;
    }

    public void setMarkDelete(boolean markDelete) {
        mMarkDelete = markDelete;
    }

    public boolean isMarkDelete() {
        return mMarkDelete;
    }

    public String getKidId() {
        return kid_id;
    }

    public String getKidName() {
        return kidName;
    }

    public void setKidName(String kidName) {
        this.kidName = kidName;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }
}
