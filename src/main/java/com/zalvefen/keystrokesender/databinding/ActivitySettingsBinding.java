/*
 * Gives typed access to sixteen views of the activity_settings layout: six MaterialSwitches, two
 * TextInputEditTexts, two RadioButtons with their RadioGroup, two LinearLayouts, an
 * AutoCompleteTextView, a toolbar and a TextView. Both inflate methods build the layout and hand
 * its root to bind, and a caller may also call bind directly on a root it already holds. bind
 * checks each view in a fixed order. It returns an instance whose final fields keep all sixteen
 * views, or throws and names the first one it could not find.
 */
package com.zalvefen.keystrokesender.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvefen.keystrokesender.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Private and reachable only through getRoot, as the ViewBinding interface requires. It is the
     * outermost view of the layout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AutoCompleteTextView actBaudRate;

    @NonNull
    public final TextInputEditText etInputStickDelay;

    @NonNull
    public final TextInputEditText etInputStickName;

    @NonNull
    public final LinearLayout groupCable;

    @NonNull
    public final LinearLayout groupDongle;

    @NonNull
    public final RadioButton radioCable;

    @NonNull
    public final RadioButton radioDongle;

    @NonNull
    public final RadioGroup radioGroupConnectionType;

    @NonNull
    public final MaterialSwitch switchCr;

    @NonNull
    public final MaterialSwitch switchCrlf;

    @NonNull
    public final MaterialSwitch switchDebug;

    @NonNull
    public final MaterialSwitch switchEscape;

    @NonNull
    public final MaterialSwitch switchHandshake;

    @NonNull
    public final MaterialSwitch switchHex;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView tvVersion;

    /**
     * Many arguments share a type: six MaterialSwitches, two TextInputEditTexts, two RadioButtons
     * and two LinearLayouts. Swapping any such pair here or in the call in bind compiles silently
     * but binds the fields to the wrong views, so keep this order identical to that call.
     */
    private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AutoCompleteTextView actBaudRate,
            @NonNull TextInputEditText etInputStickDelay,
            @NonNull TextInputEditText etInputStickName,
            @NonNull LinearLayout groupCable,
            @NonNull LinearLayout groupDongle,
            @NonNull RadioButton radioCable,
            @NonNull RadioButton radioDongle,
            @NonNull RadioGroup radioGroupConnectionType,
            @NonNull MaterialSwitch switchCr,
            @NonNull MaterialSwitch switchCrlf,
            @NonNull MaterialSwitch switchDebug,
            @NonNull MaterialSwitch switchEscape,
            @NonNull MaterialSwitch switchHandshake,
            @NonNull MaterialSwitch switchHex,
            @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.actBaudRate = actBaudRate;
        this.etInputStickDelay = etInputStickDelay;
        this.etInputStickName = etInputStickName;
        this.groupCable = groupCable;
        this.groupDongle = groupDongle;
        this.radioCable = radioCable;
        this.radioDongle = radioDongle;
        this.radioGroupConnectionType = radioGroupConnectionType;
        this.switchCr = switchCr;
        this.switchCrlf = switchCrlf;
        this.switchDebug = switchDebug;
        this.switchEscape = switchEscape;
        this.switchHandshake = switchHandshake;
        this.switchHex = switchHex;
        this.toolbar = toolbar;
        this.tvVersion = tvVersion;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout params for the root, so
        // the caller must supply them when it attaches the view somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so parent is used only for layout params and the inflater
        // returns the layout's own root. Passing true would return parent instead, which is why
        // attaching happens by hand below.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Every failed lookup breaks out of this block, skipping the return, so control reaches
        // the throw with id still holding the id that was not found. Sixteen lookups run in this
        // order and only the first gap is reported: if switchDebug and tvVersion are both absent,
        // the message names switchDebug.
        missingId: {
            id = R.id.actBaudRate;
            // A null result from findChildViewById is the one thing that sends control to the
            // break. A view that is found continues to the next lookup.
            AutoCompleteTextView actBaudRate = ViewBindings.findChildViewById(rootView, id);
            if (actBaudRate == null) {
                break missingId;
            }

            id = R.id.etInputStickDelay;
            TextInputEditText etInputStickDelay = ViewBindings.findChildViewById(rootView, id);
            if (etInputStickDelay == null) {
                break missingId;
            }

            id = R.id.etInputStickName;
            TextInputEditText etInputStickName = ViewBindings.findChildViewById(rootView, id);
            if (etInputStickName == null) {
                break missingId;
            }

            id = R.id.groupCable;
            LinearLayout groupCable = ViewBindings.findChildViewById(rootView, id);
            if (groupCable == null) {
                break missingId;
            }

            id = R.id.groupDongle;
            LinearLayout groupDongle = ViewBindings.findChildViewById(rootView, id);
            if (groupDongle == null) {
                break missingId;
            }

            id = R.id.radioCable;
            RadioButton radioCable = ViewBindings.findChildViewById(rootView, id);
            if (radioCable == null) {
                break missingId;
            }

            id = R.id.radioDongle;
            RadioButton radioDongle = ViewBindings.findChildViewById(rootView, id);
            if (radioDongle == null) {
                break missingId;
            }

            // The RadioGroup is checked after its two RadioButtons. This order only decides which
            // id is named when several views are missing.
            id = R.id.radioGroupConnectionType;
            RadioGroup radioGroupConnectionType = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupConnectionType == null) {
                break missingId;
            }

            id = R.id.switchCr;
            MaterialSwitch switchCr = ViewBindings.findChildViewById(rootView, id);
            if (switchCr == null) {
                break missingId;
            }

            id = R.id.switchCrlf;
            MaterialSwitch switchCrlf = ViewBindings.findChildViewById(rootView, id);
            if (switchCrlf == null) {
                break missingId;
            }

            id = R.id.switchDebug;
            MaterialSwitch switchDebug = ViewBindings.findChildViewById(rootView, id);
            if (switchDebug == null) {
                break missingId;
            }

            id = R.id.switchEscape;
            MaterialSwitch switchEscape = ViewBindings.findChildViewById(rootView, id);
            if (switchEscape == null) {
                break missingId;
            }

            id = R.id.switchHandshake;
            MaterialSwitch switchHandshake = ViewBindings.findChildViewById(rootView, id);
            if (switchHandshake == null) {
                break missingId;
            }

            id = R.id.switchHex;
            MaterialSwitch switchHex = ViewBindings.findChildViewById(rootView, id);
            if (switchHex == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The cast is checked at run time. A layout whose root is not a CoordinatorLayout
            // fails here with ClassCastException, after all sixteen lookups have passed.
            return new ActivitySettingsBinding((CoordinatorLayout) rootView, actBaudRate,
                    etInputStickDelay, etInputStickName, groupCable, groupDongle, radioCable,
                    radioDongle, radioGroupConnectionType, switchCr, switchCrlf, switchDebug,
                    switchEscape, switchHandshake, switchHex, toolbar, tvVersion);
        }
        // getResourceName gives the package:type/entry form, so a missing tvVersion yields
        // "Missing required view with ID: com.zalvefen.keystrokesender:id/tvVersion".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
