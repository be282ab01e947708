/*
 * Stand-in for Google Maps' GoogleMap (Google Play services are not served here). It keeps the
 * camera and the markers; each camera move reaches the OnCameraChangeListener at once.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Unlike Google Maps, this stub's setMyLocationEnabled only stores a flag, and addMarker builds a
 * Marker that the map neither keeps nor draws.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener cameraListener;
    private boolean myLocationEnabled;
    private TextView panel;

    void setPanel(TextView panel) {
        this.panel = panel;
        showCamera();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom < 0 ? camera.zoom : update.zoom, 0, 0);
        showCamera();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    private void showCamera() {
        if (panel != null) {
            panel.setText(String.format("%.5f, %.5f", camera.target.latitude, camera.target.longitude));
        }
    }
}
