/*
 * Binds the fragment_trending_news layout, keeping its ConstraintLayout root, a header text view,
 * the headlineList LinearLayout and a ViewPager2 named imagesViewPager. Either inflate overload
 * builds the tree and passes it to bind, and bind alone calls the private constructor once all
 * three children are found. The lookups follow a fixed order, and the first missing child stops
 * the process with an exception that names it.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.quavazo.mynews360.R;

public final class FragmentTrendingNewsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView header;

    @NonNull
    public final LinearLayout headlineList;

    @NonNull
    public final ViewPager2 imagesViewPager;

    private FragmentTrendingNewsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView header,
            @NonNull LinearLayout headlineList, @NonNull ViewPager2 imagesViewPager) {
        this.rootView = rootView;
        this.header = header;
        this.headlineList = headlineList;
        this.imagesViewPager = imagesViewPager;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTrendingNewsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent, so the returned root is detached and has no parent-derived
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTrendingNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is handed over only so the inflater can create layout params; attach stays
        // false, and the optional addView below keeps bind working on the inflated root.
        View root = inflater.inflate(R.layout.fragment_trending_news, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTrendingNewsBinding bind(@NonNull View rootView) {
        int id;
        // header is checked first, then headlineList, then imagesViewPager. A null breaks to the
        // throw with id on that view. With header present and headlineList missing, the message
        // names R.id.headlineList, and imagesViewPager is never looked up.
        missingId: {
            id = R.id.header;
            TextView header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.headlineList;
            LinearLayout headlineList = ViewBindings.findChildViewById(rootView, id);
            if (headlineList == null) {
                break missingId;
            }

            id = R.id.imagesViewPager;
            ViewPager2 imagesViewPager = ViewBindings.findChildViewById(rootView, id);
            if (imagesViewPager == null) {
                break missingId;
            }

            // The cast expects a ConstraintLayout root and is reached only when all three lookups
            // succeed.
            return new FragmentTrendingNewsBinding((ConstraintLayout) rootView, header, headlineList, imagesViewPager);
        }
        // getResourceName gives the package:id/name text for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
