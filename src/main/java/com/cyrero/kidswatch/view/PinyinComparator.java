package com.cyrero.kidswatch.view;

import java.util.Comparator;

/**
 * Orders rows by sort letter first, so that rows with the same letter stay together and the
 * first row of a letter can be found for the side bar; "#" goes last. Rows with the same letter
 * are ordered by name.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        int result = compareLetters(o1.getSortLetters(), o2.getSortLetters());
        if (result != 0) {
            return result;
        }
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * The letter order of both the list and the side bar: "#" after every other letter.
     */
    static int compareLetters(String l1, String l2) {
        if (l1.equals(l2)) {
            return 0;
        }
        if (l1.equals("#")) {
            return 1;
        }
        if (l2.equals("#")) {
            return -1;
        }
        return l1.compareTo(l2);
    }
}
