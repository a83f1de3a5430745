/*
 * Shows SMS conversations as a list, with one row per thread. onCreateView binds a RecyclerView to
 * ChatListAdapter over the fragment's own chats list and observes three view-model LiveData
 * values. Each relevant change runs rebuildChats, which regroups the view model's full SMS list
 * into ChatItems in that same list and then refreshes the adapter. A click stores the chat in the
 * view model and navigates. A long click opens a popup for deleting the thread or running the chat
 * action. An options menu is attached to the activity while the view is resumed.
 */
package ru.ixsarix.wearmsg.ui.sms;

import kotlin.Unit;

import androidx.core.view.MenuProvider;

import kotlin.jvm.internal.Intrinsics;

import androidx.navigation.NavDestination;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import util.PhoneFormatter;

import ru.ixsarix.wearmsg.R;

import kotlin.jvm.functions.Function2;

import time.TimeSpans;

import kotlin.collections.CollectionsKt;

import ru.ixsarix.wearmsg.common.sms.SmsMessage;

import model.ChatItem;
import model.Contact;

import databinding.ChatsBinding;

import base.BaseFragment;

public final class SmsAllChatsFragment extends BaseFragment {
    /**
     * Set in onCreateView. rebuildChats throws if it runs before that, so the observers that
     * trigger it are registered only after the binding exists.
     */
    private ChatsBinding binding;
    /**
     * The adapter is given this exact list instance, so rebuildChats clears and refills it in
     * place. Assigning a new list here would leave the adapter showing the old one.
     */
    private final List chats = new ArrayList();

    public SmsAllChatsFragment() {
        super("Sms.AllChats");
    }

    /**
     * Publishes the chat before navigating, so the next screen can read the selection as soon as
     * it starts.
     */
    private static final Unit onChatClicked(SmsAllChatsFragment fragment, View view, ChatItem chat) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Intrinsics.checkNotNullParameter(chat, "chat");
        fragment.getLogger().debug("click: " + chat);

        // subscribers to this will know that chat
        fragment.getSmsViewModel().getSelectedChat().setValue(chat);

        // actually navigate
        NavDestination destination = fragment.getNavController().getCurrentDestination();
        // The chatsToChatAction action is used only when the current destination is
        // all_chats_dest. From any other destination, or when there is none, it navigates straight
        // to the sms_chat id.
        if (destination != null && destination.getId() == R.id.all_chats_dest) {
            fragment.getNavController().navigate(R.id.chatsToChatAction);
        } else {
            fragment.getNavController().navigate(R.id.sms_chat);
        }

        return Unit.INSTANCE;
    }

    /**
     * @see ChatListAdapter
     */
    private static final Unit onChatLongClicked(SmsAllChatsFragment fragment, View view, ChatItem chat) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(chat, "chat");
        fragment.getLogger().debug("long click: " + chat);
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(fragment.requireContext(), R.style.PopupMenuStyle), view);
        popup.inflate(R.menu.chat_popup_menu);
        popup.setForceShowIcon(true);
        popup.setOnMenuItemClickListener(item -> onChatPopupItemSelected(fragment, chat, popup, item));
        popup.show();

        return Unit.INSTANCE;
    }

    /**
     * @see #onChatLongClicked(SmsAllChatsFragment, View, ChatItem)
     */
    private static final boolean onChatPopupItemSelected(SmsAllChatsFragment fragment, ChatItem chat, PopupMenu popup, MenuItem item) {
        fragment.getLogger().debug("popup: " + item.getTitle() + " -> " + chat);
        int itemId = item.getItemId();
        if (itemId == R.id.deleteChat) {
            // Without the SMS role granted, no dialog is built and only a message is shown.
            if (fragment.getSmsViewModel().isSmsRoleGranted()) {
                new AlertDialog.Builder(fragment.requireContext())
                    .setIcon(R.drawable.ic_delete)
                    .setTitle(R.string.deleteChatTitle)
                    .setMessage(fragment.getString(R.string.deleteChatMessage, chat.getDisplayName()))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onDialogDismissed(dialog, which))
                    .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(fragment, chat, dialog, which))
                    .show();
            } else {
                fragment.showMessage(R.string.deleteNotAllowed);
            }
        } else if (itemId == R.id.chatAction) {
            // Runs the view model's action for this chat, using the fragment's context.
            fragment.getSmsViewModel().performAction(fragment.requireContext(), chat);
        }

        popup.dismiss();

        return true;
    }

    /**
     * @see #onChatPopupItemSelected(SmsAllChatsFragment, ChatItem, PopupMenu, MenuItem)
     */
    private static final void onDialogDismissed(DialogInterface dialog, int which) {
        // nothing
    }

    /**
     * @see #onChatPopupItemSelected(SmsAllChatsFragment, ChatItem, PopupMenu, MenuItem)
     */
    private static final void onDeleteConfirmed(SmsAllChatsFragment fragment, ChatItem chat, DialogInterface dialog, int which) {
        // Deletes by thread id through the repository. Nothing here rebuilds the chats list; the
        // rows change only when one of the observed LiveData values reports a change.
        fragment.smsRepository().deleteThread(chat.getThreadId());
    }

    /**
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    private static final Unit onAllSmsChanged(SmsAllChatsFragment fragment, List list) {
        fragment.getLogger().debug("all sms updated: " + (list != null ? Integer.valueOf(list.size()) : null));

        fragment.rebuildChats();

        return Unit.INSTANCE;
    }

    /**
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    private static final Unit onRefreshStateChanged(SmsAllChatsFragment fragment, Boolean refreshing) {
        // Null is the reset value written below. Without this check, the null callback caused by
        // that reset would be handled again.
        if (refreshing == null) {
            return Unit.INSTANCE;
        }

        fragment.getLogger().debug("refresh all sms: " + refreshing);
        // Consumes the refresh event, so a new observer, such as a recreated view receiving the
        // latest LiveData value, will not replay an old true or false.
        fragment.getSmsViewModel().getRefreshState().setValue(null);

        // refreshed?
        if (Intrinsics.areEqual(refreshing, Boolean.TRUE)) {
            // update ui
            fragment.rebuildChats();
        }

        return Unit.INSTANCE;
    }

    /**
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    private static final Unit onSmsListChanged(SmsAllChatsFragment fragment, List list) {
        fragment.getLogger().debug("sms updated: " + (list != null ? Integer.valueOf(list.size()) : null));
        if (list != null && !list.isEmpty()) {
            fragment.rebuildChats();
        }
        return Unit.INSTANCE;
    }

    /**
     * @see #onAllSmsChanged(SmsAllChatsFragment, List)
     */
    private final void rebuildChats() {
        getLogger().debug("build sms chats");

        // build chat list from sms events
        boolean contactsEnabled = getContactSource().isEnabled();
        // Reads the LiveData's current value instead of a callback argument, so every trigger
        // rebuilds from the same source.
        Iterable iterable = (List) getSmsViewModel().getAllSms().getValue();

        // Clearing first means a null SMS list leaves no chats at all instead of stale ones.
        chats.clear();
        if (iterable != null) {
            for (Object element : iterable) {
                SmsMessage sms = (SmsMessage) element;
                // find the chat of this thread
                Iterator iterator = chats.iterator();
                Object found;
                // Stops at the first chat with the same thread id; found ends as null when the
                // list runs out.
                do {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                } while (((ChatItem) found).getThreadId() != sms.getThreadId());
                ChatItem existing = (ChatItem) found;
                if (existing == null) {
                    // A new chat starts with count 1 and an unread count of 1 or 0 from this
                    // message. The contact lookup by address happens only when the contact source
                    // is enabled; otherwise the contact is null.
                    ChatItem newChat = new ChatItem(
                        sms.getThreadId(),
                        PhoneFormatter.format(sms.getAddress()),
                        sms,
                        1,
                        sms.isRead() ? 0 : 1,
                        contactsEnabled ? getContactSource().findByNumber(sms.getAddress()) : null
                    );
                    chats.add(newChat);
                } else {
                    // When no last message is stored, the current message is taken as is, without
                    // comparing dates.
                    if (existing.getLastSms() != null) {
                        Date date = sms.getDate();
                        SmsMessage last = existing.getLastSms();
                        // Only a strictly later date replaces the stored message. On equal dates,
                        // the message seen first stays.
                        if (date.compareTo(last != null ? last.getDate() : null) > 0) {
                            existing.setLastSms(sms);
                        }
                    } else {
                        existing.setLastSms(sms);
                    }
                    // update stat for chat
                    existing.setCount(existing.getCount() + 1);
                    if (!sms.isRead()) {
                        existing.setUnreadCount(existing.getUnreadCount() + 1);
                    }
                }
            }
        }
        for (ChatItem i : (List<ChatItem>) chats) {
            getLogger().debug("  +" + i);
        }

        // update list
        ChatsBinding chatsBinding = this.binding;
        // Throws if the view has not been created yet.
        if (chatsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            chatsBinding = null;
        }
        RecyclerView.Adapter adapter = chatsBinding.list.getAdapter();
        if (adapter != null) {
            // The whole list was rebuilt, so every row is refreshed without any diffing. With no
            // adapter set, only the data is rebuilt.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @see ScrollView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        getLogger().debug("create view");

        // attachToRoot is false because the fragment returns the root view and the framework
        // attaches it.
        this.binding = ChatsBinding.inflate(inflater, container, false);

        // list of chat with another person
        if (this.binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        binding.list.setLayoutManager(
            new LinearLayoutManager(requireContext())
        );
        if (this.binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        // Both lambdas send row events back to this fragment's handlers, with the chat captured
        // when the row was bound.
        binding.list.setAdapter(
            new ChatListAdapter(
                requireContext(),
                chats,
                (view, chat) -> onChatClicked(this, (View) view, (ChatItem) chat),
                (view, chat) -> onChatLongClicked(this, (View) view, (ChatItem) chat)
            )
        );

        // update title
        getSmsViewModel().getTitle().setValue(getString(R.string.allChatsTitle));

        // setup live listener
        getSmsViewModel().getAllSms().observe(
            getViewLifecycleOwner(),
            new FunctionObserver(
                (o) -> onAllSmsChanged(this, (List) o)
            )
        );
        getSmsViewModel().getRefreshState().observe(
            getViewLifecycleOwner(),
            new FunctionObserver(
                (o) -> onRefreshStateChanged(this, (Boolean) o)
            )
        );
        getSmsViewModel().getSmsList().observe(
            getViewLifecycleOwner(),
            new FunctionObserver(
                (o) -> onSmsListChanged(this, (List) o)
            )
        );

        // setup menu
        final ComponentActivity owner = requireActivity();
        // Tying the provider to the view lifecycle at RESUMED shows the menu only while the view
        // is resumed and removes it when the view is destroyed.
        owner.addMenuProvider(
            new MenuProvider() {
                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    Intrinsics.checkNotNullParameter(menu, "menu");
                    Intrinsics.checkNotNullParameter(menuInflater, "menuInflater");

                    menuInflater.inflate(R.menu.chats_menu, menu);
                    // MenuBuilder hides icons in the overflow by default, and this call turns them
                    // on.
                    if (menu instanceof MenuBuilder) {
                        ((MenuBuilder) menu).setOptionalIconsVisible(true);
                    }

                    // adjust item visibility
                    SmsAllChatsFragment fragment = SmsAllChatsFragment.this;
                    int size = menu.size();
                    for (int i = 0; i < size; i++) {
                        MenuItem item = menu.getItem(i);
                        int itemId = item.getItemId();
                        // The role request is offered only while the SMS role is missing.
                        // deleteChat and chatAction are hidden here, because those ids are handled
                        // per chat by the long-click popup.
                        if (itemId == R.id.request_role) {
                            item.setVisible(!fragment.getSmsViewModel().isSmsRoleGranted());
                        } else if (itemId == R.id.deleteChat) {  // delete chat
                            item.setVisible(false);
                        } else if (itemId == R.id.chatAction) {
                            item.setVisible(false);
                        }
                    }
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    Intrinsics.checkNotNullParameter(menuItem, "menuItem");

                    menuItem.getItemId();
                    SmsAllChatsFragment.this.getLogger().debug("menu: " + menuItem.getTitle() + " -> " + false);

                    return false;
                }
            },
            getViewLifecycleOwner(),
            Lifecycle.State.RESUMED
        );

        // use inflated view
        ChatsBinding chatsBinding = this.binding;
        if (chatsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            chatsBinding = null;
        }
        // The layout's root is a ScrollView that contains the list.
        ScrollView root = chatsBinding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    /**
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     * @see #rebuildChats()
     */
    public static final class ChatListAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final List chatList;
        private final Function2 onClickListener;
        private final Function2 onLongClickListener;

        /**
         * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
         * @see #bindChat(ChatListAdapter.ChatViewHolder, int)
         * @see #onCreateViewHolder(ViewGroup, int)
         */
        public ChatListAdapter(
            Context context,
            List chatList,
            Function2 onClickListener,
            Function2 onLongClickListener
        ) {
            super();
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(chatList, "chatList");
            Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
            Intrinsics.checkNotNullParameter(onLongClickListener, "onLongClickListener");

            this.context = context;
            this.chatList = chatList;
            this.onClickListener = onClickListener;
            this.onLongClickListener = onLongClickListener;
        }

        /**
         * @see #bindChat(ChatListAdapter.ChatViewHolder, int)
         * @see #onLongClickListener
         */
        private static final boolean invokeLongClick(ChatListAdapter adapter, ChatViewHolder holder, ChatItem chat, View it) {
            adapter.onLongClickListener.invoke(
                holder.itemView,
                chat
            );
            return true;
        }

        /**
         * @see #bindChat(ChatListAdapter.ChatViewHolder, int)
         */
        private final String formatElapsed(long elapsed) {
            // elapsed is in milliseconds. The buckets are under 1 minute, under 60 minutes, under 24 hours,
            // then days, all truncated. For example, 90 minutes shows 1 hour and 47 hours shows 1
            // day.
            if (TimeSpans.minutes(elapsed) < 1L) {
                String string = this.context.getString(
                    R.string.elapsedNow
                );
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            if (TimeSpans.minutes(elapsed) < 60L) {
                String string2 = this.context.getString(
                    R.string.elapsedMinutes,
                    Long.valueOf(TimeSpans.minutes(elapsed))
                );
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                return string2;
            }
            if (TimeSpans.hours(elapsed) < 24L) {
                String string3 = this.context.getString(
                    R.string.elapsedHours,
                    Long.valueOf(TimeSpans.hours(elapsed))
                );
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                return string3;
            }
            // Every span of 24 hours or more ends up here, because there is no bucket above days.
            String string4 = this.context.getString(
                R.string.elapsedDays,
                Long.valueOf(TimeSpans.days(elapsed))
            );
            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
            return string4;
        }

        /**
         * @see #bindChat(ChatListAdapter.ChatViewHolder, int)
         * @see #onClickListener
         */
        private static final void invokeClick(ChatListAdapter adapter, ChatViewHolder holder, ChatItem chat, View it) {
            adapter.onClickListener.invoke(
                holder.itemView,
                chat
            );
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            final View view = LayoutInflater.from(
                parent.getContext()
            ).inflate(
                R.layout.chat_item,
                parent,
                false
            );
            Intrinsics.checkNotNull(view);
            return new ChatViewHolder(
                view
            );
        }

        @Override
        public int getItemCount() {
            return this.chatList.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever rows shift.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChat((ChatViewHolder) holder, position);
        }

        /**
         * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
         */
        public void bindChat(ChatViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            ChatItem chat = (ChatItem) CollectionsKt.getOrNull(
                this.chatList,
                position
            );
            if (chat == null) {
                return;
            }

            // make item selectable
            ChatListAdapter adapter = this;
            holder.itemView.setOnClickListener(
                view -> invokeClick(adapter, holder, chat, view)
            );
            holder.itemView.setOnLongClickListener(
                view -> invokeLongClick(adapter, holder, chat, view)
            );

            // The default avatar is set explicitly so that a recycled row does not keep the photo
            // of a previous chat.
            Contact photoContact = chat.getContact();
            if ((photoContact != null ? photoContact.getPhoto() : null) != null) {
                ImageView imageView = holder.getAvatarView();
                Contact contact = chat.getContact();
                imageView.setImageBitmap(contact != null ? contact.getPhoto() : null);
            } else {
                holder.getAvatarView().setImageResource(
                    R.drawable.default_avatar
                );
            }
            // Uses the contact's name when there is one, otherwise the chat's address.
            TextView titleView = holder.getTitleView();
            String name;
            Contact contact2 = chat.getContact();
            if (contact2 != null) {
                name = contact2.getName();
            } else {
                name = null;
            }
            if (name == null) {
                name = chat.getAddress();
            }
            titleView.setText(name);
            // Clearing first keeps text from a previous chat off rows that have no last message.
            holder.getSubtitleView().setText("");
            holder.getTimeView().setText("");
            SmsMessage last = chat.getLastSms();
            if (last != null) {
                // Shows the last body through PhoneFormatter.ellipsize, limited to 40.
                holder.getSubtitleView().setText(
                    PhoneFormatter.ellipsize(
                        last.getBody(),
                        40
                    )
                );
                holder.getTimeView().setText(
                    formatElapsed(
                        last.getTimestamp()
                    )
                );
            }
            // Unread chats show the unread count with the badge colours. For example, count 5 with
            // 2 unread shows a coloured 2, and count 5 with 0 unread falls through and shows a
            // plain 5.
            if (chat.getUnreadCount() > 0) {
                holder.getBadgeView().setText(
                    String.valueOf(chat.getUnreadCount())
                );
                holder.getBadgeView().setBackgroundTintList(
                    this.context.getResources().getColorStateList(R.color.badgeBackground, this.context.getTheme())
                );
                holder.getBadgeView().setTextColor(
                    this.context.getResources().getColor(
                        R.color.badgeText,
                        this.context.getTheme()
                    )
                );
                return;
            }
            holder.getBadgeView().setText(
                String.valueOf(chat.getCount())
            );
            // Removing the tint and restoring the colour captured at creation undoes the unread
            // styling left on a recycled holder.
            holder.getBadgeView().setBackgroundTintList(null);
            holder.getBadgeView().setTextColor(holder.getDefaultBadgeTextColor());
        }

        /**
         * @see #onCreateViewHolder(ViewGroup, int)
         * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
         */
        public static final class ChatViewHolder extends RecyclerView.ViewHolder {
            private final ImageView avatarView;
            private final TextView titleView;
            private final TextView subtitleView;
            private final TextView timeView;
            private final TextView badgeView;
            private final ColorStateList defaultBadgeTextColor;

            public ChatViewHolder(View view) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                View findViewById = view.findViewById(
                    R.id.avatar
                );
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                this.avatarView = (ImageView) findViewById;
                View findViewById2 = view.findViewById(
                    R.id.title
                );
                Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
                this.titleView = (TextView) findViewById2;
                View findViewById3 = view.findViewById(
                    R.id.subtitle
                );
                Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
                this.subtitleView = (TextView) findViewById3;
                View findViewById4 = view.findViewById(
                    R.id.time
                );
                Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
                this.timeView = (TextView) findViewById4;
                View findViewById5 = view.findViewById(
                    R.id.badge
                );
                Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
                this.badgeView = (TextView) findViewById5;
                ColorStateList textColors = this.badgeView.getTextColors();
                Intrinsics.checkNotNullExpressionValue(textColors, "getTextColors(...)");
                this.defaultBadgeTextColor = textColors;
            }

            public final TextView getBadgeView() {
                return this.badgeView;
            }

            public final ColorStateList getDefaultBadgeTextColor() {
                return this.defaultBadgeTextColor;
            }

            public final ImageView getAvatarView() {
                return this.avatarView;
            }

            public final TextView getTimeView() {
                return this.timeView;
            }

            public final TextView getSubtitleView() {
                return this.subtitleView;
            }

            public final TextView getTitleView() {
                return this.titleView;
            }
        }
    }
}
