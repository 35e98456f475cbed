/*
 * Holds typed references to the incoming call screen's accept and decline buttons and its
 * countdown text, all from R.layout.activity_incoming_call. inflate creates the tree and delegates
 * to bind, which checks the three views in order and throws if any is absent, so a returned object
 * always has all three set. The root is the LinearLayout the layout starts with.
 */
package com.talrovel.intercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrovel.intercom.R;

public final class ActivityIncomingCallBinding implements ViewBinding {
    private final LinearLayout rootView;
    @NonNull
    public final ImageButton btnAccept;
    @NonNull
    public final ImageButton btnDecline;
    @NonNull
    public final TextView tvCountdown;

    private ActivityIncomingCallBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnAccept,
                                        @NonNull ImageButton btnDecline, @NonNull TextView tvCountdown) {
        this.rootView = rootView;
        this.btnAccept = btnAccept;
        this.btnDecline = btnDecline;
        this.tvCountdown = tvCountdown;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Inflates without attaching so the layout's own root comes back; a true attachToParent
        // then adds it by hand and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so the throw below names the first absent view; a layout
        // lacking btn_decline reports btn_decline, whatever the state of tv_countdown.
        missingId: {
            id = R.id.btn_accept;
            ImageButton btnAccept = ViewBindings.findChildViewById(rootView, id);
            if (btnAccept == null) {
                break missingId;
            }

            id = R.id.btn_decline;
            ImageButton btnDecline = ViewBindings.findChildViewById(rootView, id);
            if (btnDecline == null) {
                break missingId;
            }

            id = R.id.tv_countdown;
            TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvCountdown == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws a ClassCastException.
            return new ActivityIncomingCallBinding((LinearLayout) rootView, btnAccept, btnDecline, tvCountdown);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
