/*
 * Stand-in for Google Maps' MapFragment (Google Play services are not served here). It shows a
 * plain panel with the point the camera looks at; no map tiles are drawn.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /** The map exists as soon as the fragment does, so this never returns null. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView panel = new TextView(getActivity());
        panel.setBackgroundColor(0xFFC8E6C9);
        panel.setTextColor(0xFF1B5E20);
        panel.setGravity(Gravity.CENTER);
        map.setPanel(panel);
        return panel;
    }
}
