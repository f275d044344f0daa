package com.cyrero.kidswatch.view;

/**
 * One row of the emergency number list: a display name, its phone number and the sort letter
 * that groups the row under the side bar index.
 */
public class SortModel {

    private String name;
    private String phone;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
