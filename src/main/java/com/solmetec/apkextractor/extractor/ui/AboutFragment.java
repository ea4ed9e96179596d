/*
 * Shows an about screen with three text rows that send mail, open more apps or share the app, and
 * a fourth row that shows version text. onCreateView finds the rows and registers the fragment as
 * their click listener. onClick logs a select-content event through FirebaseManager, then calls
 * the matching AppActions method. onStart asks MainActivity to refresh its title each time the
 * fragment starts.
 */
package com.solmetec.apkextractor.extractor.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.firebase.FirebaseManager;
import com.solmetec.apkextractor.extractor.utils.AppActions;

public class AboutFragment extends Fragment implements View.OnClickListener {
    private TextView contactUsView;
    private TextView moreAppsView;
    private TextView tellFriendsView;
    private TextView versionView;

    @Override
    public void onClick(View v) {
        // Only the three action rows have this listener, so the version row's id never reaches
        // this switch. Each event's id is the class hash code as a string, and its last argument
        // names the action.
        switch (v.getId()) {
            case R.id.afLlTvContactUs:
                FirebaseManager.getInstance().logSelectContent(AboutFragment.class.hashCode()+"", AboutFragment.class.getSimpleName(), "onClick", "sentMail");
                AppActions.getInstance().sendMail();
                break;
            case R.id.afLlTvMoreApps:
                FirebaseManager.getInstance().logSelectContent(AboutFragment.class.hashCode()+"", AboutFragment.class.getSimpleName(), "onClick", "moreApps");
                AppActions.getInstance().openMoreApps();
                break;
            case R.id.afLlTvTellFriends:
                FirebaseManager.getInstance().logSelectContent(AboutFragment.class.hashCode()+"", AboutFragment.class.getSimpleName(), "onClick", "tellFriends");
                AppActions.getInstance().tellFriends();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_frag, container, false);
        FirebaseManager.getInstance().logSelectContent(AboutFragment.class.hashCode()+"", AboutFragment.class.getSimpleName(), "onCreateView", AboutFragment.class.getSimpleName());

        contactUsView = (TextView) rootView.findViewById(R.id.afLlTvContactUs);
        moreAppsView = (TextView) rootView.findViewById(R.id.afLlTvMoreApps);
        tellFriendsView = (TextView) rootView.findViewById(R.id.afLlTvTellFriends);
        versionView = (TextView) rootView.findViewById(R.id.afLlTvVersion);

        // Registering the fragment here is what routes taps on these three rows to onClick; the
        // version row stays plain text.
        contactUsView.setOnClickListener(this);
        tellFriendsView.setOnClickListener(this);
        moreAppsView.setOnClickListener(this);
        // The version text is built by AppActions from the hosting activity, so the fragment must
        // already be attached when this runs.
        versionView.setText(AppActions.getVersionText(getActivity()));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the fragment, so the activity title matches this screen whenever
        // it comes back into view.
        MainActivity.getInstance().refreshTitle();
    }
}
