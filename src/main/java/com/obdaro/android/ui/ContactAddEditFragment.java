/*
 * Edits a contact, or, when the arguments carry ADD_TO_CART, only posts an add-to-cart request and
 * returns no view. In edit mode onCreateView posts a get request for the contact id from the
 * arguments; the get-result handler fills the fixed first-name, last-name and photo views and
 * builds label and input pairs for the other fields, tagging each input with its field's position.
 * Saving reads back each tagged EditText, keeps the non-blank values in a new ContactData and
 * posts a save request, whose result handler shows a toast and goes back or shows an error. The
 * fragment is registered on the bus only between onResume and onPause, so results posted while it
 * is paused are not delivered to it.
 */
package com.obdaro.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.Status;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ContactAddToCartRequestEvent;
import com.obdaro.android.data.events.ContactAddToCartResultEvent;
import com.obdaro.android.data.events.ContactGetRequestEvent;
import com.obdaro.android.data.events.ContactGetResultEvent;
import com.obdaro.android.data.events.ContactSaveRequestEvent;
import com.obdaro.android.data.events.ContactSaveResultEvent;
import com.obdaro.android.data.search.contacts.ContactData;
import com.obdaro.android.data.search.contacts.ContactField;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.json.GenericJsonResult;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactAddEditFragment extends BaseFragment {

    /**
     * The only action; an absent or unrecognised argument means edit mode.
     */
    public enum ResultAction {
        ADD_TO_CART,
    }

    private static final String TAG = ContactAgentFragment.class.getSimpleName();

    /**
     * The argument keys are built from TAG plus a suffix, so callers must use these constants to
     * set them.
     */
    public static final String ARG_RESULT_ACTION = TAG + ":RESULT_ACTION";
    public static final String ARG_CONTACT_ID = TAG + ":CONTACT_ID";
    public static final String ARG_LISTING_UNIQUE_ID = TAG + ":LISTING_UNIQUE_ID";

    private String contactId;
    private ContactData contactData;

    private View view;

    @Subscribe
    public void onContactGetResultEvent(ContactGetResultEvent event) {
        this.contactData = event.getContactData();
        // A request that failed on the way gives no contact, and the screen closes with an error.
        if (contactData == null) {
            getDoAppActivity().alert(R.string.generic_error_title, R.string.generic_error_message);
            getActivity().onBackPressed();
            return;
        }
        populateUiWithContactData();
    }

    @Subscribe
    public void onContactSaveResultEvent(ContactSaveResultEvent event) {
        // The view and toast work is run through runOnUiThread rather than directly in the
        // handler.
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                // Success needs a non-null result whose status equals SUCCESS.
                if (succeeded(event.getResult())) {
                    Toast.makeText(getActivity().getApplicationContext(), getText(R.string.edit_contact_save_success), Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                } else {
                    getDoAppActivity().alert(getString(R.string.generic_error_title), errorMessage(event.getResult()));
                }
            }
        });
    }

    @Subscribe
    public void onContactAddToCartResultEvent(ContactAddToCartResultEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                // The host activity is finished after the toast, or once the alert is dismissed.
                if (succeeded(event.getResult())) {
                    Toast.makeText(getActivity().getApplicationContext(), getText(R.string.edit_contact_add_to_cart_success), Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                    getActivity().finish();
                } else {
                    getDoAppActivity().alert(getString(R.string.generic_error_title), errorMessage(event.getResult()))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    getActivity().finish();
                                }
                            });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stays null in add-to-cart mode, so the fragment has no view there.
        View ret = null;

        if (getResultAction() == ResultAction.ADD_TO_CART) {
            // Either id may be null when the arguments are missing or lack the key.
            postToBus(new ContactAddToCartRequestEvent(getArgContactId(), getArgListingUniqueId()));
        } else {

            setHasOptionsMenu(true);

            view = inflater.inflate(R.layout.contact_add_edit, container, false);

            try {
                // Missing arguments throw here; the exception is logged, contactId stays null, and
                // the get request below is still posted.
                contactId = getArguments().getString(ARG_CONTACT_ID);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to initialize add/edit contact fragment", ex);
            }

            postToBus(new ContactGetRequestEvent(contactId));
            ret = view;
        }

        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_edit_menu, menu);
    }

    private void populateUiWithContactData() {

        // The order of this list sets the order in which dynamic fields are appended.
        List<ContactField> fields = contactData.getSortedFieldsForUi();

        for (ContactField field : fields) {

            // A null import type, and any import type other than first name, last name or photo,
            // becomes a dynamic label and input pair.
            if (field.getImportType()==null) {
                addDynamicField(field);
            } else {
                switch (field.getImportType()) {
                    case FIRST_NAME:
                        EditText etContactFirstName = (EditText) view.findViewById(R.id.contactFirstName);
                        // The hint falls back to the field's label when no hint text is given.
                        etContactFirstName.setHint(field.getHintText() != null ? field.getHintText() : field.getLabel());
                        etContactFirstName.setText(field.getValue());
                        // The position tag is how updateContactDataFromUi finds this input again;
                        // if two views share a tag, findViewWithTag returns the first it meets.
                        etContactFirstName.setTag(field.getPosition());
                        if (field.getType().equals(ContactField.TypeEnum.PHONE)) {
                            etContactFirstName.setInputType(InputType.TYPE_CLASS_PHONE);
                            etContactFirstName.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                        }
                        break;
                    case LAST_NAME:
                        EditText etContactLastName = (EditText) view.findViewById(R.id.contactLastName);
                        etContactLastName.setHint(field.getHintText() != null ? field.getHintText() : field.getLabel());
                        etContactLastName.setText(field.getValue());
                        etContactLastName.setTag(field.getPosition());
                        if (field.getType().equals(ContactField.TypeEnum.PHONE)) {
                            etContactLastName.setInputType(InputType.TYPE_CLASS_PHONE);
                            etContactLastName.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                        }
                        break;
                    case PHOTO:
                        ImageView ivContactPhoto = (ImageView) view.findViewById(R.id.contactPhoto);
                        // The photo only gets its tag; no image is loaded into it.
                        ivContactPhoto.setTag(field.getPosition());
                        break;
                    default:
                        addDynamicField(field);
                        break;
                }
            }

        }
    }

    private void addDynamicField(ContactField field) {

        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.contactDynamicLayout);

        TextView label = (TextView) getLayoutInflater(null).inflate(R.layout.contact_label_template, null);
        label.setText(field.getLabel());
        linearLayout.addView(label);

        EditText content = (EditText) getLayoutInflater(null).inflate(R.layout.contact_field_template, null);
        content.setHint(field.getHintText());
        content.setText(field.getValue());
        content.setTag(field.getPosition());

        // Phone fields get a phone keyboard and number formatting, email fields an email text
        // keyboard, long strings at least 3 lines, and any other type keeps the template's
        // settings.
        switch (field.getType()) {
            case PHONE:
                content.setInputType(InputType.TYPE_CLASS_PHONE);
                content.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                break;
            case EMAIL:
                content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case STRING_LONG:
                content.setMinLines(3);
                break;
        }
        linearLayout.addView(content);

        linearLayout.invalidate();
    }

    private void updateContactDataFromUi() {

        // Starts from the same contact id with an empty field list, so only fields added below are
        // sent.
        ContactData newData = new ContactData(contactData.getContactId(), null, new ArrayList<ContactField>());

        List<ContactField> fields = contactData.getSortedFieldsForUi();

        for (ContactField field : fields) {

            // Each field's input is found by its position tag, matching what
            // populateUiWithContactData set.
            View fieldView = view.findViewWithTag(field.getPosition());

            String val = null;

            if (fieldView instanceof EditText) {
                val = ((EditText) fieldView).getText().toString();
                // Blank input is skipped, so a field cleared by the user is left out of the save
                // instead of being sent empty; for example "  " trims to "" and is dropped.
                if (val == null || val.trim().equals("")) continue;
                // This also changes the field object held in contactData, not only the copy sent.
                field.setValue(val);
                newData.setField(field);
            } else if (fieldView instanceof ImageView) {
            } else continue;

        }

        // Posted even when every field was blank and newData has no fields.
        postToBus(new ContactSaveRequestEvent(newData));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        // Home and exit both go back, save collects and posts the data, and other ids go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.exit:
                getActivity().onBackPressed();
                break;
            case R.id.menu_save_contact:
                updateContactDataFromUi();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregister(this);
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {

        int title;
        // A listing id chooses the add-to-cart title even when a contact id is also present; a
        // contact id alone chooses edit, and neither chooses add.
        if (getArguments().getString(ARG_LISTING_UNIQUE_ID) != null) {
            title = R.string.edit_contact_add_to_cart;
        } else if (getArguments().getString(ARG_CONTACT_ID) != null) {
            title = R.string.edit_contact_menu_edit;
        } else {
            title = R.string.edit_contact_menu_add;
        }

        return ActionBarInfoChangeEvent.create(title);
    }

    /** A request that failed on the way gives no result at all. */
    private static boolean succeeded(GenericJsonResult result) {
        return result != null && Status.SUCCESS.equals(result.getStatus());
    }

    private String errorMessage(GenericJsonResult result) {
        // Without a result the generic message is used; otherwise the server's own message is
        // shown.
        return result == null ? getString(R.string.generic_error_message) : result.getMessage();
    }

    /**
     * Null-safe: returns null when there are no arguments or no contact id.
     */
    private String getArgContactId() {
        String ret = null;
        Bundle args = getArguments();
        if (args != null) {
            ret = args.getString(ARG_CONTACT_ID);
        }
        return ret;
    }

    private String getArgListingUniqueId() {
        String ret = null;
        Bundle args = getArguments();
        if (args != null) {
            ret = args.getString(ARG_LISTING_UNIQUE_ID);
        }
        return ret;
    }

    private ResultAction getResultAction() {
        ResultAction ret = null;
        Bundle args = getArguments();
        if (args != null) {
            Serializable object = args.getSerializable(ARG_RESULT_ACTION);
            // The instanceof check makes a missing or differently typed value give null, which
            // selects edit mode.
            if (object instanceof ResultAction) {
                ret = (ResultAction) object;
            }
        }
        return ret;
    }
}
