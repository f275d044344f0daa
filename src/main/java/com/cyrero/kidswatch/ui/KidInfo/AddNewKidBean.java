/*
 * Keeps one static, class-wide list of contact strings.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import java.util.ArrayList;

public class AddNewKidBean {
    public static ArrayList<String> contacts;
}
