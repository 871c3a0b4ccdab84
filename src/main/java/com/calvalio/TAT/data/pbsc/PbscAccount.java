/*
 * Acts as a single shared bike-share account layer. It keeps the username, password, member id and
 * current plan in the layer's preferences, and builds API sources that carry the API key and those
 * credentials. It drives sign-in, plan purchase and unlock-code flows from a placemark's
 * bottom-sheet menu. The static helpers make the HTTP calls through the shared instance, and on
 * success they write results back into it through saveUser and savePlan. showMenu records the
 * fragment manager that every later ActionRequest dialog is shown with, so it has to run before
 * handleMenuClick, openUnlockPage or showPurchaseSheet.
 */
package com.calvalio.TAT.data.pbsc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.ApiResponse;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.layer.LoginMapLayer;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAction;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.pbsc.PBSCError;
import com.calvalio.TAT.model.pbsc.PBSCSignup;
import com.calvalio.TAT.model.pbsc.PBSCSignupData;
import com.calvalio.TAT.model.pbsc.PBSCUser;
import com.calvalio.TAT.model.pbsc.Plan;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.routing.plan.ActionRequest;
import com.calvalio.TAT.ui.LoginDialog;
import com.calvalio.TAT.ui.LoginListener;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbscAccount extends LoginMapLayer {
	/**
	 * Created lazily by getInstance with the first context passed in; later calls return the same
	 * object and ignore their context.
	 */
	private static PbscAccount instance;
	/**
	 * Server clock minus local clock in milliseconds, overwritten on every fetchUnlockCode call;
	 * for example, a server 5000 ms ahead gives 5000.
	 */
	public static long serverTimeOffset = 0;
	public static long pendingTimeOffset = 0;

	public static PbscAccount getInstance(Context context) {
		if(instance == null) {
			instance = new PbscAccount(context);
		}
		return instance;
	}

	String password = "password";
	private int purchaseMenuId;
	private Plan plan;
	private String planName;
	private long planExpireTime;
	/**
	 * Field initializers run after the super constructor, so the layer's preferences already exist
	 * here; -1 means no member is stored.
	 */
	private int memberId = getPreferences().getInt("pbsc_member_id", -1);
	private FragmentManager fragmentManager;

	private PbscAccount(Context context) {
		super(context, "pbsc");

		// Stays null when nothing was saved, which keeps isLoggedIn false until a sign-in
		// succeeds.
		password = getPreferences().getString("pbsc_password", null);
		planName = getPreferences().getString("pbsc_plan_name", null);
		// -1 marks "no plan known" for getPlanExpiry and isPlanActive.
		planExpireTime = getPreferences().getLong("pbsc_plan_expire", -1);

		// A fixed id for the "sign in" menu entry, which handleMenuClick compares each click
		// against.
		purchaseMenuId = generateId();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Plan getPlan() {
		return plan;
	}

	public void setPlan(Plan plan) {
		this.plan = plan;
	}

	@Override
	public boolean shouldShow(MapLayer layer, MapLayerPlacemark placemark) {
		return true;
	}

	@Override
	public void refreshLayer(final MapLayer layer) {
		// Re-authenticates in the background only when already logged in, so fetchUser refreshes
		// the saved member and plan; listeners then get the current login state, and the returned
		// user is not used.
		AsyncTask<Void, Void, PBSCUser> task = new AsyncTask<Void, Void, PBSCUser>() {
			@Override
			protected PBSCUser doInBackground(Void ... params) {
				return isLoggedIn() ? PbscAccount.fetchUser(getContext()) : null;
			}

			@Override
			protected void onPostExecute(PBSCUser user) {
				for (MapLayerListener listener : getListeners()) {
					listener.onLayerEvent(layer, isLoggedIn());
				}
			}
		};
		task.execute();
	}

	@Override
	public void showMenu(Activity activity, final MapLayer layer, final MapLayerPlacemark placemark) {
		BottomSheet.Builder sheetBuilder = new BottomSheet.Builder(activity);

		// The fragment manager is kept on the shared instance
		if (activity instanceof FragmentActivity) {
			// Stored on the shared instance because every ActionRequest dialog is shown with it; a
			// non-fragment activity leaves the previous value in place.
			instance.fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
		}

		for (MapLayerAction action : placemark.getModelInfo().getActions()) {
			// With an active pass, only unlock actions that carry at least one argument get an
			// entry, under a title with the plan name and expiry. Otherwise the purchase action is
			// listed, plus a sign-in entry when logged out.
			if (hasActivePass()) {
				if (!action.getId().equalsIgnoreCase("-pbsc-unlock") || action.getArgs().size() <= 0)
					continue;
				// Ids are regenerated each time the menu is built and stored on the action, which
				// is how handleMenuClick maps a click back to its action.
				action.setMenuId(generateId());
				sheetBuilder.sheet(action.getMenuId(), action.getTitle());
				String expireDate = formatRelativeTime(planExpireTime);
				sheetBuilder.title(getContext().getString(R.string.current_pass_name, planName) + "\n" + getContext().getString(R.string.expires_date, expireDate));
			} else if (action.getId().equalsIgnoreCase("-pbsc-purchase")) {
				action.setMenuId(generateId());
				sheetBuilder.sheet(action.getMenuId(), action.getTitle());

				String pass_text;
				if(!isLoggedIn()) {
					sheetBuilder.sheet(purchaseMenuId, getContext().getString(R.string.sign_in));
					pass_text = getContext().getString(R.string.no_active_pass_purchase_or_sign_in, layer.getName());
				} else {
					pass_text = getContext().getString(R.string.no_active_pass_purchase);
				}
				sheetBuilder.title(pass_text);
			}
		}
		sheetBuilder.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int menuId) {
				handleMenuClick(menuId, layer, placemark);
			}
		});

		BottomSheet sheet = sheetBuilder.build();
		// Cancel is added after build, in its own group, so it always appears below the action
		// entries.
		sheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
		sheet.show();
		TextView title = (TextView) sheet.findViewById(R.id.bottom_sheet_title);
		if (title != null) {
			// The active-pass title joins two lines with "\n", so the title view must not be
			// forced to one line.
			title.setSingleLine(false);
		}
	}

	public int getMemberId() {
		return memberId;
	}

	public Date getPlanExpiry() {
		return planExpireTime != -1 ? new Date(planExpireTime) : null;
	}

	@Override
	public boolean isLoggedIn() {
		// All three parts are needed: signOut sets memberId to -1 and the password to "", so a
		// signed-out account fails here even though the password is not null.
		return super.isLoggedIn() && password != null && memberId != -1;
	}

	public boolean isPlanActive() {
		// Expiry is in epoch milliseconds and must still be in the future.
		return planExpireTime > System.currentTimeMillis() && planExpireTime != -1;
	}

	public boolean hasActivePass() {
		return isLoggedIn() && isPlanActive();
	}

	@Override
	public void onPlacemarkSelected(final MapLayer layer, LatLng position, final MapLayerPlacemark placemark) {
		// The position is ignored; selecting a placemark always opens the sign-in dialog for this
		// layer.
		LoginListener loginListener = new LoginListener() {
			@Override
			public void onSubmit(final DialogInterface dialog, String login, String password) {
				setUsername(login);
				// The credentials must be in memory before fetchUser runs, because createApiSource
				// reads them when it builds the request.
				PbscAccount.this.password = password;

				AsyncTask<Void, Void, PBSCUser> task = new AsyncTask<Void, Void, PBSCUser>() {
					@Override protected PBSCUser doInBackground(Void ... params) {
						return PbscAccount.fetchUser(getContext());
					}

					protected void onPostExecute(PBSCUser user) {
						notifyResult(user);
					}

					protected void notifyResult(PBSCUser user) {
						if (user != null) {
							AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string
										   .stats_sharing, R.string
										   .stats_sharing_sign_in, layer.getName());

							StatsTracker.getInstance(getContext()).trackEvent(layer, null, "sign-in-successful");

							// The dialog is dismissed either way; the plan list only opens when
							// there is a placemark to act on.
							if (placemark != null) {
								dialog.dismiss();
								showPurchaseSheet(user, layer, placemark);
							} else {
								dialog.dismiss();
							}

							// After a non-null user, saveUser has stored the member id, so
							// isLoggedIn normally reports SUCCESS to each listener.
							for (MapLayerListener listener : getListeners()) {
								listener.onActionStatusChanged(layer, null, isLoggedIn() ? CarActionablePlacemarkService
										.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR);
							}
						} else {
							if (dialog instanceof LoginDialog) {
								// A failed login clears the in-memory password and, through
								// signOut, the stored credentials and plan, so a bad attempt
								// leaves no partial login. This only happens when the dialog is a
								// LoginDialog.
								PbscAccount.this.password = null;
								signOut(null);
								((LoginDialog) dialog).showInvalidCredentials();

								AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string
											   .stats_sharing, R.string
											   .stats_sharing_sign_in_error, layer.getName());
							}
						}
					}
				};
				task.execute();
			}
		};
		showSignInDialog(loginListener, layer);
	}

	public void showPurchaseSheet(PBSCUser user, MapLayer layer, MapLayerPlacemark placemark) {
		ActionRequest action = new ActionRequest();
		action.setLayer(layer);
		action.setPlacemark(placemark);
		// Uses the fragment manager recorded by showMenu; the user is attached after the dialog is
		// shown.
		action.show(fragmentManager, "plan_list");
		action.setUser(user);
	}

	@Override
	public void signOut(MapLayer layer) {
		super.signOut(layer);

		// apply writes asynchronously, but the in-memory fields below are reset at once, so
		// isLoggedIn is already false when this method returns.
		getPreferences().edit()
						.remove("pbsc_member_id")
						.remove("pbsc_password")
						.remove("pbsc_plan_name")
						.remove("pbsc_plan_expire")
						.apply();

		this.password = "";
		this.memberId = -1;
		this.planExpireTime = -1;
		this.planName = "";
	}

	private void saveUser(PBSCUser user) {
		// The password persisted is whatever is in memory, which the sign-in or sign-up path set
		// before this call.
		memberId = user.getId();
		getPreferences().edit()
						.putInt("pbsc_member_id", memberId)
						.putString("pbsc_password", password)
						.apply();

		// Without a plan in the response, the previously saved plan name and expiry are kept.
		if (user.getPlan() != null) {
			savePlan(user.getPlan());
		}
	}


	private void savePlan(Plan plan) {
		planName = plan.getName();
		// Stored as epoch milliseconds, the same unit isPlanActive compares with the current time.
		planExpireTime = plan.getEndTime().getTime();
		getPreferences().edit()
						.putString("pbsc_plan_name", planName)
						.putLong("pbsc_plan_expire", planExpireTime)
						.apply();
	}

	private void handleMenuClick(int menuId, final MapLayer layer, final MapLayerPlacemark placemark) {
		// The sign-in entry opens the login dialog
		if (menuId == purchaseMenuId) {
			onPlacemarkSelected(layer, null, placemark);
		} else {
			// The first action whose stored menu id matches wins; clicks that match nothing, such
			// as Cancel, do nothing.
			for (MapLayerAction action : placemark.getModelInfo().getActions()) {
				if (menuId == action.getMenuId()) {
					if (action.getId().equalsIgnoreCase("-pbsc-unlock")) {
						openUnlockPage(layer, placemark);
					} else if (action.getId().equalsIgnoreCase("-pbsc-purchase")) {
						trackPurchaseAttempt(layer, placemark);
					}
					break;
				}
			}
		}
	}

	private void openUnlockPage(MapLayer layer, MapLayerPlacemark placemark) {
		ActionRequest action = new ActionRequest();
		action.setLayer(layer);
		action.setPlacemark(placemark);
		action.show(fragmentManager, "plan_list");
		action.startUnlock();
	}

	private void trackPurchaseAttempt(MapLayer layer, MapLayerPlacemark placemark) {
		ActionRequest action = new ActionRequest();
		action.setLayer(layer);
		action.setPlacemark(placemark);
		action.show(fragmentManager, "plan_list");

		StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "purchase-plan-attempt");
	}

	private BaseOnlineSource createApiSource() {
		// Default headers are turned off, so the API key header is the only one added here;
		// credentials are attached only when both username and password are set.
		BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
		source.setUseDefaultHeaders(false);
		source.getHeaders().add(new Pair<>("X-API-KEY", PbscEndpoints.apiKey));
		if (getUsername() != null && password != null) {
			source.setCredentials(getUsername(), password);
		}
		return source;
	}

	public static PBSCUser fetchUser(Context context) {
		// Only status 200 counts as success, and it also persists the member id, password and
		// plan. Any other status, or any exception, returns null.
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();

		try {
			ApiResponse response = source.get(PbscEndpoints.authenticateUrl);
			if (response.getStatusCode() == 200) {
				PBSCUser user = new PBSCUser(response.toJsonObject());
				PbscAccount.getInstance(context).saveUser(user);
				return user;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static PBSCError validateMember(Context context, PBSCSignup signup) {
		// Returns null both when validation passes and when an exception occurs; an error object
		// comes back only for a non-200 response.
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		source.setContentType("application/json");

		try {
			String postData = signup.buildUserJson().toString();
			ApiResponse response = source.post(PbscEndpoints.validateMemberUrl, postData);
			if (response.getStatusCode() != 200) {
				return new PBSCError(response.toJsonObject(), context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static PBSCSignupData signUp(Context context, MapLayer layer, PBSCSignup signup) {
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		source.setContentType("application/json");

		try {
			// Falls back to the plan chosen earlier through setPlan.
			if(signup.getPlan() == null) {
				signup.setPlan(PbscAccount.getInstance(context).getPlan());
			}

			String postData = signup.buildSignupJson().toString();
			ApiResponse response = source.post(PbscEndpoints.signUpUrl, postData);

			PBSCSignupData signupData = new PBSCSignupData();

			// 200 and 201 both count as success. The form's email and password are set before
			// saveUser so that the new password is the one persisted.
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
				PBSCUser user = new PBSCUser(response.toJsonObject());
				PbscAccount.getInstance(context).setUsername(signup.getEmail().getText().toString());
				PbscAccount.getInstance(context).setPassword(signup.getPassword().getText().toString());
				PbscAccount.getInstance(context).saveUser(user);

				signupData.user = user;

				JSONObject itemPurchased = buildPurchaseAnalytics(user.getPlan());
				StatsTracker.getInstance(context).trackEvent(layer, null, "sign-up-success");
				StatsTracker.getInstance(context).trackEventWithProperties(layer, null, "purchase-plan-successful", itemPurchased);

			} else {
				signupData.error = new PBSCError(response.toJsonObject(), context);
			}
			// Holds either a user or an error; null is returned only when an exception was thrown.
			return signupData;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static List<Plan> fetchPlans(Context context) {
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		List<Plan> planList = new ArrayList<>();
		try {
			ApiResponse response = source.get(PbscEndpoints.plansUrl);
			// Any status below 300 is accepted; array entries that are not objects are skipped,
			// and any failure yields an empty list rather than null.
			if(response.getStatusCode() < 300) {
				JSONArray planJsonArray = response.toJsonArray();
				for(int i = 0; i < planJsonArray.length(); i++) {
					JSONObject planJson = planJsonArray.optJSONObject(i);
					if(planJson != null) {
						planList.add(new Plan(planJson));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return planList;
	}

	public static String fetchPlanAgreement(Context context, Plan plan) {
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		// Stays empty on failure; optString also gives an empty string when "fullText" is absent.
		String agreement = "";

		try {
			ApiResponse response = source.get(PbscEndpoints.planAgreementUrl(plan.getId()));
			if(response.getStatusCode() < 300) {
				JSONObject agreementJson = response.toJsonObject();
				agreement = agreementJson.optString("fullText");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return agreement;
	}

	/**
	 * The first element is an error message and the second the new active plan. A status of 300 or
	 * more returns only the message, while a success without a "plan" object, or an exception,
	 * returns null.
	 */
	public static Pair<String, Plan> purchasePlan(Context context, MapLayer layer, Plan plan) {
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		source.setContentType("application/json");

		try {
			JSONObject purchaseJson = new JSONObject();
			purchaseJson.put("planId", plan.getId());
			purchaseJson.put("agreementId", plan.getAgreementId());

			String postData = purchaseJson.toString();
			// Uses the stored member id, which is -1 when no account is signed in.
			ApiResponse response = source.post(PbscEndpoints.planUrl(PbscAccount.getInstance(context).getMemberId()), postData);
			JSONObject responseJson = response.toJsonObject();
			if (response.getStatusCode() >= 300) {
				return new Pair<>(responseJson.optString("errorMessage"), null);
			}

			JSONObject activePlanJson = responseJson.optJSONObject("plan");
			if(activePlanJson != null) {
				Plan activePlan = new Plan(activePlanJson);
				PbscAccount.getInstance(context).savePlan(activePlan);

				// Analytics report the plan that was requested, not the one returned by the
				// server.
				JSONObject itemPurchased = buildPurchaseAnalytics(plan);
				StatsTracker.getInstance(context).trackEventWithProperties(layer, null, "purchase-plan-successful", itemPurchased);

				return new Pair<>(null, activePlan);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Pair<String, Date> fetchUnlockCode(Context context, MapLayer layer, MapLayerPlacemark placemark) {
		StatsTracker.getInstance(context).trackEvent(layer, placemark, "unlock-code-attempt");

		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		source.setContentType("application/json");

		try {
			// Refreshed on every request; fetchServerTimeOffset returns 0 on failure, and the
			// server's expiry is then used unshifted.
			PbscAccount.serverTimeOffset = PbscAccount.fetchServerTimeOffset(context);

			JSONObject codeRequestJson = new JSONObject();
			// The placemark id must be numeric; otherwise parseInt throws, the catch below handles
			// it and null is returned.
			codeRequestJson.put("stationId", Integer.parseInt(placemark.getId()));
			codeRequestJson.put("count", 1);

			String postData = codeRequestJson.toString();
			ApiResponse response = source.post(PbscEndpoints.rideCodesUrl(PbscAccount.getInstance(context).getMemberId()), postData);
			JSONObject responseJson = response.toJsonObject();
			if(response.getStatusCode() < 300) {
				JSONArray rideCodeArray = responseJson.optJSONArray("codes");
				// Only the first code is used; a missing "codes" array throws, and the catch turns
				// that into a null result.
				JSONObject rideCodeJson = rideCodeArray.optJSONObject(0);

				String codeExpiryString = rideCodeJson.optString("expiresAt", null);

				// Defaults to now, so a missing or unparseable expiry makes the code look already
				// expired.
				Date codeExpiry = new Date();

				if (codeExpiryString != null) {
					try {
						// Everything from the first dot onward is cut, so fractional seconds fit
						// the seconds-only pattern below.
						int msIndex = codeExpiryString.indexOf(".");
						codeExpiryString = msIndex != -1 ? codeExpiryString.substring(0, msIndex) : codeExpiryString;

						// The pattern expects a space between date and time. For example, with an
						// offset of 5000, a server expiry of 12:00:05 UTC becomes 12:00:00 on the
						// local clock.
						SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						longFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

						// Shift the server expiry time onto the local clock
						codeExpiry = new Date(longFormat.parse(codeExpiryString).getTime() - serverTimeOffset);
						StatsTracker.getInstance(context).trackEvent(layer, placemark, "unlock-code-successful");
					} catch (ParseException pe) {
						pe.printStackTrace();
					}
				}

				return new Pair<>(rideCodeJson.optString("code"), codeExpiry);
			} else {
				PBSCError error = new PBSCError(responseJson, context);
				return new Pair<>(error.getFormattedErrorMessage(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	public static long fetchServerTimeOffset(Context context) {
		BaseOnlineSource source = PbscAccount.getInstance(context).createApiSource();
		source.setContentType("application/json");

		try {
			ApiResponse response = source.get(PbscEndpoints.serverTimeUrl);
			JSONObject responseJson = response.toJsonObject();
			if(response.getStatusCode() < 300) {
				String serverTimeString = responseJson.optString("serverTime", null);
				if(serverTimeString != null) {
					long serverTime;

					SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					longFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

					serverTime = longFormat.parse(serverTimeString).getTime();
					long localTime = new Date().getTime();
					// Positive when the server is ahead: server 12:00:05 and local 12:00:00 give
					// 5000.
					return serverTime - localTime;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String formatRelativeTime(long time) {
		// Times within two days read as a relative day plus the time, for example "tomorrow,
		// 14:00"; later times show a date. The resolution is one day, and abbreviated forms are
		// used.
		return DateUtils.getRelativeDateTimeString(getContext(), time, DateUtils.DAY_IN_MILLIS, 2* DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * A JSONException is swallowed, so the returned object may be only partly filled.
	 */
	private static JSONObject buildPurchaseAnalytics(Plan plan) {
		JSONObject itemPurchased = new JSONObject();
		try {
			itemPurchased.put("item_name", plan.getName());
			itemPurchased.put("item_count", 1);
			itemPurchased.put("total_amount", plan.getAmount());
		} catch (JSONException e) { }
		return itemPurchased;
	}
}
