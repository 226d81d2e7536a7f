/*
 * Shows a message with yes and no buttons from the promo_yes_no layout and reports clicks to an
 * optional PromoListener. createPromo builds the view that show, hide, getPromo and setDimensions
 * act on. Dimensions set before that are stored and applied when the view is created; dimensions
 * set afterwards are applied at once.
 */
package com.quavazo.mynews360.logic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavazo.mynews360.R;

public class YesNoPromo extends Promo {
    public interface PromoListener {
        void onYesClick();

        void onNoClick();
    }

    /**
     * Read at click time, so a listener set after createPromo still gets clicks; while null,
     * clicks do nothing.
     */
    private PromoListener _promoListener;

    public YesNoPromo(String message) {
        _message = message;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public ViewGroup createPromo(LayoutInflater layoutInflater) {
        // Inflated without a parent, so the root gets no layout params from the inflater;
        // setDimensions supplies them when it runs.
        _promo = (ViewGroup)layoutInflater.inflate(R.layout.promo_yes_no, null);
        TextView messageTextView = (TextView) _promo.findViewById(R.id.message);
        View yesButton = _promo.findViewById(R.id.yesButton);
        View noButton = _promo.findViewById(R.id.noButton);

        messageTextView.setText(_message);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_promoListener != null) {
                    _promoListener.onYesClick();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_promoListener != null) {
                    _promoListener.onNoClick();
                }
            }
        });

        // Applies a size recorded by a setDimensions call made before the view existed.
        if (_dimensions != null)
            setDimensions(_dimensions);

        return _promo;
    }

    @Override
    public ViewGroup getPromo() {
        return _promo;
    }

    @Override
    public void show() {
        _promo.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        _promo.setVisibility(View.GONE);
    }

    /**
     * Always records the size; if the view exists it sets the root's width and height and makes
     * the message and button row as wide as the root's inner width. Example: width 600 with 20
     * padding on each side gives the children 560.
     */
    @Override
    public void setDimensions(Dimensions dimensions) {
        _dimensions = dimensions;

        if (_promo == null)
            return;

        ViewGroup.LayoutParams params = _promo.getLayoutParams();
        if (params != null) {
            params.width = _dimensions.getWidth();
            params.height = _dimensions.getHeight();
        } else {
            _promo.setLayoutParams(new ViewGroup.LayoutParams(_dimensions.getWidth(), _dimensions.getHeight()));
        }

        params = ((TextView)_promo.findViewById(R.id.message)).getLayoutParams();
        if (params != null) {
            params.width = _dimensions.getWidth() - _promo.getPaddingLeft() - _promo.getPaddingRight();
        }

        View yesNoButtons = _promo.findViewById(R.id.yesNoButtons);
        params = yesNoButtons.getLayoutParams();
        if (yesNoButtons != null) {
            params.width = _dimensions.getWidth() - _promo.getPaddingLeft() - _promo.getPaddingRight();
        }
    }

    public void setPromoListener(PromoListener promoListener) {
        _promoListener = promoListener;
    }
}
