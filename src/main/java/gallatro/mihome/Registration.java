/*
 * Collects a new account's first name, last name, email, password with its confirmation, and an
 * optional electricity unit price, and checks each required field when it loses focus.
 * fieldFocusListener keeps one validity flag per required field and, after every check, recomputes
 * formValid and rebuilds the action bar, where onCreateOptionsMenu adds a done item only while all
 * five flags hold. Choosing that item sends the values to TermsAndConditions for a result, which
 * onActivityResult turns into a message dialog or a return to Welcome. CurrencyWatcher rewrites
 * the price as locale currency on each edit, and showPopup and foundIt fade a popup in over the
 * dimmed form and back out.
 */
package gallatro.mihome;

import app.ui.MessageDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import network.AppPrefs;
import network.VolleyApplication;

public class Registration extends AppCompatActivity {

    /**
     * Floating labels above the fields: each is shown when its field gains focus and hidden when
     * the field is left blank.
     */
    private TextView nameLabel;
    private TextView lastNameLabel;
    private TextView emailLabel;
    private TextView passwordLabel;
    private TextView confirmPasswordLabel;
    private TextView unitPriceLabel;


    /**
     * formValid is recomputed from the five flags below on every focus loss, and it alone decides
     * whether onCreateOptionsMenu adds the done item. The unit price has no flag, so it never
     * blocks the form.
     */
    private boolean formValid = false;
    private boolean nameValid = false;
    private boolean lastNameValid = false;
    private boolean emailValid = false;
    private boolean passwordValid = false;
    private boolean confirmPasswordValid = false;


    /**
     * Loaded in onCreate. The full fades act on unitPopup, and the partial fades dim and restore
     * the container behind it.
     */
    private Animation fadeOutPartialAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private Animation fadeInPartialAnim;

    private EditText nameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText unitPriceField;

    /**
     * afterTextChanged ignores any text equal to this value before doing any work.
     */
    private String lastFormattedPrice = "";


    /**
     * doneRequestCode is also the menu item id of the done action. Both constants are 99, so the
     * check against doneRequestCode in onActivityResult also accepts the result of the request
     * started with termsRequestCode.
     */
    private final int doneRequestCode = 99;
    private final int termsRequestCode = 99;

    /**
     * Attached to unitPopup in onCreate. Once the popup loses focus it is faded out through
     * foundIt, so showPopup must give it focus for it to stay open.
     */
    View.OnFocusChangeListener popupFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus == false) {
                foundIt(null);
            }
        }
    };


    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Returns true when the popup was visible and a close was started, which lets onBackPressed
     * consume the key. The popup is set GONE only later, by fadeOutAnim's end listener, so it
     * still reads as VISIBLE while fading.
     */
    public boolean foundIt(View view) {
        if (this.findViewById(R.id.unitPopup).getVisibility() == View.VISIBLE) {
            findViewById(R.id.container).startAnimation(fadeInPartialAnim);
            findViewById(R.id.unitPopup).startAnimation(fadeOutAnim);
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK shows the text of the "result" extra in a MessageDialog and leaves the form
        // open. RESULT_CANCELED goes back to Welcome instead.
        if (requestCode == doneRequestCode) {
            if (resultCode == RESULT_OK) {
                MessageDialog dialog = new MessageDialog(this, data.getStringExtra("result"));
                dialog.show();
            }
            if (resultCode == RESULT_CANCELED) {

                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing Welcome in the
                // task, this one included, and accountCreated is passed as true.
                Intent welcomeIntent = new Intent(this, Welcome.class);
                welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                welcomeIntent.putExtra("accountCreated", true);
                startActivity(welcomeIntent);
            }
        }


    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup. It leaves the activity only when no popup is showing.
        if (foundIt(null) == false)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);


        // getSupportActionBar returns null when the theme has no action bar, so this setup
        // requires a theme that provides one.
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.title_activity_registration);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        nameField = (EditText) findViewById(R.id.editName);

        lastNameField = (EditText) findViewById(R.id.editLastName);
        emailField = (EditText) findViewById(R.id.editEmail);
        passwordField = (EditText) findViewById(R.id.editPassword);
        confirmPasswordField = (EditText) findViewById(R.id.editConfirmPassword);
        unitPriceField = (EditText) findViewById(R.id.editElectricityUnit);

        nameLabel = (TextView) findViewById(R.id.textName);
        lastNameLabel = (TextView) findViewById(R.id.textLastName);
        emailLabel = (TextView) findViewById(R.id.textEmail);
        passwordLabel = (TextView) findViewById(R.id.textPassword);
        confirmPasswordLabel = (TextView) findViewById(R.id.textConfirmPassword);
        unitPriceLabel = (TextView) findViewById(R.id.textElectricityUnit);


        // The price label's hint is the stored currency symbol, a space, and then the hint string
        // resource.
        String hint = VolleyApplication.getHelper().getCurrencySymbol();
        hint += " " + getString(R.string.hint_electricity_unit);

        unitPriceLabel.setHint(hint);
        // The watcher reformats every edit as currency; see CurrencyWatcher.
        unitPriceField.addTextChangedListener(new CurrencyWatcher());


        // All six fields share one listener that branches on the view id. A new field needs both a
        // registration here and a branch in fieldFocusListener.
        nameField.setOnFocusChangeListener(fieldFocusListener);
        lastNameField.setOnFocusChangeListener(fieldFocusListener);
        emailField.setOnFocusChangeListener(fieldFocusListener);
        passwordField.setOnFocusChangeListener(fieldFocusListener);
        confirmPasswordField.setOnFocusChangeListener(fieldFocusListener);
        unitPriceField.setOnFocusChangeListener(fieldFocusListener);

        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutPartialAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_partial);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInPartialAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_partial);

        // The popup and arrow are set GONE only after the fade-out ends, so they stay drawn while
        // fading.
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.unitPopup).setVisibility(View.GONE);
                findViewById(R.id.arrowButton).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Focus is requested again when the fade-in ends, because the popup closes itself on focus
        // loss through popupFocusListener.
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.unitPopup).requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        findViewById(R.id.unitPopup).setOnFocusChangeListener(popupFocusListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);

        // This runs again after every supportInvalidateOptionsMenu call from the focus listener,
        // so the done item appears or disappears as formValid changes.
        if (formValid) {
            MenuItem menuItem = menu.add(Menu.NONE, doneRequestCode, Menu.NONE, getString(R.string.done));
            menuItem.setIcon(R.drawable.ic_done);
            // 5 is SHOW_AS_ACTION_IF_ROOM (1) combined with SHOW_AS_ACTION_WITH_TEXT (4).
            MenuItemCompat.setShowAsAction(menuItem, 5);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The done item was added with doneRequestCode as its id, so this branch handles it. Other
        // items, such as the home button, go to the superclass.
        if (id == doneRequestCode) {

            // Names, email and password travel as intent extras to TermsAndConditions, which
            // reports back through onActivityResult.
            Intent termsIntent = new Intent(this, TermsAndConditions.class);

            termsIntent.putExtra("first_name", nameField.getText().toString());
            termsIntent.putExtra("last_name", lastNameField.getText().toString());
            termsIntent.putExtra("password", passwordField.getText().toString());
            termsIntent.putExtra("email_address", emailField.getText().toString());
            // Drops the currency symbol and spacing added by CurrencyWatcher, keeping digits and
            // separators. An empty field sends an empty price.
            if (!unitPriceField.getText().toString().equals("")) {
                // For example, "£1,234.56" becomes "1,234.56", and a locale that writes "1.234,56
                // €" keeps its own separators as "1.234,56".
                termsIntent.putExtra("unit_price", unitPriceField.getText().toString().replaceAll("[^\\p{Nd},.]", ""));
            } else {
                termsIntent.putExtra("unit_price", "");
            }

            startActivityForResult(termsIntent, termsRequestCode);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Hides the keyboard using nameField's window token, dims the form, and sets the popup and
     * arrow VISIBLE before starting the fade-in, because an animation on a GONE view is not drawn.
     * The focus request is needed so that a later loss of focus closes the popup through
     * popupFocusListener.
     */
    public void showPopup(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        findViewById(R.id.container).startAnimation(fadeOutPartialAnim);
        findViewById(R.id.unitPopup).setVisibility(View.VISIBLE);
        findViewById(R.id.arrowButton).setVisibility(View.VISIBLE);
        findViewById(R.id.unitPopup).startAnimation(fadeInAnim);
        findViewById(R.id.unitPopup).requestFocus();

    }

    /**
     * Whitespace-only text counts as empty. For example, "  " fails and " a " passes.
     */
    public boolean isFieldFilled(EditText field) {
        return !field.getText().toString().trim().equalsIgnoreCase("");
    }


    /**
     * When a field loses focus, that field is validated and the menu is refreshed. When a field
     * gains focus, its label is revealed.
     */
    View.OnFocusChangeListener fieldFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            int id = view.getId();
            if (hasFocus == false) {
                //Has lost focus!

                if (id == R.id.editName) {

                    nameValid = isFieldFilled(nameField);

                    if (nameValid == false) {
                        nameField.setError(getString(R.string.error_name_blank));
                        nameLabel.setVisibility(View.INVISIBLE);
                    }


                } else if (id == R.id.editLastName) {

                    lastNameValid = isFieldFilled(lastNameField);

                    if (lastNameValid == false) {
                        lastNameField.setError(getString(R.string.error_last_name_blank));
                        lastNameLabel.setVisibility(View.INVISIBLE);
                    }

                } else if (id == R.id.editEmail) {
                    emailValid = isFieldFilled(emailField);

                    if (emailValid == false) {
                        emailField.setError(getString(R.string.error_email_blank));
                        emailLabel.setVisibility(View.INVISIBLE);
                    }

                    // This pattern check runs after the blank check and overwrites emailValid, so
                    // the flag ends up as the pattern result. A blank address also fails the
                    // pattern, so its blank error is replaced by the invalid-email error.
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim()).matches()) {
                        emailField.setError(getString(R.string.error_email_invalid));
                        emailValid = false;
                    } else
                        emailValid = true;


                } else if (id == R.id.editPassword) {

                    passwordValid = isFieldFilled(passwordField);

                    if (passwordValid == false) {
                        passwordField.setError(getString(R.string.error_password_blank));
                        passwordLabel.setVisibility(View.INVISIBLE);
                    }
                    // Leaving the password field rechecks a confirmation that is already filled,
                    // so changing the password after confirming it clears confirmPasswordValid
                    // when the two now differ. Both sides are trimmed first, so "abc " matches
                    // "abc".
                    if (isFieldFilled(confirmPasswordField)) {
                        confirmPasswordValid = confirmPasswordField.getText().toString().trim().equals(passwordField.getText().toString().trim());
                        if (!confirmPasswordValid) {
                            confirmPasswordField.setError(getString(R.string.error_password_match));
                        }
                    }
                } else if (id == R.id.editConfirmPassword) {

                    confirmPasswordValid = isFieldFilled(confirmPasswordField);

                    if (confirmPasswordValid == false) {
                        confirmPasswordField.setError(getString(R.string.error_confirm_password_blank));
                        confirmPasswordLabel.setVisibility(View.INVISIBLE);
                    }

                    // As in the email branch, this match check overwrites the blank result. A
                    // blank confirmation matches only a blank password, which passwordValid
                    // already rejects.
                    String confirmPassword = confirmPasswordField.getText().toString().trim();
                    String password = passwordField.getText().toString().trim();
                    if (!confirmPassword.equals(password)) {
                        confirmPasswordField.setError(getString(R.string.error_password_match));
                        confirmPasswordValid = false;
                    } else
                        confirmPasswordValid = true;

                } else if (id == R.id.editElectricityUnit) {

                    // The price is optional: a blank value only hides the label and changes no
                    // flag.
                    if (!isFieldFilled(unitPriceField)) {
                        unitPriceLabel.setVisibility(View.INVISIBLE);
                    }
                }

                // Flags of fields that were never focused stay false, so the done item appears
                // only after every required field has been visited and left valid.
                if (nameValid && lastNameValid && emailValid && passwordValid && confirmPasswordValid) {
                    formValid = true;
                } else {
                    formValid = false;
                }
                supportInvalidateOptionsMenu();

            } else {
                //Has been given focus!

                TextView labelToHide = null;

                if (id == R.id.editName) labelToHide = nameLabel;
                else if (id == R.id.editLastName) labelToHide = lastNameLabel;
                else if (id == R.id.editEmail) labelToHide = emailLabel;
                else if (id == R.id.editPassword) labelToHide = passwordLabel;
                else if (id == R.id.editConfirmPassword) labelToHide = confirmPasswordLabel;
                else if (id == R.id.editElectricityUnit) labelToHide = unitPriceLabel;

                // onCreate attaches this listener only to the six fields, and each one matches a
                // branch above, so labelToHide is set by this point.
                labelToHide.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Reads the typed digits as a count of hundredths. Every digit is kept, the separators and
     * stored currency symbol are dropped, and the number is divided by 100 and shown in the
     * currency format of the stored country.
     */
    private class CurrencyWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(lastFormattedPrice)) {

                // Detach while rewriting the text so this watcher is not triggered again
                unitPriceField.removeTextChangedListener(this);

                AppPrefs h = VolleyApplication.getHelper();

                String country = h.getCountryCode();
                String electricityUnitSymbol = h.getCurrencySymbol();

                String numberAsString = s.toString();
                // Strips the stored currency symbol, commas and dots, then whitespace, leaving
                // only the digits typed so far. For example, "£1.234" after typing a 4 becomes
                // "1234". The symbol sits inside a character class, so each of its characters is
                // removed on its own.
                numberAsString = numberAsString.replaceAll("[" + electricityUnitSymbol + ",.]", "");
                numberAsString = numberAsString.replaceAll("\\s+", "");

                String formatted = "";
                if (!numberAsString.isEmpty()) {
                    // "1234" becomes 1234.00, and dividing by 100 keeps the dividend's scale of 2,
                    // giving 12.34. If any character other than a digit survives the stripping
                    // above, the BigDecimal constructor throws NumberFormatException.
                    BigDecimal formattedNumber = new BigDecimal(numberAsString).setScale(2, BigDecimal.ROUND_FLOOR);
                    formattedNumber = formattedNumber.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);


                    // Uses the first installed locale whose country equals the stored country
                    // code, or the UK when none does. The formatter then supplies that locale's
                    // symbol, separators and grouping.
                    Locale locale = Locale.UK;
                    for (Locale l : Locale.getAvailableLocales()) {
                        if (l.getCountry().equals(country)) {
                            locale = l;
                            break;
                        }
                    }

                    NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
                    formatted = formatter.format(formattedNumber);

                    // Deleting the last non-zero digit, for example "£0.01" to "£0.0", gives "00",
                    // then 0.00, and this empties the field so the hint shows again.
                    if (formattedNumber.toString().equals("0.00")) {
                        formatted = "";
                    }

                    unitPriceField.setText(formatted);
                    // Keeps the cursor after the last character, so the next typed digit is
                    // appended at the end.
                    unitPriceField.setSelection(formatted.length());
                } else {
                    // Reached when only the symbol, separators or spaces were left, so this
                    // empties the field.
                    unitPriceField.setText(numberAsString);
                }

                // Reattached only after setText, so the rewrite above does not re-enter this
                // method.
                unitPriceField.addTextChangedListener(this);

            }
        }
    }
}
