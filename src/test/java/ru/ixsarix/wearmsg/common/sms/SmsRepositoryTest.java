/*
 * Robolectric tests of the SMS repository and contacts helper taken from AppContainer, run against
 * stub content providers. Tests insert inbox rows with incoming, grant permissions where needed,
 * call refresh, and then check the messages and updates LiveData. They cover: reading nothing
 * without permission, grouping into threads by address, read flags, sending and storing an
 * outgoing message, marking read, deleting, following later provider changes, and finding contacts
 * by numbers written in different forms.
 */
package ru.ixsarix.wearmsg.common.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;
import java.util.List;

import helper.ContactsHelper;
import ru.ixsarix.wearmsg.common.AppContainer;
import stubs.ContactsProvider;
import stubs.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class SmsRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SmsRepository repo;

    @Before
    public void setUp() {
        // Registers the stubs under the authorities that the SMS and contacts URIs resolve to.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        repo = AppContainer.config.getSmsRepository();
    }

    /**
     * Static, so no test instance is needed; the read flag is stored as 1 or 0.
     */
    static void incoming(String address, String body, boolean read) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.READ, read ? 1 : 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    /**
     * Grants all three SMS permissions at once; a test that skips this runs with none of them
     * granted.
     */
    private void grantSms() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
    }

    @Test
    public void withoutPermissionNothingIsRead() {
        // The row exists in the provider, yet refresh without permission leaves the messages
        // empty, not null.
        incoming("+79001112233", "hello", false);
        repo.refresh();
        assertFalse(repo.hasSmsPermissions());
        assertTrue(repo.getMessages().getValue().isEmpty());
    }

    @Test
    public void readsThreadsFlagsAndDirections() {
        grantSms();
        // Two rows share an address and one comes from a short number, so the first and third land
        // in one thread and the second in another.
        incoming("+79001112233", "one", false);
        incoming("900", "code", true);
        incoming("+79001112233", "two", true);
        repo.refresh();
        List<SmsMessage> all = repo.getMessages().getValue();
        assertEquals(3, all.size());
        assertEquals(all.get(0).getThreadId(), all.get(2).getThreadId());
        assertTrue(all.get(0).getThreadId() != all.get(1).getThreadId());
        assertFalse(all.get(0).isRead());
        assertTrue(all.get(1).isRead());
        assertEquals(SmsMessage.MessageDirection.Inbox, all.get(0).getDirection());
        // On the first read every message is new, so updates holds all three.
        assertEquals(3, repo.getUpdates().getValue().size());

        SmsMessage sent = new SmsMessage(0L, 0, SmsMessage.MessageDirection.Outbox, true, new Date(), new Date(),
                "+79001112233", "reply", true);
        // storeMessage sends through the platform SmsManager, whose Robolectric shadow records the
        // last text sent; the next lines check that record.
        assertTrue(repo.storeMessage(sent));
        ShadowSmsManager.TextSmsParams params = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+79001112233", params.getDestinationAddress());
        assertEquals("reply", params.getText());
        // Saving the outgoing row updates the lists without an explicit refresh: the new row is
        // fourth in id order, joins the first thread through its address, and is the only update.
        assertTrue(repo.saveToProvider(sent));
        all = repo.getMessages().getValue();
        SmsMessage stored = all.get(3);
        assertEquals(SmsMessage.MessageDirection.Outbox, stored.getDirection());
        assertEquals(all.get(0).getThreadId(), stored.getThreadId());
        assertEquals(List.of(stored), repo.getUpdates().getValue());

        // The mark-read change shows up at once in the message list.
        assertTrue(repo.markRead(List.of(all.get(0))));
        assertTrue(repo.getMessages().getValue().get(0).isRead());
        // Deleting the short-number message leaves three rows, all in one thread. Deleting that
        // thread empties the list, and a second deleteThread on it returns false.
        assertTrue(repo.deleteMessage(all.get(1).getId()));
        assertEquals(3, repo.getMessages().getValue().size());
        assertTrue(repo.deleteThread(all.get(0).getThreadId()));
        assertTrue(repo.getMessages().getValue().isEmpty());
        assertFalse(repo.deleteThread(all.get(0).getThreadId()));
    }

    @Test
    public void providerChangesAreFollowed() {
        grantSms();
        repo.refresh();
        incoming("+79001112233", "new", false);
        // The repository follows the provider: idling the main looper delivers the insert's change
        // notification, and the new row is read without another refresh.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("new", repo.getMessages().getValue().get(0).getBody());
    }

    @Test
    public void contactsAreFoundByNormalizedNumber() {
        // The number is stored in a local form with spaces, brackets and dashes; the lookups below
        // use international, bare national and country-code forms.
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, "Anna");
        v.put(Phone.NUMBER, "8 (900) 111-22-33");
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
        ContactsHelper contacts = AppContainer.config.getContactsHelper();
        // Without READ_CONTACTS the reload loads nothing, so needsReload stays true and no lookup
        // matches.
        contacts.reload("test");
        assertTrue(contacts.needsReload());
        assertNull(contacts.findByNumber("+79001112233"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // After the grant the same reload fills the list. All three forms of the number find the
        // contact, the detail gives the phone type label, and a number that differs in its last
        // digit finds nothing.
        contacts.reload("test");
        assertFalse(contacts.needsReload());
        assertEquals("Anna", contacts.findByNumber("+79001112233").getName());
        assertEquals("Anna", contacts.findByNumber("9001112233").getName());
        assertEquals("Mobile", contacts.findByNumber("79001112233").getDetail());
        assertNull(contacts.findByNumber("+79001112234"));
    }
}
