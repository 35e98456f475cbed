/*
 * Binds the call screen layout to typed view references. inflate builds the tree from
 * R.layout.activity_call and hands it to bind, which looks up each required child by id and
 * constructs the holder only after all ten are found. Every public field is set once in the
 * constructor, so after a successful bind none of them needs a null check. A layout missing any
 * view makes bind throw rather than return a partial object.
 */
package com.talrovel.intercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrovel.intercom.R;

import org.webrtc.SurfaceViewRenderer;

public final class ActivityCallBinding implements ViewBinding {
    /**
     * Private and exposed through getRoot; it is the same view bind received, cast to FrameLayout,
     * not a separate container.
     */
    private final FrameLayout rootView;
    @NonNull
    public final Button btnEndCall;
    @NonNull
    public final Button btnMute;
    @NonNull
    public final Button btnRecordCall;
    @NonNull
    public final TextView tvCallStatus;
    @NonNull
    public final TextView tvCallStatusTop;
    @NonNull
    public final TextView tvRecordLabel;
    @NonNull
    public final TextView tvTimer;
    @NonNull
    public final TextView tvVideoPlaceholder;
    @NonNull
    public final LinearLayout videoPlaceholderContainer;
    /**
     * Video surface from the WebRTC library; this holder only stores the reference, and does no
     * init or release of the renderer.
     */
    @NonNull
    public final SurfaceViewRenderer videoView;

    private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull Button btnEndCall, @NonNull Button btnMute,
                                @NonNull Button btnRecordCall, @NonNull TextView tvCallStatus, @NonNull TextView tvCallStatusTop,
                                @NonNull TextView tvRecordLabel, @NonNull TextView tvTimer, @NonNull TextView tvVideoPlaceholder,
                                @NonNull LinearLayout videoPlaceholderContainer, @NonNull SurfaceViewRenderer videoView) {
        this.rootView = rootView;
        this.btnEndCall = btnEndCall;
        this.btnMute = btnMute;
        this.btnRecordCall = btnRecordCall;
        this.tvCallStatus = tvCallStatus;
        this.tvCallStatusTop = tvCallStatusTop;
        this.tvRecordLabel = tvRecordLabel;
        this.tvTimer = tvTimer;
        this.tvVideoPlaceholder = tvVideoPlaceholder;
        this.videoPlaceholderContainer = videoPlaceholderContainer;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the inflated root gets no layout parameters from a container
        // and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // attachToRoot is always false, even when attaching is requested, so the returned View is
        // the layout's own root rather than the parent; attaching is done by hand just below.
        View root = inflater.inflate(R.layout.activity_call, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent this throws a NullPointerException, so
            // that combination needs a real ViewGroup.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCallBinding bind(@NonNull View rootView) {
        int id;
        // Every failed lookup breaks out to the throw below, while success returns from inside the
        // block. id is updated before each lookup, so on leaving it holds the first missing id: if
        // btn_mute is absent the message names btn_mute, even when later views are absent too.
        missingId: {
            id = R.id.btn_end_call;
            Button btnEndCall = ViewBindings.findChildViewById(rootView, id);
            if (btnEndCall == null) {
                break missingId;
            }

            id = R.id.btn_mute;
            Button btnMute = ViewBindings.findChildViewById(rootView, id);
            if (btnMute == null) {
                break missingId;
            }

            id = R.id.btn_record_call;
            Button btnRecordCall = ViewBindings.findChildViewById(rootView, id);
            if (btnRecordCall == null) {
                break missingId;
            }

            id = R.id.tv_call_status;
            TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvCallStatus == null) {
                break missingId;
            }

            id = R.id.tv_call_status_top;
            TextView tvCallStatusTop = ViewBindings.findChildViewById(rootView, id);
            if (tvCallStatusTop == null) {
                break missingId;
            }

            id = R.id.tv_record_label;
            TextView tvRecordLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvRecordLabel == null) {
                break missingId;
            }

            id = R.id.tv_timer;
            TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
            if (tvTimer == null) {
                break missingId;
            }

            id = R.id.tv_video_placeholder;
            TextView tvVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoPlaceholder == null) {
                break missingId;
            }

            id = R.id.video_placeholder_container;
            LinearLayout videoPlaceholderContainer = ViewBindings.findChildViewById(rootView, id);
            if (videoPlaceholderContainer == null) {
                break missingId;
            }

            id = R.id.video_view;
            SurfaceViewRenderer videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a FrameLayout; any other root type fails here
            // with a ClassCastException instead of the missing-view error.
            return new ActivityCallBinding((FrameLayout) rootView, btnEndCall, btnMute, btnRecordCall, tvCallStatus,
                    tvCallStatusTop, tvRecordLabel, tvTimer, tvVideoPlaceholder, videoPlaceholderContainer, videoView);
        }
        // Reached only via break missingId; getResourceName turns the numeric id into its resource
        // name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
