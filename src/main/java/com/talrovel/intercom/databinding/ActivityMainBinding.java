/*
 * Maps the main screen layout onto typed view references for both the sign-in form and the
 * signed-in area, which holds the QR image, the permanent code, the recent activity list and the
 * status texts. inflate builds the tree from R.layout.activity_main and passes it to bind. bind
 * finds all twenty-three required children one at a time and builds the holder only after every
 * lookup succeeds. Both containers sit in one tree, and this class only stores references: it sets
 * no visibility, text or listeners.
 */
package com.talrovel.intercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrovel.intercom.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The FrameLayout handed to bind; getRoot returns it unchanged, so the holder and the
     * displayed tree share the same object.
     */
    private final FrameLayout rootView;
    @NonNull
    public final LinearLayout authContainer;
    /**
     * Typed TextView, not Button. The lookup in bind is cast to whatever type is declared here, so
     * the layout element must be a TextView or a subclass, or the assignment fails with a
     * ClassCastException.
     */
    @NonNull
    public final TextView btnClearActivity;
    @NonNull
    public final Button btnCopyCode;
    @NonNull
    public final Button btnEmailLogin;
    @NonNull
    public final Button btnGoogleSignin;
    @NonNull
    public final Button btnLanguage;
    @NonNull
    public final Button btnLogout;
    @NonNull
    public final Button btnWatchTutorial;
    @NonNull
    public final CheckBox cbTerms;
    @NonNull
    public final EditText etEmail;
    @NonNull
    public final EditText etPassword;
    @NonNull
    public final LinearLayout homeownerContainer;
    @NonNull
    public final ImageView ivQrCode;
    @NonNull
    public final LinearLayout llRecentActivity;
    /**
     * Separate from progressBar below; both must exist in the layout for bind to succeed.
     */
    @NonNull
    public final ProgressBar loadingQr;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final LinearLayout qrContainer;
    /**
     * bind checks only that this view is present and of the declared type, not any initial text or
     * colour.
     */
    @NonNull
    public final TextView statusIndicator;
    @NonNull
    public final TextView tvEmailDisplay;
    @NonNull
    public final TextView tvError;
    @NonNull
    public final TextView tvNoActivity;
    @NonNull
    public final TextView tvPermanentCode;
    @NonNull
    public final TextView tvWelcome;

    /**
     * Private, so instances come only from bind, which has already found every argument to be
     * non-null.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout authContainer,
                                @NonNull TextView btnClearActivity, @NonNull Button btnCopyCode, @NonNull Button btnEmailLogin,
                                @NonNull Button btnGoogleSignin, @NonNull Button btnLanguage, @NonNull Button btnLogout,
                                @NonNull Button btnWatchTutorial, @NonNull CheckBox cbTerms, @NonNull EditText etEmail,
                                @NonNull EditText etPassword, @NonNull LinearLayout homeownerContainer, @NonNull ImageView ivQrCode,
                                @NonNull LinearLayout llRecentActivity, @NonNull ProgressBar loadingQr,
                                @NonNull ProgressBar progressBar, @NonNull LinearLayout qrContainer,
                                @NonNull TextView statusIndicator, @NonNull TextView tvEmailDisplay, @NonNull TextView tvError,
                                @NonNull TextView tvNoActivity, @NonNull TextView tvPermanentCode,
                                @NonNull TextView tvWelcome) {
        this.rootView = rootView;
        this.authContainer = authContainer;
        this.btnClearActivity = btnClearActivity;
        this.btnCopyCode = btnCopyCode;
        this.btnEmailLogin = btnEmailLogin;
        this.btnGoogleSignin = btnGoogleSignin;
        this.btnLanguage = btnLanguage;
        this.btnLogout = btnLogout;
        this.btnWatchTutorial = btnWatchTutorial;
        this.cbTerms = cbTerms;
        this.etEmail = etEmail;
        this.etPassword = etPassword;
        this.homeownerContainer = homeownerContainer;
        this.ivQrCode = ivQrCode;
        this.llRecentActivity = llRecentActivity;
        this.loadingQr = loadingQr;
        this.progressBar = progressBar;
        this.qrContainer = qrContainer;
        this.statusIndicator = statusIndicator;
        this.tvEmailDisplay = tvEmailDisplay;
        this.tvError = tvError;
        this.tvNoActivity = tvNoActivity;
        this.tvPermanentCode = tvPermanentCode;
        this.tvWelcome = tvWelcome;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root gets no layout params from a container and stays unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout root itself. With attachToParent
        // true the root is added to parent on the next line, which throws a NullPointerException
        // if parent is null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding always goes through bind, so inflated views and views supplied from outside are
        // checked by the same rules.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order. The first null breaks out of this block to the throw and
        // leaves the remaining views unsearched, while id holds the last attempted id. For
        // example, if et_password is missing, auth_container through et_email are found, then id
        // is set to R.id.et_password and that name is reported.
        missingId: {
            id = R.id.auth_container;
            LinearLayout authContainer = ViewBindings.findChildViewById(rootView, id);
            if (authContainer == null) {
                break missingId;
            }

            id = R.id.btn_clear_activity;
            TextView btnClearActivity = ViewBindings.findChildViewById(rootView, id);
            if (btnClearActivity == null) {
                break missingId;
            }

            id = R.id.btn_copy_code;
            Button btnCopyCode = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyCode == null) {
                break missingId;
            }

            id = R.id.btn_email_login;
            Button btnEmailLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnEmailLogin == null) {
                break missingId;
            }

            id = R.id.btn_google_signin;
            Button btnGoogleSignin = ViewBindings.findChildViewById(rootView, id);
            if (btnGoogleSignin == null) {
                break missingId;
            }

            id = R.id.btn_language;
            Button btnLanguage = ViewBindings.findChildViewById(rootView, id);
            if (btnLanguage == null) {
                break missingId;
            }

            id = R.id.btn_logout;
            Button btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btn_watch_tutorial;
            Button btnWatchTutorial = ViewBindings.findChildViewById(rootView, id);
            if (btnWatchTutorial == null) {
                break missingId;
            }

            id = R.id.cb_terms;
            CheckBox cbTerms = ViewBindings.findChildViewById(rootView, id);
            if (cbTerms == null) {
                break missingId;
            }

            id = R.id.et_email;
            EditText etEmail = ViewBindings.findChildViewById(rootView, id);
            if (etEmail == null) {
                break missingId;
            }

            id = R.id.et_password;
            EditText etPassword = ViewBindings.findChildViewById(rootView, id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.homeowner_container;
            LinearLayout homeownerContainer = ViewBindings.findChildViewById(rootView, id);
            if (homeownerContainer == null) {
                break missingId;
            }

            id = R.id.iv_qr_code;
            ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
            if (ivQrCode == null) {
                break missingId;
            }

            id = R.id.ll_recent_activity;
            LinearLayout llRecentActivity = ViewBindings.findChildViewById(rootView, id);
            if (llRecentActivity == null) {
                break missingId;
            }

            id = R.id.loading_qr;
            ProgressBar loadingQr = ViewBindings.findChildViewById(rootView, id);
            if (loadingQr == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.qr_container;
            LinearLayout qrContainer = ViewBindings.findChildViewById(rootView, id);
            if (qrContainer == null) {
                break missingId;
            }

            id = R.id.status_indicator;
            TextView statusIndicator = ViewBindings.findChildViewById(rootView, id);
            if (statusIndicator == null) {
                break missingId;
            }

            id = R.id.tv_email_display;
            TextView tvEmailDisplay = ViewBindings.findChildViewById(rootView, id);
            if (tvEmailDisplay == null) {
                break missingId;
            }

            id = R.id.tv_error;
            TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) {
                break missingId;
            }

            id = R.id.tv_no_activity;
            TextView tvNoActivity = ViewBindings.findChildViewById(rootView, id);
            if (tvNoActivity == null) {
                break missingId;
            }

            id = R.id.tv_permanent_code;
            TextView tvPermanentCode = ViewBindings.findChildViewById(rootView, id);
            if (tvPermanentCode == null) {
                break missingId;
            }

            id = R.id.tv_welcome;
            TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
            if (tvWelcome == null) {
                break missingId;
            }

            // Argument order must match the constructor's parameter list exactly. Many neighbours
            // share a type (several Buttons, TextViews and LinearLayouts), so swapping two of the
            // same type compiles but binds the wrong view to a field.
            return new ActivityMainBinding((FrameLayout) rootView, authContainer, btnClearActivity, btnCopyCode,
                    btnEmailLogin, btnGoogleSignin, btnLanguage, btnLogout, btnWatchTutorial, cbTerms, etEmail,
                    etPassword, homeownerContainer, ivQrCode, llRecentActivity, loadingQr, progressBar, qrContainer,
                    statusIndicator, tvEmailDisplay, tvError, tvNoActivity, tvPermanentCode, tvWelcome);
        }
        // Reached only by break. The NullPointerException message carries the name getResourceName
        // returns for the missing id, of the form package:id/entry.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
