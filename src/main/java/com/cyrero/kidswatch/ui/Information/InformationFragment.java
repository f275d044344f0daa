/*
 * Shows the title, time and message of one information item. The activity sets the item and its
 * list position before the fragment's view is built. onCreateView copies them into the text views
 * once, so setting a new item after the view exists does not change what is shown until the view
 * is created again.
 */
package com.cyrero.kidswatch.ui.Information;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class InformationFragment extends Fragment {

    private InformationItem mItem;
    private TextView        mTitle;
    private TextView        mTime;
    private TextView        mMessage;
    private int             mPosition;

    public void setInformationItem(InformationItem item, int position) {
        mItem = item;
        mPosition = position;
    }

    /**
     * Position in the adapter's list, used by the activity to delete the shown message.
     */
    public int getInformationPosition() {
        return mPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        mTitle = (TextView)view.findViewById(R.id.fragment_information_title);
        mTime  = (TextView)view.findViewById(R.id.fragment_information_time);
        mMessage = (TextView)view.findViewById(R.id.fragment_information_message);

        if ( mItem != null ) {
            mTitle.setText(mItem.getTitle());
            if ( mItem.getTime() != null )
                mTime.setText(mItem.getTime());

            mMessage.setText(mItem.getMessage());
        }

        return view;
    }
}
