/*
 * Binds a KitchenActivity, a JSONArray, an int and two JSONObjects so that each click forwards
 * them, with the clicked View, to a static KitchenActivity method.
 */
package com.torbelor.kitchen;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KitchenActivityClickListener implements View.OnClickListener {
    public final KitchenActivity activity;
    public final JSONArray lines;
    public final int position;
    public final JSONObject line;
    public final JSONObject group;

    public KitchenActivityClickListener(KitchenActivity activity, JSONArray lines, int position, JSONObject line, JSONObject group) {
        this.activity = activity;
        this.lines = lines;
        this.position = position;
        this.line = line;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // The values are fixed at construction, so every click passes the same references, with
        // the clicked view added as the last argument.
        KitchenActivity.startNow(this.activity, this.lines, this.position, this.line, this.group, view);
    }
}
