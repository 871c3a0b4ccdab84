/*
 * Builds a sign-in dialog from a layout with username and password fields, a message line and a
 * logo, and hands submitted credentials to a listener without closing itself. The constructor
 * registers the sign-in and cancel buttons, and onCreate, which runs once the buttons exist,
 * colors them and replaces the sign-in click handling. setLogo loads a logo and stores an accent
 * color that tints the field backgrounds and, if set before onCreate, the sign-in text;
 * showInvalidCredentials turns the message line into an error.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.pbsc.PBSCSignup;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;

public class LoginDialog extends AlertDialog {
  LoginListener listener;

  EditText usernameField;
  EditText passwordField;
  private ImageView logoView;
  private int accentColor;
  private TextView messageView;

  public LoginDialog(Context context, int themeResourceId, LoginListener listener) {
    super(context, themeResourceId);

    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.login_dialog, null);

    logoView = (ImageView) dialogView.findViewById(R.id.login_logo);
    messageView = (TextView) dialogView.findViewById(R.id.login_message);
    usernameField = (EditText) dialogView.findViewById(R.id.login_username);
    passwordField = (EditText) dialogView.findViewById(R.id.login_password);

    this.listener = listener;

    applyAccentColor();

    super.setView(dialogView);

    // The empty handler only registers the labeled button; its click handling is replaced in
    // onCreate.
    super.setButton(DialogInterface.BUTTON_POSITIVE, super.getContext().getString(R.string.sign_in), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    super.setButton(DialogInterface.BUTTON_NEGATIVE, super.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // getButton returns the buttons only after super.onCreate has built the dialog content.
    super.onCreate(savedInstanceState);

    int color = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
    super.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);

    // An accent color of zero means none was set, which leaves the theme's button color.
    if (accentColor != 0) {
      super.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
    }

    // Setting the button's own click listener bypasses the dialog's automatic dismissal, so the
    // dialog stays open and the listener decides whether to dismiss it. The username is trimmed,
    // but the password is passed as typed.
    super.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener != null) {
          String username = usernameField.getText().toString().trim();
          String password = passwordField.getText().toString();
          listener.onSubmit(LoginDialog.this, username, password);
        }
      }
    });
  }

  public void setLogo(String logoUrl, int color) {
    RouteImageUtility.loadImageIntoView(super.getContext(), logoUrl, RouteImageType.AUTOMATIC, logoView);

    this.accentColor = color;

    if (usernameField != null) {
      applyAccentColor();
    }
  }

  public void showInvalidCredentials() {
    messageView.setText(R.string.invalid_username_password);
    messageView.setTextColor(ContextCompat.getColor(super.getContext(), R.color.error));
  }

  private void applyAccentColor() {
    if (accentColor != 0) {
      ColorStateList tintList = PBSCSignup.createTintList(usernameField.getContext(), accentColor);
      ViewCompat.setBackgroundTintList(usernameField, tintList);
      ViewCompat.setBackgroundTintList(passwordField, tintList);
    }
  }
}
