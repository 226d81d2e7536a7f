/*
 * Base class for dismissible promo views. Subclasses build, show, hide and size the view, while
 * this class records dismissals by promo name in one static list shared by every instance and
 * subclass. dismiss adds the name and then notifies the listener, and isDismissed checks the same
 * list. The list is never cleared or saved, so a dismissal lasts for the rest of the process.
 */
package com.quavazo.mynews360.logic;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class Promo {

    public interface OnDismissListener {
        void onDismiss(final Promo promo);
    }

    protected static List<String> _dismissedPromos = new ArrayList<>(); // use to avoid showing it again

    protected ViewGroup _promo;
    protected OnDismissListener _onDismissListener;
    protected String _name;
    protected String _message;
    protected Dimensions _dimensions;

    public abstract ViewGroup createPromo(LayoutInflater inflater);

    public abstract void hide();
    public abstract void show();

    public abstract void setDimensions(Dimensions dimensions);

    public abstract ViewGroup getPromo();

    public abstract String getMessage();

    public void setName(String name) {
        _name = name;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        _onDismissListener = listener;
    }

    public void dismiss() {
        dismissPromo(_name);
        if (_onDismissListener != null) {
            _onDismissListener.onDismiss(this);
        }
    }

    public boolean isDismissed() {
        return promoDismissed(_name);
    }

    /**
     * Blank names are not recorded, so an unnamed promo never counts as dismissed. Repeated
     * dismissals add duplicate entries.
     */
    public static void dismissPromo(String name) {
        if (Utils.isNullEmptyOrWhiteSpace(name)) {
            return;
        }

        _dismissedPromos.add(name);
    }

    /**
     * A null name returns false, since equals(null) is never true.
     */
    public static boolean promoDismissed(String name) {
        for (String promoName : _dismissedPromos) {
            if (promoName.equals(name)) {
                return true;
            }
        }

        return false;
    }

}
