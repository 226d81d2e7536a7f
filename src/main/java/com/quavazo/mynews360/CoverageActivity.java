/*
 * Shows coverage stories in the block layout, with access controlled by a publisher PIN. Each
 * onResume creates a new SubCategoryCoverage and downloads its stories on the AsyncTask thread
 * pool. If there are stories, BlockActivityHelper is built. If there are none, the noItems message
 * appears and the PIN dialog opens. Submitting a PIN checks it and downloads again in the
 * background. On success the dialog hides and the helper is built. On failure the entry is cleared
 * and an "Invalid PIN" toast appears. The enterPin button reopens the dialog at any time.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PopUps.PinPopUpDialog;
import com.quavazo.mynews360.logic.SubCategoryCoverage;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtsapi.PortalEvent;

public class CoverageActivity extends MyNewsActivity {

    private BlockActivityHelper _helper;
    SubCategoryCoverage _subcat;
    TextView err;

    @Override
    public void onResume() {
        // A new instance is made on each resume, so what is shown reflects the latest download.
        _subcat = new SubCategoryCoverage();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return _subcat.downloadStories();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The choice depends on hasStories, not on the Boolean that downloadStories
                // returned.
                if (!_subcat.hasStories()) {
                    err.setVisibility(View.VISIBLE);
                    popDialog();
                } else {
                    // A new helper is built on each successful load, and onPause forwards to the
                    // most recent one.
                    _helper = new BlockActivityHelper(CoverageActivity.this);
                    _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                    _helper.setSubCategories(_subcat);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    private void popDialog() {
        final PinPopUpDialog dialog = PinPopUpDialog.create(this);
        dialog.build("Enter PIN provided by publisher");
        dialog.setCallback(new PinPopUpDialog.PinPopUpDialogCallback() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onSubmitClick(final String pinS, final int pin, final int[] pinD) {
                new AsyncTask<Void, Void, SubCategoryCoverage>() {
                    @Override
                    protected SubCategoryCoverage doInBackground(Void... params) {
                        // A null result means the PIN was rejected, and onPostExecute relies on
                        // that.
                        if (PortalEvent.checkPin(pinS)) {
                            // do this on background thread as it connects to server and shouldn't be done from the main thread
                            SubCategoryCoverage cov = new SubCategoryCoverage();
                            cov.downloadStories();
                            return cov;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(SubCategoryCoverage subCategoryCoverage) {
                        _subcat = subCategoryCoverage;
                        if (_subcat == null) {
                            dialog.clearPassCode();
                            Toast t = Toast.makeText(CoverageActivity.this, "Invalid PIN", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            t.show();
                            // Reset to an empty coverage, so _subcat is never left null for later
                            // use.
                            _subcat = new SubCategoryCoverage();
                        } else {
                            dialog.hide();
                            err.setVisibility(View.GONE);
                            _helper = new BlockActivityHelper(CoverageActivity.this);
                            _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                            _helper.setSubCategories(_subcat);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public boolean onComplete(PinPopUpDialog.ClickedItem clickedItem) {
                // Only the OK button counts as completing the dialog.
                if (clickedItem == PinPopUpDialog.ClickedItem.OKAY_BUTTON) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onPause() {
        if (_helper != null) {
            _helper.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_block_bottom_button);
        View v2 = findViewById(R.id.catBlockMaster);
        v2.setBackgroundColor(Color.parseColor("#e5e5e5"));

        // err is set here in onCreate. It must exist before either background task finishes,
        // because both tasks use it.
        err = (TextView) findViewById(R.id.noItems);
        err.setText(R.string.no_scores_permission);

        Button btnSubmit = (Button) findViewById(R.id.enterPin);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDialog();
            }
        });
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.COVERAGE);
    }

}
