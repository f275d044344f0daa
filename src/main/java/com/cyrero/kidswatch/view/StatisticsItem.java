/*
 * Holds one record of activity figures together with a timestamp. The no-argument constructor
 * gives the current time, zero counts and TYPE_DATE, while the other takes epoch milliseconds,
 * metres, steps, calories and a type. getDate returns the item's own Date object, so changing that
 * object or calling setDate alters the item in place.
 */
package com.cyrero.kidswatch.view;

import java.util.Date;

/**
 * The model of statistics data. Include distance, steps, calorie, time.
 */
public class StatisticsItem {
    /**
     * Values meant for mType; the constructor stores whatever type it is given without checking.
     */
    public static final int TYPE_DATE = 0;
    public static final int TYPE_MONTH = 1;
    private static final String TAG = "StatisticsItem";
    private Date mDate;
    private int mMileage;
    private int mStep;
    private int mCalorie;
    private int mType;

    public StatisticsItem() {
        mDate = new Date();
        mMileage = 0;
        mStep = 0;
        mCalorie = 0;
        mType = TYPE_DATE;
    }

    public StatisticsItem(long milli, int meters, int steps, int calorie, int type) {
        mDate = new Date();
        mDate.setTime(milli);
        mMileage = meters;
        mStep = steps;
        mCalorie = calorie;
        mType = type;
    }

    public void setDate(long milli) {
        mDate.setTime(milli);
    }

    public void setMileage(int mileage) {
        mMileage = mileage;
    }

    public void setStep(int step) {
        mStep = step;
    }

    public void setmCalorie(int calorie) {
        mCalorie = calorie;
    }

    public Date getDate() {
        return mDate;
    }

    public int getMileage() {
        return mMileage;
    }

    public int getStep() {
        return mStep;
    }

    public int getCalorie() {
        return mCalorie;
    }

    public int getType() {
        return mType;
    }
}
