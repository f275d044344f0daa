/*
 * Holds one watch's settings in fields named like the JSON keys, while the transient fields
 * (languages, features, valid) stay out of field-based serialization. Feature checks all go
 * through hasFeature against the stored list. The sleep and mute lists are created lazily by the
 * isSleepTimeArrayNull and isMuteTimeArrayNull helpers, which both test and repair. The sleep
 * getters turn missing slots into -1, while the per-index mute accessors expect an entry that
 * already exists.
 */
package com.cyrero.kidswatch.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A watch's settings, the "config" object of /watch/get_config and /watch/set_config. Times are
 * epoch seconds; sleep_time is [start, end]; each mute_time entry is [status (1 on, 0 off),
 * start, end]. The watch's languages and features come beside the config and are not sent back.
 */
public class WatchConfig {
    /**
     * Feature names a watch may report; each turns on one customisation of the app.
     */
    public static final String FEATURE_EDIT_EMERGENCY = "edit_emergency";
    public static final String FEATURE_EMERGENCY_3_DIGITS = "emergency_3_digits";
    public static final String FEATURE_SUMMER_TIME = "summer_time";
    public static final String FEATURE_EXTENDED_TIMEZONES = "extended_timezones";
    public static final String FEATURE_EE = "ee";
    public static final String FEATURE_LATAM = "latam";
    public static final String FEATURE_ORANGE = "orange";
    public static final String FEATURE_RUSSIAN = "russian";

    int period;
    String loc_mode;
    boolean sleep;
    List<Long> sleep_time;
    boolean mute;
    List<List<Long>> mute_time;
    boolean vibrate;
    int timezone;
    boolean dst;
    String language;
    boolean hour24;
    boolean roaming;
    String ring;
    String emergency_number;
    String watch_number;

    transient ArrayList<String> languages = new ArrayList<>();
    transient ArrayList<String> features = new ArrayList<>();
    /**
     * Only set through setValid; nothing in this class computes it.
     */
    transient boolean valid;

    /**
     * Only these seven fields are set; timezone, dst, language, hour24, roaming, ring and the
     * numbers keep Java defaults (0, false, null) until set, and the lists are stored as the same
     * objects passed in.
     */
    public WatchConfig(int period, String loc_mode, boolean sleep, List<Long> sleep_time,
                       boolean mute, List<List<Long>> mute_time, boolean vibrate) {
        this.period = period;
        this.loc_mode = loc_mode;
        this.sleep = sleep;
        this.sleep_time = sleep_time;
        this.mute = mute;
        this.mute_time = mute_time;
        this.vibrate = vibrate;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public ArrayList<String> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<String> languages) {
        // A null argument becomes an empty list, so getLanguages never returns null after this
        // call.
        this.languages = languages == null ? new ArrayList<String>() : languages;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features == null ? new ArrayList<String>() : features;
    }

    public boolean haveFeatures() {
        // True once any feature is reported, even a name that matches none of the constants above.
        return features != null && !features.isEmpty();
    }

    private boolean hasFeature(String feature) {
        // Exact, case-sensitive match through List.contains.
        return features != null && features.contains(feature);
    }

    public boolean getEditEmergencyPermission() {
        return hasFeature(FEATURE_EDIT_EMERGENCY);
    }

    public boolean getEmergencyLimit3Digital() {
        return hasFeature(FEATURE_EMERGENCY_3_DIGITS);
    }

    public boolean getShowSummerTimePermission() {
        return hasFeature(FEATURE_SUMMER_TIME);
    }

    public boolean Isextz() {
        return hasFeature(FEATURE_EXTENDED_TIMEZONES);
    }

    public boolean isEECustomized() {
        return hasFeature(FEATURE_EE);
    }

    public boolean isLATAMCustomized() {
        return hasFeature(FEATURE_LATAM);
    }

    public boolean isOrangeCustomized() {
        return hasFeature(FEATURE_ORANGE);
    }

    public boolean isRussianCustomized() {
        return hasFeature(FEATURE_RUSSIAN);
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public boolean getDst() {
        return dst;
    }

    public void setDst(boolean dst) {
        this.dst = dst;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getHour24() {
        return hour24;
    }

    public void setHour24(boolean hour24) {
        this.hour24 = hour24;
    }

    public boolean getRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public String getRing() {
        return ring;
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public String getLoc_mode() {
        return loc_mode;
    }

    public void setLoc_mode(String loc_mode) {
        this.loc_mode = loc_mode;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean getSleep() {
        return sleep;
    }

    public void setSleep(boolean sleep) {
        this.sleep = sleep;
    }

    /**
     * Makes the sleep times a list; true when there was none.
     */
    public boolean isSleepTimeArrayNull() {
        // Note the side effect: a mere query also installs an empty list, sized for the two slots.
        if (sleep_time == null) {
            sleep_time = new ArrayList<>(2);
            return true;
        }
        return false;
    }

    private Long getSleepTime(int index) {
        isSleepTimeArrayNull();
        // A missing slot or a null entry gives -1; for example, sleep_time [1500] gives start 1500
        // and end -1.
        return sleep_time.size() > index && sleep_time.get(index) != null ? sleep_time.get(index) : -1L;
    }

    private void setSleepTime(int index, long time) {
        isSleepTimeArrayNull();
        // Pads to two slots with -1 so set() stays in range for index 0 or 1; setting the end on
        // an empty list yields [-1, end]. Index 2 or more would throw.
        while (sleep_time.size() < 2) {
            sleep_time.add(-1L);
        }
        sleep_time.set(index, time);
    }

    /**
     * -1 when no sleep start is set.
     */
    public Long getSleepStartTime() {
        return getSleepTime(0);
    }

    public Long getSleepEndTime() {
        return getSleepTime(1);
    }

    public void setSleepStartTime(long time) {
        setSleepTime(0, time);
    }

    public void setSleepEndTime(long time) {
        setSleepTime(1, time);
    }

    public boolean getMuteStatus() {
        return mute;
    }

    public void setMuteStatus(boolean mute) {
        this.mute = mute;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Makes the mute periods a list; true when there was none.
     */
    public boolean isMuteTimeArrayNull() {
        if (mute_time == null) {
            mute_time = new ArrayList<>();
            return true;
        }
        return false;
    }

    public int getMuteTimeArraySize() {
        // Creates the list if absent, so the answer is 0 rather than a NullPointerException.
        isMuteTimeArrayNull();
        return mute_time.size();
    }

    public long getMuteTimeStatus(int index) {
        // Precondition: index is below getMuteTimeArraySize() and the entry holds three values;
        // unlike the size getter, these accessors do not create the list.
        return mute_time.get(index).get(0);
    }

    public Long getMuteStartTime(int index) {
        return mute_time.get(index).get(1);
    }

    public Long getMuteEndTime(int index) {
        return mute_time.get(index).get(2);
    }

    public void setMuteTimeStatus(int index, Long status) {
        // Changes the existing entry in place; use setMuteTimeItem to add an entry.
        mute_time.get(index).set(0, status);
    }

    public void setMuteStartTime(int index, Long time) {
        mute_time.get(index).set(1, time);
    }

    public void setMuteEndTime(int index, Long time) {
        mute_time.get(index).set(2, time);
    }

    /**
     * Puts a mute period at index: an index past the end appends it, else it replaces that one.
     */
    public void setMuteTimeItem(int index, long status, Long start, Long end) {
        isMuteTimeArrayNull();
        List<Long> item = new ArrayList<>(3);
        item.add(status);
        item.add(start);
        item.add(end);
        // Any index at or past the size appends, so index 5 on a two-entry list lands at position
        // 2. A negative index reaches List.set and throws.
        if (index >= mute_time.size()) {
            mute_time.add(item);
        } else {
            mute_time.set(index, item);
        }
    }

    public void deleteMuteTime(int index) {
        // Out-of-range indexes, negatives included, are ignored; the size call also creates the
        // list if it is missing.
        if (index >= 0 && index < getMuteTimeArraySize()) {
            mute_time.remove(index);
        }
    }

    public String getEmergencyNumber() {
        // Unlike getWatchNumber, this may return null.
        return emergency_number;
    }

    public void setEmergencyNumber(String emergencyNumber) {
        this.emergency_number = emergencyNumber;
    }

    public String getWatchNumber() {
        // Null reads as an empty string; this class has no setter for the watch number.
        return watch_number == null ? "" : watch_number;
    }
}
