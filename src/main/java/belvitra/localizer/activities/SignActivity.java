/*
 * Hosts the sign-in and sign-up fragments in one container and routes back presses between them by
 * the step name held in currentStep. onCreate applies the saved locale, then shows either the
 * sign-in fragment after a logout or the first sign-up step otherwise. Fragments reach shared
 * state through the static toolbar, networkHelper, currentStep and loginType, and move between
 * screens with showFragment, which replaces the container and records the new step.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.signin.SignInFragment;
import app.signin.SignUpStep1Fragment;
import app.util.NetworkChecker;

import belvitra.localizer.R;

import java.util.Locale;

public class SignActivity extends AppCompatActivity {

  /**
   * Static so fragments can reach it through hideToolbar; it points to the view of the most
   * recently created instance.
   */
  public static Toolbar toolbar;

  private SharedPreferences appPreferences,userPreferences;

  public static NetworkChecker networkHelper;

  private String locale = "";

  /**
   * Names the screen on display; onBackPressed switches on it, while showFragment, the cancel
   * dialog and onCreate set it.
   */
  public static String currentStep = "";

  /**
   * Set from the login_type extra only when the activity is not opened after a logout; null when
   * the extra is absent.
   */
  public static String loginType = "";

  @Override
  protected void onDestroy() {

    // Cleared only if it still refers to this activity's view, so destroying an older instance
    // leaves a newer instance's toolbar in place.
    if (toolbar == findViewById(R.id.toolbar)) {
      toolbar = null;
    }

    super.onDestroy();

  }

  @Override
  public void onBackPressed() {

    String type = currentStep;
    // Back walks the flow instead of always closing: each case maps a step to the next screen,
    // while signin and any unknown step clear currentStep and perform the normal back.
    switch(type)
    {
      case "cpu":
        showFragment(new SignUpStep1Fragment(), "signupstep1");
        break;
      case "signin":
        currentStep = "";
        super.onBackPressed();
        break;
      case "change_email":
        showCancelSignUpDialog();
        break;
      case "signupstep1":
      case "password_recorver":
        showSignInFragment();
        break;
      default:
        currentStep = "";
        super.onBackPressed();
        break;

    }

  }

  /**
   * Hides the toolbar.
   */
  public static void hideToolbar() {

    // Valid only between onCreate and onDestroy, while toolbar is not null.
    toolbar.setVisibility(View.GONE);

  }

  /**
   * Replaces the sign container with the given fragment and records the step.
   */
  public void showFragment(Fragment fragment, String step) {

    FragmentTransaction sft = getSupportFragmentManager().beginTransaction();

    //animation
    sft.setCustomAnimations(R.anim.expand_form, R.anim.reduce_form).replace(R.id.sign_container, fragment);

    sft.commit();

    // A null step swaps the fragment but keeps currentStep unchanged.
    if(step != null) {

      currentStep = step;

    }

  }

  public void showSignInFragment() {

    SignInFragment signIn = new SignInFragment();

    showFragment(signIn, "signin");

  }

  public void showCancelSignUpDialog() {

    final View dialogLayout = (View)getLayoutInflater().inflate(R.layout.cancel_sign_up_dialog, null);

    TextView okBtn = dialogLayout.findViewById(R.id.positive_button);
    TextView noBtn = dialogLayout.findViewById(R.id.negative_button);

    final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
    dialog.setContentView(dialogLayout);
    // Unlike OK, cancelling or No keeps the current step and screen.
    dialog.setCancelable(true);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.show();

    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        dialog.dismiss();

        //back to sign in
        SignInFragment signInFragment = new SignInFragment();

        // Replaces without the animations showFragment uses, and sets currentStep directly.
        FragmentTransaction sft = getSupportFragmentManager().beginTransaction();

        sft.replace(R.id.sign_container, signInFragment);

        sft.commit();

        currentStep = "signin";

      }
    });

    noBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        dialog.dismiss();

      }
    });

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);


    appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
    userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

    locale = appPreferences.getString("locale","");

    //locale
    Configuration configuration = new Configuration();
    switch(locale) {
      case "fr":
        configuration.locale = Locale.FRENCH;
        getResources().updateConfiguration(configuration ,null);
        break;
      case "en":
        configuration.locale = Locale.ENGLISH;
        getResources().updateConfiguration(configuration ,null);
        break;
    }
//locale
    setContentView(R.layout.activity_sign);

    networkHelper = new NetworkChecker(this);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Intent intent = getIntent();

    // An int extra logout equal to 1 means the activity was opened after a logout: the launcher
    // badge count is cleared and sign-in is shown.
    if(intent.getIntExtra("logout", 0) == 1) {

      //delete badge icon
      me.leolin.shortcutbadger.ShortcutBadger.removeCount(this);

      //switch to sign in fragment
      SignInFragment signIn = new SignInFragment();

      FragmentTransaction sft = getSupportFragmentManager().beginTransaction();

      sft.replace(R.id.sign_container, signIn);

      sft.commit();

      currentStep = "signin";

    } else {

      loginType = intent.getStringExtra("login_type");

      SignUpStep1Fragment signUp = new SignUpStep1Fragment();

      FragmentTransaction sft = getSupportFragmentManager().beginTransaction();

      sft.replace(R.id.sign_container, signUp);

      sft.commit();

      // Set by hand because this transaction bypasses showFragment; back from here returns to
      // sign-in.
      currentStep = "signupstep1";

    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    // The up arrow follows the same step-based back logic, and super still runs afterwards.
    if (id == android.R.id.home) onBackPressed();

    return super.onOptionsItemSelected(item);

  }

}
