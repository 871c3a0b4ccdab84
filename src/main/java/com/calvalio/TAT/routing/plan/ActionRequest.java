/*
 * Drives a bike-share pass dialog as a small state machine held in step. At STEP_PLANS the passes
 * are listed, and a tap on one moves to STEP_AGREEMENT. The positive button then either buys at
 * once for a logged-in member or opens the sign-up form (STEP_SIGNUP). showResult ends in
 * STEP_DONE, where the button only closes the dialog. Each server call runs in an AsyncTask whose
 * result comes back on the main thread to update the shared views, and setLoading toggles the
 * spinner and, through updateButton, the button. Layer, placemark and the unlock flag are read
 * when the dialog is built, so they need to be set before it shows.
 */
package com.calvalio.TAT.routing.plan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.pbsc.PbscAccount;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.pbsc.PBSCError;
import com.calvalio.TAT.model.pbsc.PBSCSignup;
import com.calvalio.TAT.model.pbsc.PBSCSignupData;
import com.calvalio.TAT.model.pbsc.PBSCUser;
import com.calvalio.TAT.model.pbsc.Plan;
import com.calvalio.TAT.plan.PlanAdapter;

import java.util.Date;
import java.util.List;

/**
 * The bike-share dialog PbscAccount opens at a station: the passes for sale, the agreement of the
 * chosen pass, the sign-up form when no member is signed in, the purchase, or the unlock code of a
 * member with a pass (startUnlock). Calls to the server run in the background.
 */
public class ActionRequest extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * The steps in the order the dialog moves through them; updateButton derives the button's
     * visibility, label and enabled state from the current one.
     */
    private static final int STEP_PLANS = 0;
    private static final int STEP_AGREEMENT = 1;
    private static final int STEP_SIGNUP = 2;
    private static final int STEP_DONE = 3;

    private MapLayer layer;
    private MapLayerPlacemark placemark;
    private PBSCUser user;
    /**
     * Set by startUnlock; while true the dialog skips the pass list and fetches an unlock code
     * instead.
     */
    private boolean unlock;

    /**
     * Starts at STEP_PLANS, where the positive button is hidden and a tap on a pass is the only
     * way forward.
     */
    private int step = STEP_PLANS;
    private Plan plan;
    private PlanAdapter planAdapter;
    private PBSCSignup signup;

    private View loading;
    private ListView planList;
    private TextView message;
    private View signupForm;
    private Button actionButton;

    public void setLayer(MapLayer layer) {
        this.layer = layer;
    }

    public void setPlacemark(MapLayerPlacemark placemark) {
        this.placemark = placemark;
    }

    /**
     * The signed-in member, greeted in the title.
     */
    public void setUser(PBSCUser user) {
        this.user = user;
        // The dialog exists only after onCreateDialog, so an earlier call just stores the user and
        // getTitle picks it up when the dialog is built.
        if (getDialog() != null) {
            getDialog().setTitle(getTitle());
        }
    }

    /**
     * Asks for an unlock code at the placemark instead of listing passes.
     */
    public void startUnlock() {
        unlock = true;
        // message is assigned in onCreateDialog; before that only the flag is stored and
        // onCreateDialog starts the fetch, so the code is fetched once either way.
        if (message != null) {
            fetchUnlockCode();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pbsc_action_request, null);
        loading = view.findViewById(R.id.plan_loading);
        planList = (ListView) view.findViewById(R.id.plan_list);
        message = (TextView) view.findViewById(R.id.plan_message);
        signupForm = view.findViewById(R.id.signup_form);

        // A layer color of 0 counts as no color and falls back to main_color; the same tint goes
        // to both the pass list and the sign-up form.
        int color = layer != null && layer.getColor() != 0 ? layer.getColor() : ContextCompat.getColor(getActivity(), R.color.main_color);
        planAdapter = new PlanAdapter(getActivity());
        planAdapter.setTint(color);
        planList.setAdapter(planAdapter);
        planList.setOnItemClickListener(this);
        signup = new PBSCSignup(view, color);

        // The first fetch starts while the dialog is being built, so the spinner shows from the
        // first frame.
        if (unlock) {
            fetchUnlockCode();
        } else {
            fetchPlans();
        }

        // The null listener on the negative button keeps its default of closing the dialog; the
        // positive button's handling is replaced in onStart.
        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(getTitle())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button exists once the dialog is shown; its clicks move through the steps
        // without closing the dialog.
        actionButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        actionButton.setOnClickListener(this);
        updateButton();
    }

    private String getTitle() {
        // A signed-in member's name takes precedence over the layer's name; with neither, the
        // title is null.
        if (user != null) {
            return user.getFullName();
        }
        return layer != null ? layer.getName() : null;
    }

    private void updateButton() {
        if (actionButton == null) {
            return;
        }
        actionButton.setVisibility(step == STEP_PLANS ? View.GONE : View.VISIBLE);
        // Disabled while the spinner shows, so a second tap cannot start a second request.
        actionButton.setEnabled(loading.getVisibility() != View.VISIBLE);
        actionButton.setText(step == STEP_AGREEMENT ? R.string.i_agree : step == STEP_SIGNUP ? R.string.sign_up : R.string.ok);
    }

    private void setLoading(boolean isLoading) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        updateButton();
    }

    private void showResult(String text) {
        // Every outcome, success or error, ends here: the list and the form are hidden, the text
        // goes into the message view, and the button becomes an OK that closes the dialog.
        step = STEP_DONE;
        planList.setVisibility(View.GONE);
        signupForm.setVisibility(View.GONE);
        message.setText(text);
        setLoading(false);
    }

    private void fetchPlans() {
        final Context context = getActivity().getApplicationContext();
        setLoading(true);
        new AsyncTask<Void, Void, List<Plan>>() {
            @Override
            protected List<Plan> doInBackground(Void... params) {
                return PbscAccount.fetchPlans(context);
            }

            @Override
            protected void onPostExecute(List<Plan> plans) {
                // An empty list ends the dialog with a notice instead of showing an empty list.
                if (plans.isEmpty()) {
                    showResult(context.getString(R.string.no_plans_available));
                    return;
                }
                planAdapter.addPlans(plans);
                planList.setVisibility(View.VISIBLE);
                setLoading(false);
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Context context = getActivity().getApplicationContext();
        plan = planAdapter.getItem(position);
        // The chosen pass is stored on the account and handed to the sign-up form, so a later
        // purchase or sign-up is for this pass.
        PbscAccount.getInstance(context).setPlan(plan);
        signup.setPlan(plan);

        step = STEP_AGREEMENT;
        planList.setVisibility(View.GONE);
        // The plan's own agreement summary shows at once, while the full text loads behind the
        // spinner.
        message.setText(context.getString(R.string.plan_agreement, plan.getName(), PlanAdapter.formatPrice(plan.getPrice()), plan.getAgreement()));
        setLoading(true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return PbscAccount.fetchPlanAgreement(context, plan);
            }

            @Override
            protected void onPostExecute(String agreement) {
                // Without the full text the plan's summary stays as the agreement.
                if (agreement != null && agreement.length() > 0) {
                    message.setText(context.getString(R.string.plan_agreement, plan.getName(), PlanAdapter.formatPrice(plan.getPrice()), agreement));
                }
                setLoading(false);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // At STEP_AGREEMENT the tap means the member agrees; the login state then decides between
        // buying at once and asking for an account first.
        if (step == STEP_AGREEMENT) {
            if (PbscAccount.getInstance(getActivity()).isLoggedIn()) {
                purchase();
            } else {
                step = STEP_SIGNUP;
                message.setText(getString(R.string.sign_up_to_buy, plan.getName()));
                signupForm.setVisibility(View.VISIBLE);
                updateButton();
            }
        } else if (step == STEP_SIGNUP) {
            // Invalid fields turn red and the first one takes the focus.
            boolean userValid = signup.validateUserInfo();
            // Sign-up starts only when both the member fields and the card fields pass their
            // checks.
            if (userValid && signup.validateCreditCardInfo()) {
                signUp();
            }
        } else {
            // At STEP_DONE the button only closes the dialog.
            dismiss();
        }
    }

    private void purchase() {
        final Context context = getActivity().getApplicationContext();
        setLoading(true);
        new AsyncTask<Void, Void, Pair<String, Plan>>() {
            @Override
            protected Pair<String, Plan> doInBackground(Void... params) {
                return PbscAccount.purchasePlan(context, layer, plan);
            }

            @Override
            protected void onPostExecute(Pair<String, Plan> result) {
                // A null result shows the generic error. A pair without a plan carries the text to
                // show in first. With a plan, the pass now held is described.
                if (result == null) {
                    showResult(context.getString(R.string.unexpected_error));
                } else if (result.second == null) {
                    showResult(result.first);
                } else {
                    // getPassText reads the account's state after the purchase rather than the
                    // plan in the pair.
                    showResult(getPassText(context));
                }
            }
        }.execute();
    }

    private void signUp() {
        final Context context = getActivity().getApplicationContext();
        setLoading(true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Returns the error to show, or null once the member is signed up.
                PBSCError error = PbscAccount.validateMember(context, signup);
                // A member who fails validation gets the error before any sign-up request is sent.
                if (error != null) {
                    return getErrorText(context, error);
                }
                PBSCSignupData data = PbscAccount.signUp(context, layer, signup);
                if (data == null) {
                    return context.getString(R.string.unexpected_error);
                }
                // A reply without a user is treated as an error; getErrorText falls back to
                // unexpected_error when the reply carries no error either.
                return data.user != null ? null : getErrorText(context, data.error);
            }

            @Override
            protected void onPostExecute(String error) {
                // Here null means success, because the task returns only the text of an error.
                if (error == null) {
                    showResult(getPassText(context));
                } else {
                    // The form stays open so the member can correct it.
                    message.setText(error);
                    setLoading(false);
                }
            }
        }.execute();
    }

    private static String getErrorText(Context context, PBSCError error) {
        if (error == null) {
            return context.getString(R.string.unexpected_error);
        }
        // The formatted message is preferred, with the raw error message as the fallback.
        return error.getFormattedErrorMessage() != null ? error.getFormattedErrorMessage() : error.getErrorMessage();
    }

    private String getPassText(Context context) {
        PbscAccount account = PbscAccount.getInstance(context);
        // Without an active pass the text only says the account is ready, since there is no pass
        // or expiry to show.
        if (!account.hasActivePass()) {
            return context.getString(R.string.pbsc_account_ready);
        }
        // The expiry is shown relative to now through the account's formatter, under the name of
        // the plan chosen in this dialog.
        String expireDate = account.formatRelativeTime(account.getPlanExpiry().getTime());
        return context.getString(R.string.current_pass_name, plan.getName()) + "\n" + context.getString(R.string.expires_date, expireDate);
    }

    private void fetchUnlockCode() {
        final Context context = getActivity().getApplicationContext();
        // Set to STEP_DONE before the fetch, so the only button shown is an OK that closes the
        // dialog and no pass list appears.
        step = STEP_DONE;
        setLoading(true);
        new AsyncTask<Void, Void, Pair<String, Date>>() {
            @Override
            protected Pair<String, Date> doInBackground(Void... params) {
                return PbscAccount.fetchUnlockCode(context, layer, placemark);
            }

            @Override
            protected void onPostExecute(Pair<String, Date> code) {
                if (code == null) {
                    showResult(context.getString(R.string.unexpected_error));
                } else if (code.second == null) {
                    // Without an expiry the text is the server's error.
                    showResult(code.first);
                } else {
                    // The code and its expiry use the same two-line layout as the pass text.
                    String expireDate = PbscAccount.getInstance(context).formatRelativeTime(code.second.getTime());
                    showResult(context.getString(R.string.unlock_code, code.first) + "\n" + context.getString(R.string.expires_date, expireDate));
                }
            }
        }.execute();
    }
}
