/*
 * Shows the About screen as an expandable list whose sections come from the about_screen entry of
 * the configuration asset, with every section kept open. onChildClick resolves a tap on a row.
 * Rows without a JSON object open the Legal screen or the privacy page, and the others act on
 * their action's type and value. createFeedbackMail writes the core's debug info to a file and
 * attaches it through a content URI.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.DebugInfoProvider;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.AboutAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.util.AssetTextReader;
import com.calvalio.TAT.util.WebViewLauncher;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The About screen: the sections of configuration.json's about_screen, then the legal rows (data
 * attribution opens the Legal screen, then the privacy policy). A row's action says what a tap does:
 * "review", "share", "email" (feedback with the debug info attached), "phone", or any other type
 * opens its value as a web page.
 */
public class AboutFragment extends BaseScreenFragment implements ExpandableListView.OnChildClickListener {
    /**
     * The main app's download page, the one its share text names.
     */
    private static final String FLAGSHIP_DOWNLOAD_URL = "http://wayfarer.example/download";
    private static final String PRIVACY_POLICY_URL = "http://app.example/privacy";

    private AboutAdapter adapter;
    private Fragment previousFragment;

    public AboutFragment() {
        super(TransitScreen.ABOUT_SCREEN);
    }

    /**
     * The screen shown before this one.
     */
    public void setPreviousFragment(Fragment fragment) {
        this.previousFragment = fragment;
    }

    /**
     * Opens the main app's download page when flagship, otherwise this app's own store page.
     */
    public static void openDownloadPage(boolean flagship, Activity activity) {
        // The market scheme hands the store page to whichever app handles it, using this app's own
        // package name.
        String url = flagship ? FLAGSHIP_DOWNLOAD_URL : "market://details?id=" + activity.getPackageName();
        // startActivity throws ActivityNotFoundException when no app can open the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AboutAdapter(getActivity());
        String config = AssetTextReader.readAssetFile("configuration.json", getActivity());
        try {
            // If the asset isn't valid JSON or lacks about_screen, the adapter keeps no configured
            // sections and the error is logged only in debug builds; a missing sections entry
            // passes null.
            adapter.setSections(new JSONObject(config).getJSONObject("about_screen").optJSONArray("sections"));
        } catch (JSONException e) {
            if (TransitActivity.debugBuild) {
                Log.e("Transit", "Cannot read configuration", e);
            }
        }

        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.about_list);
        list.setAdapter(adapter);
        list.setOnChildClickListener(this);
        // Every section stays open; a tap on a title does nothing.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // Groups are expanded only after the adapter is set, because the count comes from the
        // adapter.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A null object is taken as the legal group, whose rows are told apart by position alone,
        // so row 0 must stay data attribution.
        JSONObject item = adapter.getChildObject(groupPosition, childPosition);
        if (item == null) {
            // The legal group: data attribution, then the privacy policy.
            if (childPosition == 0) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The screen's name serves as both tag and back-stack entry, so Back returns to
                // About.
                transaction.replace(R.id.screen, new LegalScreen(), TransitScreen.LEGAL_SCREEN.name());
                transaction.addToBackStack(TransitScreen.LEGAL_SCREEN.name());
                transaction.commit();
            } else {
                WebViewLauncher.showWebViewWithTitle(getFragmentManager(), PRIVACY_POLICY_URL, getString(R.string.privacy_policy));
            }
            return true;
        }

        JSONObject action = item.optJSONObject("action");
        // Returning false leaves a row without an action to the list's default handling.
        if (action == null) {
            return false;
        }
        // optString gives an empty string for a missing key, so a row with no type reaches the
        // final branch and opens its value as a web page.
        String type = action.optString("type");
        String value = action.optString("value");
        if ("review".equals(type)) {
            // review always opens this app's store page, never the main app's download page.
            openDownloadPage(false, getActivity());
        } else if ("share".equals(type)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share text comes from the core through TransitLib; a null chooser title leaves
            // the system's default title.
            intent.putExtra(Intent.EXTRA_TEXT, TransitLib.getInstance(getActivity()).getShareString());
            startActivity(Intent.createChooser(intent, null));
        } else if ("email".equals(type)) {
            startActivity(Intent.createChooser(createFeedbackMail(value), null));
        } else if ("phone".equals(type)) {
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
        } else {
            WebViewLauncher.showWebView(getFragmentManager(), value);
        }
        return true;
    }

    /**
     * A mail to the address with the debug info written where DebugInfoProvider serves it, and
     * attached; when it can't be written the mail goes without it.
     */
    private Intent createFeedbackMail(String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 is the type mail apps answer to, which narrows the chooser.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // A null path skips the attachment entirely.
        String path = DebugInfoProvider.getDebugInfoPath(getActivity());
        if (path != null) {
            // FileWriter without append replaces any earlier debug file.
            try (FileWriter writer = new FileWriter(path)) {
                writer.write(TransitLib.getInstance(getActivity()).getDebugInfo());
                // The stream extra is added only after the write succeeded, so a failed write
                // never attaches the file.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.calvalio.TAT.debuginfo/Debugging_info.txt"));
            } catch (IOException e) {
                if (TransitActivity.debugBuild) {
                    Log.e("Transit", "Cannot write debug info", e);
                }
            }
        }
        return intent;
    }
}
