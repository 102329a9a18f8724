/*
 * Shows one intro page as an image whose drawable resource id is passed to newInstance. A value of
 * -1 means no image is set.
 */
package com.syrilin.mxl.leadpod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class IntroFragment extends Fragment {

    private int res_id = -1;

    private ImageView ivDisplay;

    public static IntroFragment newInstance(int res_id) {
        IntroFragment fragment = new IntroFragment();
        // The id is kept in the arguments too, which a recreated fragment gets back.
        fragment.res_id = res_id;
        Bundle args = new Bundle();
        args.putInt("res_id", res_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intro_frag, container, false);
        ivDisplay = (ImageView) root.findViewById(R.id.ivDisplay);
        if (getArguments() != null) {
            // The saved argument replaces the field, with -1 when the key is absent.
            res_id = getArguments().getInt("res_id", -1);
        }
        if(res_id != -1){
            ivDisplay.setImageResource(res_id);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
