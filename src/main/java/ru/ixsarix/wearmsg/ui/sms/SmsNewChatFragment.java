/*
 * Runs the screen for starting a new SMS chat. The user types a recipient, the contact list
 * narrows as they type, and tapping a contact or the send icon opens the chat. The text watcher
 * records the normalized text and the time of the last edit. A timer started in onResume checks
 * every 100 ms and, once a second has passed without edits, posts applyFilter to the handler.
 * Contacts are loaded once, after the view is built, and only with contact permission. sendTo
 * resolves the contact, finds any existing SMS thread in the view model, builds a ChatItem with
 * its counts, stores it as the selected chat and navigates to the chat screen.
 */
package ru.ixsarix.wearmsg.ui.sms;

import kotlin.Unit;

import kotlin.concurrent.TimersKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.PhoneFormatter;

import ru.ixsarix.wearmsg.R;

import ru.ixsarix.wearmsg.common.sms.SmsMessage;

import model.ChatItem;
import model.Contact;

import databinding.SmsNewChatBinding;

import base.BaseFragment;

public final class SmsNewChatFragment extends BaseFragment {

    /**
     * Copy of every contact from the contact source, replaced on each loadContacts call; the
     * filter always reads from here.
     */
    private List allContacts = new ArrayList();

    /**
     * The adapter holds this same list instance. It must be cleared and refilled in place, never
     * reassigned, or the RecyclerView keeps showing the old list.
     */
    private List filteredContacts = new ArrayList();

    /**
     * Normalized recipient text. When it is empty, no filtering is done and the whole contact list
     * is shown.
     */
    private String filterText = "";

    /**
     * Exists only between onResume and onPause; it is null otherwise.
     */
    private Timer filterTimer;

    /**
     * Time of the last text change in milliseconds, with 0 meaning no filter is pending. The UI
     * thread writes it and the timer thread reads and resets it, so it is volatile.
     */
    private volatile long lastEditTime;

    /**
     * Assigned in onCreateView; any access before that throws the uninitialized-property
     * exception.
     */
    private SmsNewChatBinding binding;

    public SmsNewChatFragment() {
        super("Sms.NewChat");
    }

    /**
     * Without contact permission this returns and leaves both lists as they are. Otherwise it
     * reloads the source only when the source asks for it, copies all contacts, and reapplies the
     * current filter, so text entered before loading finished still takes effect.
     */
    private final void loadContacts() {
        this.getLogger().debug("build contacts");
        if (!this.getSmsViewModel().hasContactsPermissions()) {
            this.getLogger().debug("  x: permission not granted");
            return;
        }
        if (this.getContactSource().needsReload()) {
            this.getContactSource().reload("newChat");
        }

        this.allContacts.clear();
        this.allContacts.addAll(this.getContactSource().getAll());

        this.getLogger().debug("  -> " + this.allContacts.size());
        this.applyFilter();
    }

    /**
     * With an empty filter, every contact is shown. Otherwise a contact is kept if any field
     * matches. For example, the filter "ann" keeps a contact named "Anna", and "1234" keeps a
     * contact whose number is "12 34". The adapter is then told to redraw the whole list.
     */
    private final void applyFilter() {
        if (!this.getSmsViewModel().hasContactsPermissions()) {
            return;
        }
        this.getLogger().debug("filterContacts(" + this.filterText + ")");
        this.filteredContacts.clear();
        if (this.filterText.length() == 0) {
            this.filteredContacts.addAll(this.allContacts);
        } else {
            List matches = new ArrayList();
            for (Object item : this.allContacts) {
                if (matchesFilter(this, (Contact) item)) {
                    matches.add(item);
                }
            }
            this.filteredContacts.addAll(matches);
        }

        SmsNewChatBinding currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        RecyclerView.Adapter adapter = currentBinding.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        this.getLogger().debug("  -> " + this.filteredContacts.size());
    }

    // Name and detail match ignoring case, the number matches with its spaces removed.
    private static final boolean matchesFilter(SmsNewChatFragment fragment, Contact contact) {
        return StringsKt.contains(contact.getName(), fragment.filterText, true) || StringsKt.contains(StringsKt.replace(contact.getNumber(), " ", "", false), fragment.filterText, false) || StringsKt.contains(contact.getDetail(), fragment.filterText, true);
    }

    /**
     * The result depends on how many contacts the last applied filter left. That filter can trail
     * the typed text by about a second, because it runs only after the debounce.
     */
    private void onSendClick(View view) {
        SmsNewChatBinding currentBinding = this.binding;
        SmsNewChatBinding errorBinding = null;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        String typed = String.valueOf(currentBinding.recipientInput.getText());
        String recipient = PhoneFormatter.normalize(typed);
        this.getLogger().debug("recipient: " + recipient);
        // With no matching contact, the typed text is sent only if PhoneNumberUtils accepts it as
        // a global phone number; otherwise the input shows the invalid-number error.
        if (this.filteredContacts.isEmpty()) {
            if (PhoneNumberUtils.isGlobalPhoneNumber(recipient)) {
                this.sendTo(recipient, (Contact)null);
            } else {
                SmsNewChatBinding latest = this.binding;
                if (latest == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                } else {
                    errorBinding = latest;
                }

                errorBinding.recipientLayout.setError(this.getString(R.string.invalid_number));
            }
        } else if (this.filteredContacts.size() == 1) {
            Contact contact = (Contact)CollectionsKt.firstOrNull(this.filteredContacts);
            String number = recipient;
            if (contact != null) {
                String contactNumber = contact.getNumber();
                if (contactNumber != null) {
                    number = contactNumber;
                }
            }

            this.sendTo(number, contact);
        } else {
            SmsNewChatBinding latest = this.binding;
            if (latest == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            } else {
               errorBinding = latest;
            }

            errorBinding.recipientLayout.setError(this.getString(R.string.ambiguous_recipient));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer gets its own non-daemon thread. It first fires after 100 ms and then every 100
        // ms. Nothing on that thread touches views; scheduleFilter posts that work to the handler.
        Timer timer = TimersKt.timer("filter_timer", false);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SmsNewChatFragment.this.scheduleFilter();
            }
        }, 100L, 100L);
        this.filterTimer = timer;
    }

    @Override
    public void onPause() {
        super.onPause();
        Timer timer = this.filterTimer;
        if (timer != null) {
            // Cancelling ends the timer thread, and clearing the field lets the next onResume
            // start a fresh one. An edit still pending in lastEditTime is applied after the screen
            // resumes.
            timer.cancel();
        }

        this.filterTimer = (Timer)null;
    }

    // Applies the filter once the text has not changed for a second.
    private final void scheduleFilter() {
        if (this.lastEditTime != 0L) {
            long now = System.currentTimeMillis();
            long lastEdit = this.lastEditTime;
            // Example: after an edit at t=5000, ticks from 5100 to 5900 find a gap under 1000 and
            // do nothing. The first tick at 6000 or later resets the time to 0 before posting, so
            // one pause in typing posts applyFilter once.
            if (now - lastEdit >= 1000L) {
                this.lastEditTime = 0L;
                this.getHandler().post(() -> runFilter(this));
            }

        }
    }

    private static final void runFilter(SmsNewChatFragment fragment) {
        fragment.applyFilter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.getLogger().debug("create view");
        SmsNewChatBinding inflated = SmsNewChatBinding.inflate(inflater, container, false);
        this.binding = inflated;
        SmsNewChatBinding currentBinding = this.binding;
        SmsNewChatBinding rootBinding = null;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        // The with-contacts hint appears only when contactsGranted is exactly TRUE; a null or
        // false value gives the other hint.
        currentBinding.recipientLayout.setHint(this.getString(Intrinsics.areEqual(this.getSmsViewModel().getContactsGranted().getValue(), Boolean.TRUE) ? R.string.recipient_hint_with_contacts : R.string.recipient_hint_without_contacts));
        currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        // The end icon of the input layout works as the send button.
        currentBinding.recipientLayout.setEndIconOnClickListener(this::onSendClick);
        currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        currentBinding.recipientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                SmsNewChatBinding textBinding = SmsNewChatFragment.this.binding;
                SmsNewChatBinding layoutBinding = null;
                if (textBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    textBinding = null;
                }

                // Any edit clears an error shown earlier and turns off error display.
                textBinding.recipientLayout.setError((CharSequence)"");
                textBinding = SmsNewChatFragment.this.binding;
                if (textBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                } else {
                    layoutBinding = textBinding;
                }

                layoutBinding.recipientLayout.setErrorEnabled(false);
                // The debounce timer restarts only when the normalized text differs from the
                // current filter, so an edit that normalizes to the same text changes nothing.
                String text = PhoneFormatter.normalize(String.valueOf(s));
                if (!Intrinsics.areEqual(text, SmsNewChatFragment.this.filterText)) {
                    SmsNewChatFragment.this.filterText = text;
                    SmsNewChatFragment.this.lastEditTime = System.currentTimeMillis();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        Bundle args = this.getArguments();
        String number;
        SmsNewChatBinding numberBinding;
        if (args != null) {
            number = args.getString("number");
            if (number != null) {
                this.getLogger().debug("set number: " + number);
                numberBinding = this.binding;
                if (numberBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    numberBinding = null;
                }

                numberBinding.recipientInput.setText((CharSequence)number);
            }
        }

        currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        currentBinding.recyclerView.setLayoutManager((RecyclerView.LayoutManager)(new LinearLayoutManager(this.requireContext())));
        currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            currentBinding = null;
        }

        // Tapping a row sends to that contact's number at once, without the match-count checks in
        // onSendClick.
        currentBinding.recyclerView.setAdapter((RecyclerView.Adapter)(new SmsNewChatFragment.ContactAdapter(this.filteredContacts, (given) -> {
            Contact contact = (Contact) given;
            Intrinsics.checkNotNullParameter(contact, "contact");
            sendTo(contact.getNumber(), contact);
            return Unit.INSTANCE;
        })));
        this.getSmsViewModel().getTitle().setValue(this.getString(R.string.new_chat));

        // Posted rather than called directly, so loading runs after onCreateView has returned the
        // view.
        this.getHandler().post(() -> {  loadContacts();});
        currentBinding = this.binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            rootBinding = currentBinding;
        }

        ConstraintLayout root = rootBinding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return (View)root;
    }

    /**
     * An empty recipient does nothing. Without a contact, one is looked up by number. The first
     * SMS whose address equals the recipient string exactly supplies the thread id, or 0 if none
     * matches. A number written differently from the stored address therefore finds no thread.
     */
    private final void sendTo(String recipient, Contact contact) {
        this.getLogger().debug("send to: " + recipient + " " + contact);
        if (recipient.length() == 0) {
            return;
        } else if (contact == null) {
            contact = this.getContactSource().findByNumber(recipient);
            if (contact != null) {
                this.getLogger().debug("  -> " + contact);
            }
        }

         List messages = (List)this.getSmsViewModel().getAllSms().getValue();
         if (messages == null) {
             messages = CollectionsKt.emptyList();
         }

         Iterator iterator = messages.iterator();

        Object found;
        while(true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                if (!Intrinsics.areEqual(((SmsMessage)element).getAddress(), recipient)) {
                    continue;
                }

                found = element;
                break;
            }

            found = null;
            break;
        }

         SmsMessage sms = (SmsMessage)found;
         int threadId;
         if (sms != null) {
             threadId = sms.getThreadId();
         } else {
             threadId = 0;
         }

         String title;
         titleFound: {
             // The title is the contact's number when there is one, otherwise the recipient as
             // given.
             if (contact != null) {
                 String number = contact.getNumber();
                 if (number != null) {
                     title = number;
                     break titleFound;
                 }
             }

             title = recipient;
         }

         // The chat starts with zero counts and the matched SMS as its last message.
         ChatItem chat = new ChatItem(threadId, title, sms, 0, 0, contact);
         // Only for a positive thread id, every message in the thread adds to count, unread ones
         // add to unreadCount, and a message replaces lastSms only if its date is strictly later.
         // Example: three messages with one unread give count 3 and unread 1.
         if (sms != null && sms.getThreadId() > 0) {
             ArrayList threadMessages = new ArrayList();
             Iterator threadIterator = messages.iterator();

             while(threadIterator.hasNext()) {
                 Object element = threadIterator.next();
                 if (((SmsMessage)element).getThreadId() == sms.getThreadId()) {
                     threadMessages.add(element);
                 }
             }

         Iterator messageIterator = ((List)threadMessages).iterator();

         while(messageIterator.hasNext()) {
             SmsMessage message = (SmsMessage)messageIterator.next();
             chat.setCount(chat.getCount() + 1);
             if (!message.isRead()) {
                 chat.setUnreadCount(chat.getUnreadCount() + 1);
             }

             SmsMessage last = chat.getLastSms();
             if (last == null || message.getDate().compareTo(chat.getLastSms().getDate()) > 0) {
                 chat.setLastSms(message);
             }
         }
     }

         // The chat screen reads the chat from the view model, so it is set before navigating.
         this.getSmsViewModel().getSelectedChat().setValue(chat);
         this.navigator().navigateTo(R.id.sms_chat);
    }

    /**
     * Lists contacts in rows. The list is held by reference, so changes made by the owner appear
     * once it calls notifyDataSetChanged.
     */
    public static final class ContactAdapter
            extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        private List contacts;

        private final Function1 onClickListener;

        @Override
        public int getItemCount() {
            return this.contacts.size();
        }

        @Override
        public long getItemId(int position) {
            // An item id is simply its position, so an id points to whichever contact is currently
            // at that position.
            return (long)position;
        }

        @Override
        public void onBindViewHolder(ContactAdapter.ContactViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            // For a position outside the list, getOrNull returns null and the holder is left
            // unchanged.
            Contact contact = (Contact)CollectionsKt.getOrNull(this.contacts, position);
            if (contact != null) {
                // The click listener is set again on every bind, so a recycled row reports the
                // contact it is showing now.
                holder.itemView.setOnClickListener((v) -> {
                     onClickListener.invoke(contact);
                }
                );
                if (contact.getPhoto() != null) {
                    holder.getAvatar().setImageBitmap(contact.getPhoto());
                } else {
                    holder.getAvatar().setImageResource(R.drawable.default_avatar);
                }
                CharSequence name = contact.getName();
                // A contact with an empty name shows its number in the name field.
                holder.getName().setText(name.length() == 0 ? contact.getNumber() : name);

                holder.getNumber().setText((CharSequence)contact.getNumber());

                holder.getDetail().setText((CharSequence)contact.getDetail());
            }

        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
            Intrinsics.checkNotNull(view);
            return new ContactViewHolder(view);
        }

        public ContactAdapter(List contacts, Function1 onClickListener) {
            super();
            Intrinsics.checkNotNullParameter(contacts, "contacts");
            Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
            this.contacts = contacts;
            this.onClickListener = onClickListener;
        }

        /**
         * Looks up the four row views once when the holder is created. The not-null checks throw
         * if the item layout lacks any of these ids.
         */
        public static final class ContactViewHolder extends RecyclerView.ViewHolder {
            private final ImageView avatarView;

            private final TextView nameView;

            private final TextView numberView;

            private final TextView detailView;

            public ContactViewHolder(View view) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                View avatar = view.findViewById(R.id.contact_avatar);
                Intrinsics.checkNotNullExpressionValue(avatar, "findViewById(...)");
                this.avatarView = (ImageView)avatar;

                View name = view.findViewById(R.id.contact_name);
                Intrinsics.checkNotNullExpressionValue(name, "findViewById(...)");
                this.nameView = (TextView)name;

                View number = view.findViewById(R.id.contact_number);
                Intrinsics.checkNotNullExpressionValue(number, "findViewById(...)");
                this.numberView = (TextView)number;

                View detail = view.findViewById(R.id.contact_detail);
                Intrinsics.checkNotNullExpressionValue(detail, "findViewById(...)");
                this.detailView = (TextView)detail;
            }

            public final ImageView getAvatar() {
                return this.avatarView;
            }

            public final TextView getName() {
                return this.nameView;
            }

            public final TextView getNumber() {
                return this.numberView;
            }

            public final TextView getDetail() {
                return this.detailView;
            }
        }
    }
}
