/*
 * Gives typed access to the seven views of the activity_main layout: two MaterialButtons, an
 * EditText, an ImageView, a ProgressBar, a toolbar and a TextView. Both inflate methods build the
 * layout and pass its root to bind, which a caller can also use on a root it already has. bind
 * returns an instance holding all seven views, or throws and names the first one it could not
 * find.
 */
package com.zalvefen.keystrokesender.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvefen.keystrokesender.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, which the ViewBinding interface requires.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final MaterialButton btnSaveScript;

    @NonNull
    public final MaterialButton btnSend;

    @NonNull
    public final EditText etScript;

    @NonNull
    public final ImageView ivStatusDot;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView tvLog;

    /**
     * btnSaveScript and btnSend share a type, so swapping them here or in the call in bind still
     * compiles but ties each field to the other button. Keep the argument order matched to that
     * call.
     */
    private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull MaterialButton btnSaveScript,
            @NonNull MaterialButton btnSend,
            @NonNull EditText etScript,
            @NonNull ImageView ivStatusDot,
            @NonNull ProgressBar progressBar,
            @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvLog) {
        this.rootView = rootView;
        this.btnSaveScript = btnSaveScript;
        this.btnSend = btnSend;
        this.etScript = etScript;
        this.ivStatusDot = ivStatusDot;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.tvLog = tvLog;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so parent serves only to build layout params and the inflater
        // returns the layout's own root. Passing true would return parent instead, so attaching is
        // done by hand below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, otherwise this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Any failed lookup breaks to the throw below, skipping the return, with id still set to
        // the view that was missing. If etScript and tvLog are both absent, only etScript is
        // reported, because it is checked first.
        missingId: {
            id = R.id.btnSaveScript;
            MaterialButton btnSaveScript = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveScript == null) {
                break missingId;
            }

            id = R.id.btnSend;
            MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }

            id = R.id.etScript;
            EditText etScript = ViewBindings.findChildViewById(rootView, id);
            if (etScript == null) {
                break missingId;
            }

            id = R.id.ivStatusDot;
            ImageView ivStatusDot = ViewBindings.findChildViewById(rootView, id);
            if (ivStatusDot == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvLog;
            TextView tvLog = ViewBindings.findChildViewById(rootView, id);
            if (tvLog == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the layout's root is not a
            // CoordinatorLayout. It runs only after all seven lookups succeed.
            return new ActivityMainBinding((CoordinatorLayout) rootView, btnSaveScript, btnSend,
                    etScript, ivStatusDot, progressBar, toolbar, tvLog);
        }
        // getResourceName yields the package:type/entry form, so the message reads like "Missing
        // required view with ID: com.zalvefen.keystrokesender:id/tvLog".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
