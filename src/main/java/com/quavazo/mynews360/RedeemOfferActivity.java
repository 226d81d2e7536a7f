/*
 * Loads an offer and the user's reservation against it in the background, then builds a redemption
 * form whose sections depend on the offer: a common header and redeem button, an optional
 * partial-amount field and an optional four-character passcode field. Every redeem action, whether
 * from the button or a keyboard action, goes through redeem, which checks the passcode, then the
 * amount, then asks for confirmation. Only after the user confirms does it call the offer's redeem
 * in the background. On success it records the redemption against the reservation, opens
 * RedeemedOfferActivity with the offer id, transaction id and a flag that sends back navigation to
 * the offers list, and finishes this screen.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.PopUps.LoadingPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.OfferResponse;
import com.quavazo.mynews360.logic.offers.PassCodeType;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.lang.ref.SoftReference;

public class RedeemOfferActivity extends MyNewsActivity
{
    @Override
    public GTracker getTrackingName()
    {
        return GTracker.for360(Tracking.Name360.OFFER_DETAILS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redeem_offer_activity);

        // The offer id comes from the launching intent, with -1 passed as the fallback when the
        // extra is absent.
        final long offerId = (long) Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OfferId", -1.00);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        // Credit is downloaded before the offer, in the same background task, so that the
        // reservation lookup in onPostExecute reads credit fetched by this run.
        new AsyncTask<Void, Void, Offer>()
        {
            @Override
            protected Offer doInBackground(Void... params)
            {
                User.downloadCredit();

                return Offer.downloadOffer(offerId);
            }

            @Override
            protected void onPostExecute(final Offer offer)
            {
                progressView.setVisibility(View.GONE);

                // The reservation is looked up only when the offer loaded. An offer with no
                // reservation for this user shows the no-results view, the same as a failed offer
                // download.
                final Transaction reserved = offer == null ? null : User.getCredit().getReservation(offer.getId());

                if (offer == null || reserved == null)
                {
                    resultsView.setVisibility(View.VISIBLE);
                    return;
                }

                contentView.setVisibility(View.VISIBLE);

                // The partial and passcode sections are independent, so an offer can show neither,
                // one or both; fillCommon always runs first because it wires the redeem button.
                fillCommon(offer, reserved);

                if (offer.allowsPartialCreditRedemption())
                {
                    fillPartial(offer, reserved);
                }

                if (offer.getPassType() != PassCodeType.NONE)
                {
                    fillPassCode(offer, reserved);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the parts shown for every offer. The displayed amount is the reserved value from the
     * transaction, not a value from the offer.
     */
    private void fillCommon(final Offer offer, final Transaction reserved)
    {
        SmartImageViewDl logo = (SmartImageViewDl) findViewById(R.id.logo);
        TextView title = (TextView) findViewById(R.id.offerName);
        TextView message = (TextView) findViewById(R.id.redeemMessage);
        TextView amount = (TextView) findViewById(R.id.redeemPrice);
        View redeem = findViewById(R.id.redeemButton);

        title.setText(offer.getAdvertiser().getName());
        message.setText(getResources().getText(R.string.TapToRedeem));

        amount.setText(reserved.getValueFormatted());

        redeem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                redeem(offer, reserved);
            }
        });

        // The logo loads in two stages. checkCache first tries the in-memory soft reference, which
        // the garbage collector may have cleared, and then a disc-only fetch. download performs a
        // normal fetch with no options.
        logo.setInterfaces(new SmartImageViewDl.iCheckCache()
        {
            @Override
            public Bitmap checkCache()
            {
                if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null)
                {
                    SoftReference<Bitmap> raw = BitmapCache.getBitmap(offer.getAdvertiser().getLogo());
                    Bitmap bm = raw == null ? null : raw.get();
                    if (bm == null)
                    {
                        return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly());
                    }

                    return bm;
                }

                return null;
            }
        }, new SmartImageViewDl.iDownload()
        {
            @Override
            public Bitmap download()
            {
                if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null)
                {
                    return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
                }

                return null;
            }
        }, false);
    }

    /**
     * Shows the partial-amount field, prefilled with the full reserved value and selected, so that
     * typing replaces it, and focused with the keyboard requested.
     */
    private void fillPartial(final Offer offer, final Transaction reserved)
    {
        View content = findViewById(R.id.partialRedeemContent);
        final EditText amount = (EditText) findViewById(R.id.partialAmount);

        content.setVisibility(View.VISIBLE);

        // When a passcode field follows, the keyboard key becomes Next, because the action
        // listener below moves focus to the passcode instead of redeeming.
        if (offer.getPassType() != PassCodeType.NONE)
        {
            amount.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        amount.setText(Offer.formatForInput(reserved.getValue()));
        amount.requestFocus();
        amount.selectAll();

        amount.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A hardware Enter or a Done, Next or Go action either advances to the passcode or
                // redeems directly when the offer has no passcode.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    if (offer.getPassType() != PassCodeType.NONE)
                    {
                        EditText passCode = (EditText) findViewById(R.id.passCode);
                        passCode.requestFocus();
                        passCode.selectAll();
                    }
                    else
                    {
                        redeem(offer, reserved);
                    }
                }
                // Returning false leaves the editor's default action handling in place after this
                // listener runs.
                return false;
            }
        });

        // Showing the keyboard is only a convenience, so any failure here is ignored and the form
        // still works.
        try
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(amount, InputMethodManager.SHOW_IMPLICIT);
        }
        catch (Exception e)
        {
            //nothing we can do
        }
    }

    /**
     * Mirrors the hidden passcode input into four single-character boxes and redeems on a keyboard
     * action.
     */
    private void fillPassCode(final Offer offer, final Transaction reserved)
    {
        final View content = findViewById(R.id.passCodeContent);
        final EditText passCode = (EditText) findViewById(R.id.passCode);
        final TextView codeDigit1 = (TextView) findViewById(R.id.codeDigit1);
        final TextView codeDigit2 = (TextView) findViewById(R.id.codeDigit2);
        final TextView codeDigit3 = (TextView) findViewById(R.id.codeDigit3);
        final TextView codeDigit4 = (TextView) findViewById(R.id.codeDigit4);

        content.setVisibility(View.VISIBLE);

        passCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                TextView[] digits = new TextView[]{codeDigit1, codeDigit2, codeDigit3, codeDigit4};
                char[] code = s.toString().toCharArray();

                // Each box shows the matching character or "-" when the input is shorter. For
                // example, typing "12" shows 1, 2, -, -. Characters past the fourth are not
                // displayed but still count in the passcode comparison.
                for (int i = 0; i < 4; i++)
                {
                    if (i >= code.length)
                    {
                        digits[i].setText("-");
                    }
                    else
                    {
                        digits[i].setText(String.valueOf(code[i]));
                    }
                }
            }
        });

        passCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    redeem(offer, reserved);
                }
                return false;
            }
        });
    }

    /**
     * Validates the input and asks for confirmation. The amount defaults to the whole reserved
     * value, which is what is redeemed when the offer does not allow partial redemption.
     */
    private void redeem(final Offer offer, final Transaction reserved)
    {
        EditText amount = (EditText) findViewById(R.id.partialAmount);
        EditText passCode = (EditText) findViewById(R.id.passCode);

        double wholeAmount = reserved.getValue();
        if (offer.getPassType() != PassCodeType.NONE)
        {
            String value = passCode.getText().toString();
            // An empty passcode or one that differs from the offer's passcode clears the field and
            // stops with an error, before any amount checks.
            if (Utils.isNEW(value) || !value.equals(offer.getPasscode()))
            {
                passCode.setText("");

                OkayPopUpDialog error = OkayPopUpDialog.create(RedeemOfferActivity.this);
                error.build(getString(R.string.InvalidPassCode));
                error.show();
                return;
            }
        }

        if (offer.allowsPartialCreditRedemption())
        {
            // Keeps only digits and dots, so "$12.50" becomes "12.50". Input such as "1.2.3" or an
            // empty result fails to parse and shows the unrecognised-amount error with the
            // stripped text.
            String digits = "";
            for (char c : amount.getText().toString().toCharArray())
            {
                if (Character.isDigit(c) || c == '.')
                {
                    digits += c;
                }
            }

            try
            {
                wholeAmount = Double.parseDouble(digits);
            }
            catch (Exception e)
            {
                OkayPopUpDialog error = OkayPopUpDialog.create(RedeemOfferActivity.this);
                error.build(getString(R.string.UnrecognisedAmount) + " " + digits);
                error.show();
                return;
            }

            // Stripping removes any minus sign, so this check mainly rejects zero, for example
            // "0.00".
            if (wholeAmount <= 0.00)
            {
                OkayPopUpDialog error = OkayPopUpDialog.create(RedeemOfferActivity.this);
                error.build(getString(R.string.UnrecognisedAmount) + " " + digits);
                error.show();
                return;
            }

            // The amount cannot exceed the reservation. With 10.00 reserved, entering 12 shows the
            // too-large error.
            if (wholeAmount > reserved.getValue())
            {
                OkayPopUpDialog error = OkayPopUpDialog.create(RedeemOfferActivity.this);
                error.build(getResources().getString(R.string.RedeemToLarge));
                error.show();
                return;
            }

            hideKeyboard();
        }

        // A final copy is needed so the dialog callback and the background task can capture the
        // validated amount.
        final double amountFin = wholeAmount;

        final YesNoPopUpDialog surePrompt = YesNoPopUpDialog.create(this);
        surePrompt.build(getString(R.string.Apply) + " " + Offer.format(amountFin) + " " + getString(R.string.RedeemTowardPurchase) + "?");
        surePrompt.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback()
        {
            @Override
            public void onYesClick()
            {
                // The confirmation prompt is hidden before the loading dialog appears.
                surePrompt.hide();

                final LoadingPopUpDialog loading = LoadingPopUpDialog.create(RedeemOfferActivity.this);
                loading.build(getResources().getString(R.string.PleaseWait));
                // The loading dialog is made non-cancelable so it stays up until the redeem
                // request returns.
                loading.isCancelable(false);
                loading.show();

                new AsyncTask<Void, Void, OfferResponse>()
                {
                    @Override
                    protected OfferResponse doInBackground(Void... params)
                    {
                        return offer.redeem(amountFin);
                    }

                    @Override
                    protected void onPostExecute(OfferResponse offerResponse)
                    {
                        loading.hide();

                        // A missing response, or a failure with no message, shows a generic error.
                        // A failure that carries a message shows the message text itself.
                        if (offerResponse == null || (!offerResponse.Success && Utils.isNEW(offerResponse.ErrorMsg)))
                        {
                            OkayPopUpDialog okay = OkayPopUpDialog.create(RedeemOfferActivity.this);
                            okay.build(getResources().getString(R.string.RedeemError));
                            okay.show();
                            return;
                        }

                        if (!offerResponse.Success)
                        {
                            OkayPopUpDialog okay = OkayPopUpDialog.create(RedeemOfferActivity.this);
                            okay.build(offerResponse.ErrorMsg);
                            okay.show();
                            return;
                        }

                        // The redeemed amount is recorded against the reservation in the user's
                        // credit before the next screen is opened.
                        User.getCredit().makeTransactionRedeemed(amountFin, reserved);

                        Bundle b = new Bundle();
                        b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
                        b.putLong("com.quavazo.mynews360.TransactionId", reserved.getId());
                        // ToOffers makes back navigation on the redeemed screen return to the
                        // offers list instead of this form.
                        b.putBoolean("com.quavazo.mynews360.ToOffers", true);

                        ActivityLauncher.launchMenuActivity(RedeemOfferActivity.this, RedeemedOfferActivity.class, b);

                        // This screen is closed so that back navigation cannot return to a form
                        // for a reservation that is already redeemed.
                        RedeemOfferActivity.super.finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem)
            {
                return false;
            }

            @Override
            public void onNoClick()
            {

            }

            @Override
            public void onOffClick()
            {

            }
        });
        surePrompt.show();
    }
}
