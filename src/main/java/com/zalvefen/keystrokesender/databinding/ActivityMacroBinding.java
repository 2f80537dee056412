/*
 * Gives typed access to the six views of the activity_macro layout, so callers need no id lookups
 * of their own. Both inflate methods build the layout and pass its root to bind, and a caller can
 * also call bind on a root it already has. bind either returns an instance whose final fields hold
 * the found views, or throws and names the first view it could not find.
 */
package com.zalvefen.keystrokesender.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvefen.keystrokesender.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMacroBinding implements ViewBinding {
    /**
     * Kept private and handed out only through getRoot, as the ViewBinding interface requires. It
     * is the outermost view of the inflated layout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final MaterialButton btnCreateSample;

    @NonNull
    public final FloatingActionButton fabAddMacro;

    @NonNull
    public final LinearLayout llEmptyState;

    @NonNull
    public final RecyclerView rvMacros;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView tvEmptySubtitle;

    /**
     * Private, so an instance exists only after bind has found every view. The argument order must
     * match the call in bind.
     */
    private ActivityMacroBinding(@NonNull CoordinatorLayout rootView,
            @NonNull MaterialButton btnCreateSample,
            @NonNull FloatingActionButton fabAddMacro,
            @NonNull LinearLayout llEmptyState,
            @NonNull RecyclerView rvMacros,
            @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvEmptySubtitle) {
        this.rootView = rootView;
        this.btnCreateSample = btnCreateSample;
        this.fabAddMacro = fabAddMacro;
        this.llEmptyState = llEmptyState;
        this.rvMacros = rvMacros;
        this.toolbar = toolbar;
        this.tvEmptySubtitle = tvEmptySubtitle;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMacroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMacroBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflater uses parent only to build layout params and
        // returns the layout's own root. Attaching is done by hand below, because passing true
        // would make the inflater return parent instead of the root that bind needs.
        View root = inflater.inflate(R.layout.activity_macro, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMacroBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // A failed lookup breaks out past the return while id still holds the missing view's id.
        // Only the first gap in this order is reported: if fabAddMacro and rvMacros are both
        // absent, the message names fabAddMacro.
        missingId: {
            id = R.id.btnCreateSample;
            MaterialButton btnCreateSample = ViewBindings.findChildViewById(rootView, id);
            if (btnCreateSample == null) {
                break missingId;
            }

            id = R.id.fabAddMacro;
            FloatingActionButton fabAddMacro = ViewBindings.findChildViewById(rootView, id);
            if (fabAddMacro == null) {
                break missingId;
            }

            id = R.id.llEmptyState;
            LinearLayout llEmptyState = ViewBindings.findChildViewById(rootView, id);
            if (llEmptyState == null) {
                break missingId;
            }

            id = R.id.rvMacros;
            RecyclerView rvMacros = ViewBindings.findChildViewById(rootView, id);
            if (rvMacros == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvEmptySubtitle;
            TextView tvEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvEmptySubtitle == null) {
                break missingId;
            }

            // A root that is not a CoordinatorLayout fails here with ClassCastException, and only
            // after all six lookups have passed.
            return new ActivityMacroBinding((CoordinatorLayout) rootView, btnCreateSample,
                    fabAddMacro, llEmptyState, rvMacros, toolbar, tvEmptySubtitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
