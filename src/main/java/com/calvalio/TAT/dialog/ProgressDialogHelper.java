/*
 * Keeps at most one spinner fragment per fragment manager, found by its tag, so repeated calls
 * reuse it. The static methods swap visibility between the spinner and the content view remembered
 * from the last show call.
 */
package com.calvalio.TAT.dialog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The spinner a watch screen shows while the handheld works: show() hides the screen's content and
 * puts the spinner in its root view; setVisible(manager, false) hides the spinner and shows the
 * content, and setVisible(manager, true) shows the spinner over it again.
 */
public class ProgressDialogHelper extends Fragment {
    private static final String TAG = "progress";
    private View content;

    public static void show(FragmentManager manager, View root, View content) {
        ProgressDialogHelper helper = (ProgressDialogHelper) manager.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new ProgressDialogHelper();
            // The root must have an id, because the spinner goes into the container with that id.
            // Running the pending transactions right away makes the fragment findable by its tag
            // at once, so a quick second show doesn't add another.
            manager.beginTransaction().add(root.getId(), helper, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        helper.content = content;
        // INVISIBLE keeps the content's layout space, so nothing moves when the spinner goes away.
        content.setVisibility(View.INVISIBLE);
        if (helper.getView() != null)
            helper.getView().setVisibility(View.VISIBLE);
    }

    public static void setVisible(FragmentManager manager, boolean visible) {
        ProgressDialogHelper helper = (ProgressDialogHelper) manager.findFragmentByTag(TAG);
        if (helper == null || helper.getView() == null)
            return;
        helper.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // Works on the content from the last show call.
        helper.content.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar spinner = new ProgressBar(inflater.getContext());
        // The centring takes effect when the root is a FrameLayout.
        spinner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return spinner;
    }
}
