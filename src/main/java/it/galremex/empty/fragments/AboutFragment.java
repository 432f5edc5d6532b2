/*
 * Inflates the about screen and gives every social link view one shared listener, which hands the
 * tapped view, and nothing else, to AppUtils.openSocialLink together with the hosting activity.
 */
package it.galremex.empty.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galremex.empty.AppUtils;
import it.galremex.empty.R;

/**
 * The author's links: each opens through AppUtils.openSocialLink.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        View.OnClickListener linkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openSocialLink(getActivity(), v);
            }
        };

        int[] links = {R.id.social_site, R.id.social_telegram, R.id.social_instagram, R.id.social_instagram_cat, R.id.social_twitter, R.id.social_email};
        // Every id here must exist in fragment_about: an id absent from the layout makes
        // findViewById return null and the setOnClickListener call throw.
        for (int link : links)
            view.findViewById(link).setOnClickListener(linkListener);

        return view;
    }
}
