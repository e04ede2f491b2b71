/*
 * Extends an ArrayAdapter of resolutions with one extra final row whose text comes from a string
 * resource. That row's item is null, so a caller can tell it apart by a null getItem.
 */
package com.zenlafen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlafen.R;
import com.zenlafen.jsonrpc.data.Resolution;

import java.util.List;

/**
 * Resolutions plus one last row, "camera resolution", whose item is null.
 */
public class ExtendedResolutionAdapter extends ArrayAdapter<Resolution> {
    private final int resource;

    public ExtendedResolutionAdapter(Context context, int resource, List<Resolution> resolutions) {
        super(context, resource, resolutions);
        this.resource = resource;
    }

    @Override
    public int getCount() {
        // The extra row is always counted, so an empty list still shows one row.
        return super.getCount() + 1;
    }

    @Override
    public Resolution getItem(int position) {
        // Position super.getCount() and beyond give null: with three resolutions, position 3 is
        // the extra row.
        return position < super.getCount() ? super.getItem(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < super.getCount()) {
            // convertView is not passed on, so each row is inflated afresh rather than reusing a
            // recycled view.
            return super.getView(position, null, parent);
        }
        return cameraResolutionRow(parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position < super.getCount()) {
            return super.getDropDownView(position, null, parent);
        }
        return cameraResolutionRow(parent);
    }

    private View cameraResolutionRow(ViewGroup parent) {
        // The cast needs the root of the layout resource to be a TextView.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(resource, parent, false);
        row.setText(R.string.cameraResolution_label);
        return row;
    }
}
