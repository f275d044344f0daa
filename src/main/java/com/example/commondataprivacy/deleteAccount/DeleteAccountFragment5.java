package com.example.commondataprivacy.deleteAccount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.commondataprivacy.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeleteAccountFragment5 extends Fragment
{

    public DeleteAccountFragment5()
    {
        // Required empty public constructor
    }

    /**
     * Final page. The Done click on it sends the delete request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_delete_account_fragment5, container, false);
        return view;
    }

}
