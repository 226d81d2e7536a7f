/*
 * Wraps the fragment_storyreader layout: a FrameLayout root and eleven required children, among
 * them a ViewPager2 imagesPager, two SmartImageView controls, several text views, a
 * ConstraintLayout storyLayout inside a ScrollView storyScroll, and a WebView wvNewsFragmentBody.
 * Both inflate overloads pass the new root to bind, and bind is the only caller of the private
 * constructor. bind resolves the eleven ids one after another and creates the binding only when
 * all are present, so callers can use every field without null checks. A layout that lacks any of
 * them fails with an exception that names the first missing id.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.SmartImageView;

public final class FragmentStoryreaderBinding implements ViewBinding {
    /**
     * The outer container returned by getRoot; the nested ConstraintLayout is held separately in
     * storyLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ViewPager2 imagesPager;

    @NonNull
    public final SmartImageView ivShareBtn;

    @NonNull
    public final SmartImageView playbtn;

    @NonNull
    public final TextView storyError;

    @NonNull
    public final ConstraintLayout storyLayout;

    @NonNull
    public final ScrollView storyScroll;

    @NonNull
    public final TextView tvByLine;

    @NonNull
    public final TextView tvNewsDate;

    @NonNull
    public final TextView tvNewsFragmentTitle;

    @NonNull
    public final TextView tvSummary;

    @NonNull
    public final WebView wvNewsFragmentBody;

    private FragmentStoryreaderBinding(@NonNull FrameLayout rootView, @NonNull ViewPager2 imagesPager,
            @NonNull SmartImageView ivShareBtn, @NonNull SmartImageView playbtn, @NonNull TextView storyError,
            @NonNull ConstraintLayout storyLayout, @NonNull ScrollView storyScroll, @NonNull TextView tvByLine,
            @NonNull TextView tvNewsDate, @NonNull TextView tvNewsFragmentTitle, @NonNull TextView tvSummary,
            @NonNull WebView wvNewsFragmentBody) {
        this.rootView = rootView;
        this.imagesPager = imagesPager;
        this.ivShareBtn = ivShareBtn;
        this.playbtn = playbtn;
        this.storyError = storyError;
        this.storyLayout = storyLayout;
        this.storyScroll = storyScroll;
        this.tvByLine = tvByLine;
        this.tvNewsDate = tvNewsDate;
        this.tvNewsFragmentTitle = tvNewsFragmentTitle;
        this.tvSummary = tvSummary;
        this.wvNewsFragmentBody = wvNewsFragmentBody;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStoryreaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root is returned detached and is never added to any
        // container by this call.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentStoryreaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing the parent lets the inflater derive layout params for the FrameLayout root, and
        // the false flag stops it from attaching. The addView below attaches only on request, so
        // bind always works on the layout root and not on the parent.
        View root = inflater.inflate(R.layout.fragment_storyreader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentStoryreaderBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block makes each null lookup jump to the throw after the block, skipping the
        // constructor call. id is overwritten before every lookup, so at the throw it holds the
        // first id that was not found.
        missingId: {
            id = R.id.imagesPager;
            // The type of each lookup comes from the local variable. A view with a matching id but
            // another class fails with a ClassCastException rather than the missing-view message.
            ViewPager2 imagesPager = ViewBindings.findChildViewById(rootView, id);
            if (imagesPager == null) {
                break missingId;
            }

            id = R.id.ivShareBtn;
            SmartImageView ivShareBtn = ViewBindings.findChildViewById(rootView, id);
            if (ivShareBtn == null) {
                break missingId;
            }

            id = R.id.playbtn;
            SmartImageView playbtn = ViewBindings.findChildViewById(rootView, id);
            if (playbtn == null) {
                break missingId;
            }

            id = R.id.storyError;
            TextView storyError = ViewBindings.findChildViewById(rootView, id);
            if (storyError == null) {
                break missingId;
            }

            id = R.id.storyLayout;
            ConstraintLayout storyLayout = ViewBindings.findChildViewById(rootView, id);
            if (storyLayout == null) {
                break missingId;
            }

            id = R.id.storyScroll;
            ScrollView storyScroll = ViewBindings.findChildViewById(rootView, id);
            if (storyScroll == null) {
                break missingId;
            }

            // Order decides which id is reported. If both tvByLine and tvSummary are missing, the
            // loop of checks stops at tvByLine, and the later checks, including tvSummary, never
            // run.
            id = R.id.tvByLine;
            TextView tvByLine = ViewBindings.findChildViewById(rootView, id);
            if (tvByLine == null) {
                break missingId;
            }

            id = R.id.tvNewsDate;
            TextView tvNewsDate = ViewBindings.findChildViewById(rootView, id);
            if (tvNewsDate == null) {
                break missingId;
            }

            id = R.id.tvNewsFragmentTitle;
            TextView tvNewsFragmentTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvNewsFragmentTitle == null) {
                break missingId;
            }

            id = R.id.tvSummary;
            TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvSummary == null) {
                break missingId;
            }

            id = R.id.wvNewsFragmentBody;
            // The WebView is the last view checked, so its absence is reported only when the ten
            // views before it are present.
            WebView wvNewsFragmentBody = ViewBindings.findChildViewById(rootView, id);
            if (wvNewsFragmentBody == null) {
                break missingId;
            }

            // The FrameLayout cast happens once all eleven children are known to be non-null; a
            // root of any other class throws a ClassCastException here.
            return new FragmentStoryreaderBinding((FrameLayout) rootView, imagesPager, ivShareBtn, playbtn, storyError,
                    storyLayout, storyScroll, tvByLine, tvNewsDate, tvNewsFragmentTitle, tvSummary, wvNewsFragmentBody);
        }
        // getResourceName converts the id into package:id/name form for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
