/*
 * Shows a searchable list of emergency phone numbers and a second list of the numbers for the
 * device locale's country. The data comes from a resource table plus four Brazil city strings.
 * init builds SourceList from the resources, sorts it with PinyinComparator, gives the sidebar its
 * letters and wires every listener. filterData then narrows the main list as the search text
 * changes. SourceList2 always points at the list last handed to the adapter, so a tapped position
 * maps to the right number. Tapping a row opens a confirmation dialog that places the call only
 * when CALL_PHONE is granted.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.view.PinyinComparator;
import com.cyrero.kidswatch.view.SideBar;
import com.cyrero.kidswatch.view.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activity about all emergency numbers of each country
 */
public class OfficialNumberActivity extends BaseActivity implements View.OnClickListener {

    private ListView mCurrentNumberLV;
    private ListView mEmergencyNumberLV;
    private ImageView backButton;
    private EditText mNumberSearchBar;
    private  Toolbar Toolbar;
    private RelativeLayout mCurrentNumberRL;
    /**
     * Every number row, one per phone of each table entry; filterData reads it without changing
     * its members, though an empty filter sorts it in place.
     */
    private List<SortModel> SourceList;
    /**
     * Alias of the list last given to officialNumberAdapter; the main list's click handler uses it
     * to turn a position into a phone number.
     */
    private List<SortModel> SourceList2;
    /**
     * Rows whose name matches the locale's country, or, when the country code is BR, any of the
     * four city strings.
     */
    private List<SortModel> currentNumberList;
    private OfficialNumberAdapter officialNumberAdapter;
    private CurrentNumberAdapter currentAdapter;
    private PinyinComparator pinyinComparator;

    //sidebar
    private SideBar sideBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_number);

        Toolbar = (Toolbar) findViewById(R.id.emergency_number_toolbar);

        backButton = (ImageView)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        mNumberSearchBar = (EditText) findViewById(R.id.search_area);

        mEmergencyNumberLV = (ListView) findViewById(R.id.emergency_number_list);
        mCurrentNumberLV = (ListView) findViewById(R.id.current_number_list);
        sideBar = (SideBar) findViewById(R.id.sidrbar_emergency_number);

        mCurrentNumberRL = (RelativeLayout) findViewById(R.id.current_number_container);

        mCurrentNumberRL.setOnClickListener(this);

        Toolbar.hideOverflowMenu();
        setSupportActionBar(Toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            // Disable the default tile
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The lists exist before init runs so its clear calls have something to empty; init then
        // replaces SourceList and SourceList2 with new lists.
        SourceList = new ArrayList<SortModel>();
        SourceList2 = new ArrayList<SortModel>();
        currentNumberList = new ArrayList<SortModel>();

        init();
    }

    /**
     * Asks the user to confirm a call to phone, reusing the delete_query_dialog layout with its
     * texts replaced; Cancel only closes it, OK closes it and then tries to call.
     */
    private void IsCallDialog(final String phone){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // The dialog is shown before its window gets the custom layout, because AlertDialog
        // installs its own content when first shown and would otherwise replace this one.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.delete_query_dialog);

        TextView title = (TextView) window.findViewById(R.id.delete_dialog_view_title);
        title.setText(getString(R.string.about_official_phone_call));

        TextView Desc = (TextView) window.findViewById(R.id.delete_dlg_description_tv);
        // phone_call_desc is a format string, and the number fills its placeholder.
        Desc.setText(String.format(getString(R.string.phone_call_desc), phone));

        Button Cancel = (Button) window.findViewById(R.id.delete_dlg_cancel_btn);
        Cancel.setText(getString(R.string.cancel));
        Button Call = (Button) window.findViewById(R.id.delete_dlg_ok_btn);
        Call.setText(getString(R.string.ok));

        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        Call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();

                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + phone);
                intent.setData(data);

                // ACTION_CALL needs CALL_PHONE at run time; when it is missing the user sees a
                // message, and no call and no permission request is made.
                if (ActivityCompat.checkSelfPermission(OfficialNumberActivity.this,
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // permission hasn't been granted
                    CommonUtil.showLongMessage(OfficialNumberActivity.this,
                            OfficialNumberActivity.this.getString(R.string.permission_phone_call));
                    return;
                }
                startActivity(intent);

            }
        });
    }

    /**
     * Rebuilds every list from resources and registers the listeners; it runs from onCreate and
     * again from onResume, so each pass starts by emptying what the previous pass left.
     */
    private void init(){
        if(SourceList != null) {
            SourceList.clear();
        }
        if(SourceList2 != null) {
            SourceList2.clear();
        }
        if(currentNumberList != null) {
            currentNumberList.clear();
        }

        List<String> PhoneList = new ArrayList<String>();
        // Each entry is comma-separated: the first field is looked up as a locale country code and
        // the rest are numbers. The four city strings are appended so they go through the same
        // split.
        String[] PhoneArray = getResources().getStringArray(R.array.country_hotline_table);
        for(String p : PhoneArray) {
            PhoneList.add(p);
        }
        PhoneList.add(getString(R.string.belohorizonte));
        PhoneList.add(getString(R.string.riodejaneiro));
        PhoneList.add(getString(R.string.salvodorbahia));
        PhoneList.add(getString(R.string.saopaulo));

        String[] arry = PhoneList.toArray(new String[0]);
        // fillCountryName turns each number into its own row, so a place with three numbers yields
        // three rows.
        SourceList = fillCountryName(arry);
        List<String> Letters = new ArrayList<String>();
        for (SortModel item : SourceList) {
            Letters.add(item.getSortLetters());
        }

        // Removes repeated letters and keeps first occurrences in table order. For each i, j walks
        // down from the end, so removing index j never shifts an index still to be checked. For A,
        // B, A, C the second A is dropped, giving A, B, C.
        for(int i = 0; i < Letters.size(); i++){
            for(int j = Letters.size() -1; j > i; j--){
                if(Letters.get(i) == Letters.get(j)
                        ||Letters.get(i).equals(Letters.get(j))
                        || Letters.get(i).equals(Letters.get(j))){
                    Letters.remove(j);
                }
            }
        }
        // The sidebar gets letters in the order they first occur, because they are gathered before
        // the sort below.
        sideBar.setLetters(Letters);

        pinyinComparator = new PinyinComparator();
        Collections.sort(SourceList, pinyinComparator);

        officialNumberAdapter = new OfficialNumberAdapter(this, SourceList);
        mEmergencyNumberLV.setAdapter(officialNumberAdapter);
        // Until a filter runs, the click handler indexes the full sorted list.
        SourceList2 = SourceList;

        if(currentNumberList == null) {
            currentNumberList = new ArrayList<SortModel>();
        }

        // The region code, such as BR, becomes the same display name fillCountryName gave the
        // rows, so equal strings mean the same country. When no locale has that region the name is
        // null and the equality test below matches nothing.
        String country = getCurrentCountry();
        String countryname = getCountryNameByShortName(country);

        for(SortModel item : SourceList) {
            // The name without the number fillCountryName appends to a place's later phones.
            String name = item.getName().replaceAll("\\d+$", "");
            // For BR, a row counts when its stripped name occurs in any city string, so a row
            // named X2 is tested as X. Rows that fail fall through to the display-name check,
            // which for BR still picks up the country's own rows.
            if(country.equals("BR")
                    && (getString(R.string.belohorizonte).contains(name)
                    || getString(R.string.riodejaneiro).contains(name)
                    || getString(R.string.salvodorbahia).contains(name)
                        || getString(R.string.saopaulo).contains(name))){
                currentNumberList.add(item);
            }
            else if (name.equals(countryname)) {
                currentNumberList.add(item);
            }
        }

        currentAdapter = new CurrentNumberAdapter(this, currentNumberList);
        mCurrentNumberLV.setAdapter(currentAdapter);
        // The current-country list starts visible. Typing, scrolling, a sidebar jump or a tap on
        // its container hides it.
        mCurrentNumberLV.setVisibility(View.VISIBLE);

        mCurrentNumberLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes currentNumberList, which filtering never changes.
                IsCallDialog(currentNumberList.get(position).getPhone());
            }
        });

        mNumberSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing hides the current-country list so the filtered main list is in view.
                if(mCurrentNumberLV.getVisibility() != View.GONE){
                    mCurrentNumberLV.setVisibility(View.GONE);
                }
                filterData(s.toString());
            }
        });
        mNumberSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mCurrentNumberLV.getVisibility() != View.GONE){
                    mCurrentNumberLV.setVisibility(View.GONE);
                }
                filterData(s.toString());
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = officialNumberAdapter.getPositionForSection(s.charAt(0));
                // -1 is treated as no row for that letter, so the list stays where it is.
                if(position != -1){
                    mEmergencyNumberLV.setSelection(position);
                    if(mCurrentNumberLV.getVisibility() != View.GONE){
                        mCurrentNumberLV.setVisibility(View.GONE);
                    }
                }
            }
        });

        mEmergencyNumberLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses SourceList2 rather than SourceList because after filtering the positions
                // refer to the filtered list.
                IsCallDialog(SourceList2.get(position).getPhone());
            }
        });
        mEmergencyNumberLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a drag, hides the
                // current-country list.
                if(mCurrentNumberLV.getVisibility() != View.GONE){
                    mCurrentNumberLV.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mNumberSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key or a hardware Enter only closes the soft keyboard, since
                // filtering already happened as the text changed; returning true consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) OfficialNumberActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
        // The search text stays, so the list shows its matches again.
        filterData(mNumberSearchBar.getText().toString());

        // Both adapters redraw after the rebuild and the refilter.
        officialNumberAdapter.notifyDataSetChanged();
        currentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_button:
                onBackPressed();
            break;

            // Tapping the container toggles the current-country list between shown and gone.
            case R.id.current_number_container:
                if (mCurrentNumberLV.getVisibility() != View.GONE) {
                    mCurrentNumberLV.setVisibility(View.GONE);

                } else {
                    mCurrentNumberLV.setVisibility(View.VISIBLE);
                }
            break;
        }
    }

    /**
     * Builds one row per name,phone entry from its first two fields. The sort letter is the
     * entry's first character when it is A to Z after upper-casing, otherwise #. For example
     * "police,110" gives name police, phone 110 and letter P. An entry with no comma makes np[1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private List<SortModel> filledData(String[] tel){

        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < tel.length; i++) {
            SortModel sortModel = new SortModel();
            String[] np  = tel[i].split(",");
            sortModel.setName(np[0]);
            sortModel.setPhone(np[1]);

            String pinyin = tel[i].substring(0, 1);
            String sortString = pinyin.toUpperCase();
            //正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }



        return mSortList;
    }

    /**
     * Keeps rows whose name contains the text ignoring case, or whose phone contains it, then
     * sorts them and makes that list both SourceList2 and the adapter's data. Empty text selects
     * SourceList itself, which is then sorted in place. For example "11" keeps a row with phone
     * 112 and drops one with 190.
     */
    private void filterData(String filterStr){
        List<SortModel> filterDateList = new ArrayList<SortModel>();

        if(TextUtils.isEmpty(filterStr)){
            filterDateList = SourceList;
        }else{
            filterDateList.clear();
            for(SortModel sortModel : SourceList){
                String name = sortModel.getName();
                String number = sortModel.getPhone();
                // The filter is lowercased for the phone test too, which only matters for
                // characters that are not digits.
                if(name.toLowerCase().indexOf(filterStr.toString().toLowerCase()) != -1 ||
                        number.indexOf(filterStr.toString().toLowerCase())!= -1){
                    filterDateList.add(sortModel);
                }
            }
        }

        Collections.sort(filterDateList, pinyinComparator);
        SourceList2 = filterDateList;
        officialNumberAdapter.updateListView(filterDateList);
    }
    /**
     * Region part of the default locale, empty when the locale has no region.
     */
    private String getCurrentCountry(){
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }
    private Locale[]  getAvailableCountry(){
        Locale[]  mxAvailableLocales = Locale.getAvailableLocales();
        return  mxAvailableLocales;
    }
    /**
     * Returns the display name, in the default locale's language, of the first available locale
     * whose region equals countryshort, or null when none does.
     */
    private String getCountryNameByShortName(String countryshort){
        String countryname = null;
        Locale[]  mxAvailableLocales = getAvailableCountry();
        for (Locale locale : mxAvailableLocales) {
            if(locale.getCountry().equals(countryshort)){
                countryname = locale.getDisplayCountry();
                break;
            }
        }
        return  countryname;
    }
    /**
     * Splits each entry on commas and names the place by its first field: the display name when it
     * is a locale region, otherwise the field itself. It emits one row per later field. The first
     * number keeps the bare name and later ones get 1, 2 and so on appended. With an English
     * default locale, "FR,112,17" gives France with 112 and France1 with 17. An entry with no
     * number yields no row.
     */
    private List<SortModel> fillCountryName(String[] tel){

        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < tel.length; i++) {
            String[] np  = tel[i].split(",");
            String countryname = getCountryNameByShortName(np[0]);
            if(countryname == null){
                countryname = np[0];
            }

            for(int j = 1; j < np.length; j++) {
                SortModel sm = new SortModel();
                if (j == 1)
                   sm.setName(countryname);
                else
                   sm.setName(countryname + (j-1));
                sm.setPhone(np[j]);
                // The sort letter is the upper-cased first character of the name, with no A to Z
                // check, so a name starting with a non-letter gets that character as its letter.
                String pinyin = (countryname+np[j]).substring(0, 1);
                String sortString = pinyin.toUpperCase();
                sm.setSortLetters(sortString.toUpperCase());
                mSortList.add(sm);
            }
        }

        return mSortList;
    }
}
