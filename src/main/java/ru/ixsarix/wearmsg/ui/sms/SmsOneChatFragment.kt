/*
 * Shows one SMS conversation from the shared view model and lets the user reply, insert ready-made
 * phrases or answers, and act on single messages or the whole chat. onCreateView loads the phrase
 * and answer lists, binds the RecyclerView adapter to the fragment's own messages list, subscribes
 * to allSms and smsList, and registers an activity menu tied to the view lifecycle before the
 * first refreshMessages call. refreshMessages rebuilds that list in place from allSms for the
 * selected chat, so the adapter only needs a notify call. Sending goes through the repository, and
 * a delayed handler call marks unread messages read.
 */
package ru.ixsarix.wearmsg.ui.sms

import android.content.ClipData
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.time.Duration.Companion.seconds
import java.util.Date
import ru.ixsarix.wearmsg.R
import base.BaseFragment
import databinding.SmsOneChatBinding
import ru.ixsarix.wearmsg.common.sms.SmsMessage
import ru.ixsarix.wearmsg.common.AppContainer
import util.PhoneFormatter

class SmsOneChatFragment : BaseFragment("Sms.OneChat") {

    private lateinit var binding : SmsOneChatBinding
    /**
     * The adapter receives this same list instance, so it is only ever changed in place with clear
     * and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private val messages = mutableListOf<SmsMessage>()
    /**
     * Filled by loadTemplates; shown as a popup when an incoming message is tapped.
     */
    private val answers = mutableListOf<String>()
    /**
     * Filled by loadTemplates; shown from the input field's start icon.
     */
    private val phrases = mutableListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        logger().d("create view")
        binding = SmsOneChatBinding.inflate(inflater, container, false)

        // Both lists must be loaded before the phrases.isEmpty() check below, which decides
        // whether the start icon is kept.
        loadTemplates(answers, true)
        loadTemplates(phrases, false)

        binding.messageList.layoutManager = LinearLayoutManager(requireContext())
        binding.messageList.adapter = MessageAdapter(
            messages,
            { v, msg -> onMessageClick(v, msg) },
            { v, msg -> onMessageLongClick(v, msg) })
        // With no phrases the start icon is removed entirely, so there is no button that opens an
        // empty popup.
        if (phrases.isEmpty()) {
            binding.messageInput.startIconDrawable = null
        } else
            binding.messageInput.setStartIconOnClickListener { view ->
                showPhraseMenu(view)
            }
        binding.messageInput.setEndIconOnClickListener { view ->
            onEndIconClick(view)
        }

        // Cleared here; the refreshMessages call at the end of this method sets it from the
        // selected chat.
        smsViewModel.title.value = ""
        // Any change to allSms rebuilds the whole list, while smsList only redraws rows whose ids
        // it contains.
        smsViewModel.allSms.observe(viewLifecycleOwner) { onAllSmsUpdated(it) }
        smsViewModel.smsList.observe(viewLifecycleOwner) { onSmsUpdated(it) }

        // Добавляем провайдер меню через Activity
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_chat, menu)
                // MenuBuilder is the AppCompat menu class; the cast is needed to turn on icons for
                // overflow items.
                if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)
                    when (menuItem.itemId) {
                        // The request_role and action_delete_chat items are mutually exclusive:
                        // exactly one is visible, depending on whether the SMS role is held when
                        // the menu is created.
                        R.id.request_role->{
                            menuItem.isVisible = ! smsViewModel.isSmsRoleGranted()
                        }
                        R.id.action_delete_chat->{
                            menuItem.isVisible = smsViewModel.isSmsRoleGranted()
                        }
                    }
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {

                val res = when (menuItem.itemId) {
                    R.id.action_mark_read -> {
                        smsViewModel.markAllRead(requireContext())
                        true
                    }
                    R.id.action_delete_chat -> {
                        // If no chat is selected, no dialog is shown, but the item is still
                        // reported as handled.
                        smsViewModel.selectedChat.value?.let { chat->
                            AlertDialog.Builder(requireContext())
                                .setIcon(R.drawable.ic_delete)
                                .setTitle(R.string.delete_chat)
                                .setMessage(getString(R.string.delete_chat_question, chat.displayName))
                                .setNegativeButton(R.string.cancel) { pDialog, pWhichButton -> }
                                .setPositiveButton(R.string.delete) { pDialog, pWhichButton ->
                                    if (chat.count > 0) {
                                        // The thread is deleted only when the chat has messages.
                                        // Navigation to the chat list happens after confirmation
                                        // in either case.
                                        smsRepository().deleteThread(chat.threadId)
                                    }
                                    navigator().navigateTo(R.id.all_chats_dest)
                                }
                                .show()
                        }
                        true
                    }

                    else -> false
                }

                logger().d("menu: ${menuItem.title} -> $res")
                return res
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        refreshMessages()
        return binding.root
    }

    private fun showPhraseMenu(view: View) {

        val wrapper = ContextThemeWrapper(requireContext(), R.style.PopupMenuStyle)
        // The popup is anchored to the input field rather than the clicked icon. Each item's title
        // is the phrase text, and PhraseMenuListener copies that title into the edit field.
        val popup = PopupMenu(wrapper, binding.messageInput)
        for (e in phrases) popup.menu.add(e)

        popup.setOnMenuItemClickListener(PhraseMenuListener(this))
        popup.show()
    }

    private fun onEndIconClick(view: View) {
        sendMessage()
    }

    private fun onAllSmsUpdated(list: List<SmsMessage>?) {
        logger().d("all sms updated: ${list?.size}")
        refreshMessages()
    }

    /**
     * Runs from a delayed handler call, so it filters whatever messages holds at that moment, not
     * at scheduling time. It also checks the role again before writing.
     */
    private fun markChatRead() {
        logger().d("set chat messages read")
        if (smsViewModel.isSmsRoleGranted()) {
            val a = messages.filter { !it.read }
            logger().d("  -> unread: ${a.size}")
            if (a.isNotEmpty())
                smsRepository().markRead(a)
        } else {
            logger().d("  x: no sms role")
        }
    }

    private fun sendMessage() {

        // Each check below returns on the first failure, in this order: empty text, no address,
        // missing permissions.
        val text = binding.messageEdit.text.toString()
        val thread = smsViewModel.selectedChat.value
        val address = thread?.address ?: ""

        logger().d("send: $text to $address")

        if (text.isEmpty()) {
            logger().d("  x: empty message")
            return
        }

        if (address.isEmpty()) {
            logger().d("  x: empty address")
            return
        }

        if (!smsRepository().hasSmsPermissions()) {
            showToast("  x: sms permissions not granted")
            showErrorToast(R.string.no_sms_permissions)
            return
        }

        val sms = SmsMessage(
            id = 0L,
            direction = SmsMessage.MessageDirection.Outbox,
            isMms = true,
            date = Date(),
            dateSent = Date(),
            address = address,
            body = text,
        )

        // saveToProvider runs only if storeMessage succeeds. Its own result is only shown, so the
        // input is cleared even if it returns false.
        var res = smsRepository().storeMessage(sms)
        showToast("  -> $res")
        if (res) {
            showToast("store message")
            res = smsRepository().saveToProvider(sms)
            showToast("  -> $res")

            binding.messageEdit.setText("")
            // Without the SMS role, a progress bar is shown for pendingDelay, or for 10 s when
            // that is null (10000 ms). refreshMessages also hides it, so an allSms update ends it
            // sooner.
            if (!smsViewModel.isSmsRoleGranted()) {

                val delay = smsViewModel.pendingDelay ?: 10.seconds
                logger().d("wait for $delay")

                binding.progress.visibility = View.VISIBLE
                getHandler().postDelayed({ hideProgress() }, delay.inWholeMilliseconds)
            }
        } else {
            showErrorToast(R.string.message_not_sent)
        }
    }

    private fun hideProgress() {
        binding.progress.visibility = View.GONE
    }

    /**
     * Returns true only if the element was added. Empty strings, the two ellipsis placeholders and
     * duplicates are rejected, and insertion order is kept.
     */
    private fun addUniqueItem(list:MutableList<String>, element: String): Boolean {
        if (element.isEmpty()) return false
        if (element=="…") return false
        if (element=="...") return false
        return if (element in list) {
            false
        } else {
            list.add(element)
            true
        }
    }

    /**
     * Resource defaults go in first, then the newline-separated settings text. A settings entry
     * that repeats a default keeps the default's position. For example, defaults [Yes, No] and
     * settings "No\nLater\n" split into [No, Later, ""], giving [Yes, No, Later]; the trailing
     * empty string is dropped.
     */
    private fun loadTemplates(list:MutableList<String>, isAnswers: Boolean) {

        logger().d("build ${if (isAnswers) "answers" else "phrases"}")
        list.clear()

        // items from resources
        val ta = resources.getStringArray(if (isAnswers) R.array.quickAnswersDefaults else R.array.quickPhrasesDefaults)
        logger().d("  from resources: ${ta.size}")
        for (s in ta) {
            addUniqueItem(list, s.trim())
        }

        // items from shared settings
        val txt = if (isAnswers) settings().quickAnswers() else settings().quickPhrases()
        val tb = txt.split("\n")
        logger().d("  from config: ${tb.size}")
        for (s in tb) {
            addUniqueItem(list, s.trim())
        }
    }

    private fun refreshMessages() {

        // Hides any progress bar that sendMessage started.
        binding.progress.visibility = View.GONE

        messages.clear()

        val thread = smsViewModel.selectedChat.value
        // 0 when no chat is selected; the filter below is skipped in that case anyway.
        val thread_id = thread?.threadId ?: 0
        // The normalized phone is used only when the chat has no thread id yet.
        val thread_phone = PhoneFormatter.normalize(thread?.address ?: "")
        val list = smsViewModel.allSms.value

        logger().d("build $thread")
        // Uses the contact name when there is one, otherwise the raw address.
        smsViewModel.title.value = if (thread == null) "" else thread.contact?.name
            ?: thread.address

        if (thread != null && list != null) {
            // get items related to the chat
            val l = list.filter {
                // Matching is by thread id when it is known and positive, otherwise by normalized
                // address. The result is sorted by message id ascending and shown top to bottom.
                if (thread.threadId > 0) it.threadId == thread_id
                else PhoneFormatter.normalize(it.address) == thread_phone
            }.sortedBy { it.id } // order by ID
            messages.addAll(l)

            // assign thread Id if it is 0 (and sms has)
            if (thread.threadId <= 0) {
                // Writes the first positive thread id found into the shared selected-chat object,
                // so later refreshes match by id instead of by address.
                messages.firstOrNull { it.threadId > 0 }?.let {
                    thread.threadId = it.threadId
                    logger().d("assign thread id: ${it.threadId}")
                }
            }
        }

        // The unread count decides whether the delayed read marking is scheduled.
        var unread = 0
        for (e in messages) {
            if (AppContainer.config.isDebug)
                logger().d("  $e")
            if (!e.read) unread += 1
        }

        logger().d("  -> ${messages.size}, unread=$unread")
        // A full notify is used because the whole list was replaced.
        binding.messageList.adapter?.notifyDataSetChanged()

        // scroll down bit later
        binding.scrollView.postDelayed({
            // Posted 100 ms later, so it runs after the notify above rather than in the same pass.
            scrollToBottom()
        }, 100)

        // mark as VIEWED
        if (smsViewModel.isSmsRoleGranted() && unread > 0) {
            // set unread chat messages read after 5 sec
            logger().d("set read after 5 sec")
            // Each refresh that finds unread messages schedules another call, so several refreshes
            // within 5 s queue several calls. Each call sends only messages still unread at that
            // time.
            getHandler().postDelayed({
                markChatRead()
            }, 5000)
        }
    }

    private fun scrollToBottom() {
        // Scrolls the outer scroll view, not the RecyclerView; fullScroll returns whether the view
        // actually moved.
        val scrolled = binding.scrollView.fullScroll(View.FOCUS_DOWN)
        logger().d("scroll down: $scrolled")
    }

    /**
     * Keeps a reference to the fragment so it can reach its private binding. It returns true even
     * when the item is null.
     */
    class PhraseMenuListener(private val that : SmsOneChatFragment) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            item?.let {
                that.logger().d("click phrase: ${it.title}")
                that.binding.messageEdit.setText(it.title)
            }
            return true
        }
    }

    /**
     * Same behavior as PhraseMenuListener, but logs the click as an answer.
     */
    class AnswerMenuListener(private val that : SmsOneChatFragment) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            item?.let {
                that.logger().d("click answer: ${it.title}")
                that.binding.messageEdit.setText(it.title)
            }
            return true
        }
    }

    private fun onMessageClick(v: View, msg: SmsMessage) {

        logger().d("click: $msg")

        // A tap opens the answer popup only for incoming messages, and only when answers exist;
        // the popup is anchored to the tapped row.
        if (answers.isNotEmpty() // something to show
            && msg.direction == SmsMessage.MessageDirection.Inbox // message from somebody
        ) {
            val wrapper = ContextThemeWrapper(requireContext(), R.style.PopupMenuStyle)
            val popup = PopupMenu(wrapper, v)
            for (e in answers) {
                popup.menu.add(e)
            }
            popup.setOnMenuItemClickListener(AnswerMenuListener(this))
            popup.show()
        }
    }

    private fun onSmsUpdated(it: List<SmsMessage>?) {
        logger().d("sms updated: ${it?.size}")
        // Only redraws rows whose id appears in the update and never adds or removes rows. Every
        // pair of shown and updated messages is compared.
        messages.forEachIndexed { i, a ->
            it?.forEach { b -> if (a.id == b.id) binding.messageList.adapter?.notifyItemChanged(i) }
        }
    }

    private fun onMessageLongClick(v: View, msg: SmsMessage) {

        logger().d("long click: $msg")

        val wrapper = ContextThemeWrapper(requireContext(), R.style.PopupMenuStyle)
        val popup = PopupMenu(wrapper, v)
        popup.inflate(R.menu.menu_msg)
        popup.setForceShowIcon(true)

        popup.setOnMenuItemClickListener { menuItem ->
            logger().d("popup: ${menuItem.title} -> $msg")
            when (menuItem.itemId) {
                R.id.action_delete_message -> { // delete
                    // Deleting needs the SMS role; without it only a notice is shown.
                    if (smsViewModel.isSmsRoleGranted()) {
                        // Checked before deletion: if the only message is deleted successfully,
                        // the chat is empty and the fragment navigates back.
                        val isLast = messages.size == 1
                        val r = smsRepository().deleteMessage(msg.id)
                        logger().d("  -> deleted=$r last=$isLast")
                        showMessage(if (r) R.string.message_deleted else R.string.message_not_deleted)
                        if (r && isLast) navigator().back()
                    } else {
                        showMessage(R.string.no_sms_role)
                    }
                    true
                }

                R.id.action_copy_message -> { // copy
                    // copy to system clipboard
                    clipboardManager().setPrimaryClip(
                        ClipData.newPlainText("message", msg.body)
                    )

                    showMessage(R.string.message_copied)
                    true
                }

                else -> false
            }
            // The popup is dismissed and the event is always reported as consumed; the value of
            // the when above is not used.
            popup.dismiss()
            true // mark event as consumed
        }
        popup.show()
    }

    /**
     * Reads the fragment's list by reference and forwards row taps and long taps, with the row
     * view and message, to the two callbacks.
     */
    class MessageAdapter(
        private val msgList: List<SmsMessage>,
        private val onClickListener: (View, SmsMessage) -> Unit,
        private val onLongClickListener: (View, SmsMessage) -> Unit,
    ) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

        // date of the message before the one being bound
        private var lastDate: String = ""

        /**
         * Each holder inflates its own item_chat_message row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return MessageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return msgList.size
        }

        override fun getItemId(position: Int): Long {
            // Item ids are just positions, so they change whenever rows shift.
            return position.toLong()
        }

        /**
         * The date header is shown only when this message's day differs from the previous
         * position's day, in whatever order rows are bound. For example, messages on 01.02, 01.02
         * and 02.02 get a header on the first and third only.
         */
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

            // The same day pattern is used to compare days and to display the header.
            val dayPattern = "dd.MM.yyyy"
            // Position 0 has no previous message, so the top row always has a header.
            lastDate = msgList.getOrNull(position - 1)?.let { PhoneFormatter.formatDate(it.date, dayPattern) } ?: ""

            // Stops binding if the position lies past the end of the list.
            val msg = msgList.getOrNull(position) ?: return

            holder.itemView.setOnClickListener {
                onClickListener.invoke(holder.itemView, msg)
            }
            holder.itemView.setOnLongClickListener {
                onLongClickListener.invoke(holder.itemView, msg)
                true
            }
            val local = PhoneFormatter.formatDate(msg.date, dayPattern)
            if (local != lastDate) {
                lastDate = local
                holder.dateView.text = local
                holder.dateView.visibility = View.VISIBLE
            } else {
                holder.dateView.visibility = View.GONE
            }

            // One params object with the chosen gravity is assigned to the bubble, time and body
            // views, so all three share the same alignment.
            val layoutParams = holder.bubbleLayout.layoutParams as LinearLayout.LayoutParams
            // выравнивание: входящие — start, исходящие — end
            layoutParams.gravity = if (msg.direction == SmsMessage.MessageDirection.Inbox)
                Gravity.START
            else
                Gravity.END

            holder.bubbleLayout.layoutParams = layoutParams

            holder.timeView.text = PhoneFormatter.formatDate(msg.date, "HH:mm")
            holder.timeView.layoutParams = layoutParams
            // Unread messages get UnreadTimeStyle on their time label; read messages get
            // ReadTimeStyle.
            if (! msg.read) {
                holder.timeView.setTextAppearance(R.style.UnreadTimeStyle)
            } else {
                holder.timeView.setTextAppearance(R.style.ReadTimeStyle)
            }
            holder.bodyView.text = msg.body
            holder.bodyView.layoutParams = layoutParams
        }

        /**
         * Looks up the four child views once per holder, so binding does not search the layout
         * again.
         */
        class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val dateView: TextView = view.findViewById(R.id.date)
            val bubbleLayout: LinearLayout = view.findViewById(R.id.bubble)
            val timeView: TextView = view.findViewById(R.id.time)
            val bodyView: TextView = view.findViewById(R.id.body)
        }
    }

}
