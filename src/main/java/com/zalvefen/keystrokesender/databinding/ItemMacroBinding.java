/*
 * Gives typed access to the views of one macro-list row. inflate builds the row's view tree and
 * hands it to bind, which finds the delete button and the two text views by ID and wraps them
 * together with the root. The fields are final and set once, so a binding always holds the views
 * found when it was made.
 */
package com.zalvefen.keystrokesender.databinding;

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

import com.zalvefen.keystrokesender.R;

/**
 * Typed handles to the views of the item_macro layout, one row of the macro list.
 */
public final class ItemMacroBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnDeleteMacro;

    @NonNull
    public final TextView tvMacroDetails;

    @NonNull
    public final TextView tvMacroName;

    private ItemMacroBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnDeleteMacro,
            @NonNull TextView tvMacroDetails,
            @NonNull TextView tvMacroName) {
        this.rootView = rootView;
        this.btnDeleteMacro = btnDeleteMacro;
        this.tvMacroDetails = tvMacroDetails;
        this.tvMacroName = tvMacroName;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMacroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMacroBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching and adds the view afterwards when asked, so bind always
        // receives the row's own root rather than the parent.
        View root = inflater.inflate(R.layout.item_macro, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMacroBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block stops at the first missing view; id then still holds that view's ID,
        // which becomes its resource name in the exception message.
        missingId: {
            id = R.id.btnDeleteMacro;
            ImageButton btnDeleteMacro = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteMacro == null) {
                break missingId;
            }

            id = R.id.tvMacroDetails;
            TextView tvMacroDetails = ViewBindings.findChildViewById(rootView, id);
            if (tvMacroDetails == null) {
                break missingId;
            }

            id = R.id.tvMacroName;
            TextView tvMacroName = ViewBindings.findChildViewById(rootView, id);
            if (tvMacroName == null) {
                break missingId;
            }

            // The cast needs the root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new ItemMacroBinding((LinearLayout) rootView, btnDeleteMacro, tvMacroDetails,
                    tvMacroName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
