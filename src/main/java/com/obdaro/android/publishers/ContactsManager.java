/*
 * Turns contact request events from the bus into calls to the contact-modify web service, then
 * posts the parsed reply back as a result event. Every handler builds the same request: app
 * metadata, an agent copy of the session user with username and password, and an ActionData for
 * the operation, all wrapped in a ContactSearch. postAndParse blocks the thread that delivered the
 * event until it returns.
 */
package com.obdaro.android.publishers;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.events.ContactAddToCartRequestEvent;
import com.obdaro.android.data.events.ContactAddToCartResultEvent;
import com.obdaro.android.data.events.ContactGetRequestEvent;
import com.obdaro.android.data.events.ContactGetResultEvent;
import com.obdaro.android.data.events.ContactSaveRequestEvent;
import com.obdaro.android.data.events.ContactSaveResultEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.UserDataAgent;
import com.obdaro.android.data.search.contacts.ActionData;
import com.obdaro.android.data.search.contacts.ContactData;
import com.obdaro.android.data.search.contacts.ContactSearch;
import com.obdaro.android.util.json.GenericJsonResult;
import com.obdaro.android.util.json.JsonUtil;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;

public class ContactsManager extends BaseManager {
	private static final String TAG = ContactsManager.class.getSimpleName();

	private List<ContactData> contacts = new LinkedList<ContactData>();

	public boolean hasContacts() {
		return !contacts.isEmpty();
	}

	public void loadContacts() { }

	@Subscribe
	public void onContactGetRequestEvent( ContactGetRequestEvent event ) {
		final AppMetaData meta = getMetaData();
		// The cast requires the session's user data to be a UserDataAgent. Any other UserData type
		// makes this line throw ClassCastException before a request is sent.
		final UserData user = (UserData)UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent)getSessionManager().getUserData());
		final ActionData action = ActionData.createForGetContact(event.getContactId());
		final ContactSearch contactSearch = new ContactSearch(meta,user,action);
		// Get, save and cart requests all go to the same modify URL. Only the action object tells
		// these operations apart.
		final ContactData data = JsonUtil.postAndParse(getExtList().getContactModifyWebServiceUrl(), contactSearch, ContactData.class);
		postToBus( new ContactGetResultEvent(data) );
	}

    @Subscribe
    public void onContactSaveRequestEvent( ContactSaveRequestEvent event ) {
        final ContactData contact = event.getContactData();
        final AppMetaData meta = getMetaData();
        final UserData user = (UserData)UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent)getSessionManager().getUserData());
        final ActionData action;
        // A contact without an id is new. For example, a contact filled in from scratch goes
        // through createForAddContact, while one fetched by onContactGetRequestEvent carries its
        // id and is edited. The analytics event is posted before the request, so it is logged
        // whether or not the save succeeds.
        if ( contact.getContactId() == null ) {
            postToBus(new GoogleAnalyticEvent("Contact Management", "my contacts add"));
            action = ActionData.createForAddContact(contact);
        } else {
            postToBus(new GoogleAnalyticEvent("Contact Management", "my contacts edit"));
            action = ActionData.createForEditContact(contact);
        }
        final ContactSearch contactSearch = new ContactSearch(meta,user,action);
        final GenericJsonResult saveResult = JsonUtil.postAndParse(getExtList().getContactModifyWebServiceUrl(), contactSearch, GenericJsonResult.class);
        postToBus( new ContactSaveResultEvent(saveResult) );
    }

	@Subscribe
	public void onContactAddToCartRequestEvent( ContactAddToCartRequestEvent event ) {
		final String contactId = event.getContactId();
        final String listingId = event.getListingId();
        // The cart action needs only the contact and listing ids, so a temporary ContactData
        // carries them and its third field is left null.
        final ContactData tempData = new ContactData(contactId, listingId,null);
        final AppMetaData meta = getMetaData();
        final UserData user = (UserData)UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent)getSessionManager().getUserData());
        // As with the save analytics, this event goes out before the server call and does not
        // depend on its result.
        postToBus(new GoogleAnalyticEvent("Details Controls", "details listing shared my contacts cart"));
        final ActionData action = ActionData.createForAddListingToCart(tempData);
        final ContactSearch contactSearch = new ContactSearch(meta,user,action);
        final GenericJsonResult cartResult = JsonUtil.postAndParse(getExtList().getContactModifyWebServiceUrl(), contactSearch, GenericJsonResult.class);
        postToBus( new ContactAddToCartResultEvent(cartResult) );
	}

	public ContactsManager(DoAppApplication app) {
		super(app);
	}

}
