package com.cyrero.kidswatch.ui.CheckMessage.NotificationDB;

/**
 * One row of provider_notification_table. The fields carry the column names, so callers may read
 * and write them directly or through the accessors; isread is read from the cursor only.
 */
public class NotificationTable {
    public String inform_id;
    public String title;
    public String type;
    public String text;
    public String status;
    public String time;
    public int isread;

    public String getInform_id() {
        return inform_id;
    }

    public void setInform_id(String inform_id) {
        this.inform_id = inform_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
