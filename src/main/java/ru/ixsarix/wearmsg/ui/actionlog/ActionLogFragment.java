/*
 * Shows the shared action log as a list that redraws when the log changes, and offers clear and
 * export from an options menu. onCreateView builds the binding, an adapter over the config's item
 * list and a menu provider tied to the view lifecycle. onResume registers a ResumeLogCallback that
 * leads through callActionLogCallback into actionLogCallback, which redraws the whole list.
 * onPause removes a matching callback. Clear asks for confirmation and then empties the shared
 * log. Export writes a semicolon-separated file with a byte order mark, zips it and hands the zip
 * to a share intent.
 */
package ru.ixsarix.wearmsg.ui.actionlog;

import kotlin.Unit;

import androidx.core.view.MenuProvider;

import kotlin.io.FilesKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import time.TimeSpans;

import util.PhoneFormatter;

import base.BaseFragment;
import ru.ixsarix.wearmsg.R;

import ru.ixsarix.wearmsg.common.ActionLog;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.ShareHelper;

import databinding.FragmentActionLogBinding;

@SuppressWarnings("KotlinInternalInJava")
public final class ActionLogFragment extends BaseFragment {
    private FragmentActionLogBinding binding;

    public ActionLogFragment() {
        super("ActionLog.1");
    }

    /**
     * Static bridge that lets the callback classes reach the private actionLogCallback on a given
     * fragment.
     */
    public static final void callActionLogCallback(ActionLogFragment fragment, ActionLog.Operation operation, ActionLog.LogItem logItem) {
        fragment.actionLogCallback(operation, logItem);
    }

    /**
     * The operation and item are only logged; whatever changed, the full list is redrawn.
     */
    private final void actionLogCallback(ActionLog.Operation operation, ActionLog.LogItem logItem) {
        getLogger().debug("action log callback: " + operation + " " + logItem);
        RecyclerView.Adapter adapter = binding.recyclerView.getAdapter();
        // No adapter exists before onCreateView has run, so this call is skipped then.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The log is cleared only from the positive button; dismissing or pressing no leaves it
     * unchanged.
     */
    private final void showClearConfirmation() {
        getLogger().debug("clear log");
        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_clear_log)
                .setTitle(R.string.clear_log_title)
                .setMessage(R.string.clear_log_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> onClearConfirmed(this, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> onClearCancelled(this, dialog, which))
                .show();
    }

    private static final void onClearConfirmed(ActionLogFragment $this, DialogInterface dialog, int which) {
        $this.getLogger().debug("click: yes");
        // Clears the shared log object; the list then redraws if the log notifies its listeners
        // while this fragment is registered.
        AppContainer.config.getActionLog().clear();
    }

    private static final void onClearCancelled(ActionLogFragment $this, DialogInterface dialog, int which) {
        $this.getLogger().debug("click: no");
    }

    public static final void onClearClicked(ActionLogFragment fragment) {
        fragment.showClearConfirmation();
    }

    /** A field that holds the separator or a quote is quoted, its quotes doubled, so its row keeps its columns. */
    private static String csvField(String value) {
        return value.contains(";") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Builds every row in memory first, then writes, zips and shares. It returns the number of
     * rows built, or 0 when the log is empty.
     */
    private final int exportLog() {
        getLogger().debug("export log");

        // An empty log shows a toast and returns before any file is created.
        if (AppContainer.config.getActionLog().getItems().isEmpty()) {
            showToast(R.string.action_log_empty);
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        // The header ends with a separator, as does each row, so both have the same column count.
        sb.append("time;date;a_code;action;subject;note;\n");
        int cnt = 0;
        for (ActionLog.LogItem it : AppContainer.config.getActionLog().getItems()) {
            // The first column holds the raw Date.getTime milliseconds; the second holds the same
            // instant as readable text.
            sb.append(it.getDate().getTime()).append(";").append(PhoneFormatter.formatDate(it.getDate(), "dd.MM.yyyy HH:mm:ss")).append(";");
            // Writes the operation's code, then its toString as the action name.
            sb.append(it.getOperation().getCode()).append(";").append(it.getOperation()).append(";");
            // Newlines in the note become spaces so each item stays on one line; both text fields
            // go through csvField, e.g. a;b becomes "a;b".
            sb.append(csvField(it.getSubject())).append(";").append(csvField(StringsKt.replace(it.getNote(), "\n", " ", false))).append(";");
            sb.append("\n");
            cnt++;
        }
        getLogger().debug("items for export: " + cnt);

        File attachFile = null;
        try {
            File outDir = AppContainer.config.getActionLog().getLogDir();
            // mkdir creates only the last level of the path. Its result is only reported, and a
            // failure shows up as an exception from the write below.
            if (!outDir.exists()) {
                boolean b = outDir.mkdir();
                showStatus("mkdir(" + outDir.getName() + "): " + b);
            }
            Date d = new Date();
            // The name carries only the day, so a second export on the same day rewrites the same
            // csv and zip.
            String fileName = "action_log_" + PhoneFormatter.formatDate(d, "yyyy_MM_dd");
            File outFile = new File(outDir, fileName + ".csv");
            showStatus("save file: " + outFile);
            FilesKt.writeText(outFile,
                    "\uFEFF" + sb,  // byte order mark
                    Charsets.UTF_8);
            // The zip is placed next to the csv with the same base name, and only the zip is
            // attached.
            attachFile = PhoneFormatter.zipFiles(new File(outDir, fileName + ".zip"),
                    outFile);

            // Share intent with a title and subject, an empty recipient array, null in the fourth
            // slot and the zip as its only attachment.
            Intent share = ShareHelper.share(
                    "Action log",
                    "WearMsg: " + fileName,
                    new String[]{},
                    null,
                    new File[]{
                            attachFile
                    });

            startActivitySafely(share);
        } catch (Exception e) {
            showStatus("  X: " + e.getMessage());
            showErrorToast(R.string.export_error);
        }

        // The count reflects rows built, not whether the file was written or shared.
        return cnt;
    }

    public static final int onExportClicked(ActionLogFragment fragment) {
        return fragment.exportLog();
    }

    /**
     * Row-click handler passed to the adapter; it only logs the item and returns Unit to satisfy
     * Function1.
     */
    private static final Unit onLogItemClicked(ActionLogFragment $this, ActionLog.LogItem logItem) {
        $this.getLogger().debug("click: " + logItem);
        return Unit.INSTANCE;
    }

    @Override
    public void onPause() {
        getLogger().debug("pause");
        super.onPause();
        // Pairs with onResume. The object passed here names the same fragment method, signature
        // and receiver as the one added there.
        AppContainer.config.getActionLog().removeListener(new PauseLogCallback(this));
    }

    @Override
    public void onResume() {
        getLogger().debug("resume");
        super.onResume();
        AppContainer.config.getActionLog().addListener(new ResumeLogCallback(this));
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        getLogger().debug("create view");

        binding = FragmentActionLogBinding.inflate(inflater, container, false);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter reads from whatever list getItems returns at this point, and redraws only
        // through notifyDataSetChanged in actionLogCallback.
        binding.recyclerView.setAdapter(new LogAdapter(requireContext(), AppContainer.config.getActionLog().getItems(),
                item -> onLogItemClicked(this, (ActionLog.LogItem) item)));


        // The provider is added while the view lifecycle is RESUMED and removed when that
        // lifecycle ends, so each recreated view adds its own.
        requireActivity().addMenuProvider(
                new MenuProvider() {
                    @Override
                    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                        // Add menu items here
                        if (menu.size() == 0) {
                            menuInflater.inflate(R.menu.menu_action_log, menu);
                        }

                        // MenuBuilder is the support menu type; enabling this lets overflow items
                        // show their icons.
                        if (menu instanceof MenuBuilder) {
                            ((MenuBuilder) menu).setOptionalIconsVisible(true);
                        }

                    }

                    @Override
                    public boolean onMenuItemSelected(MenuItem menuItem) {
                        // Handle the menu selection
                        getLogger().debug("menu: " + menuItem.getTitle());
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.action_clear_log) {
                            ActionLogFragment.onClearClicked(ActionLogFragment.this);
                        } else if (itemId == R.id.action_export_log) {
                            ActionLogFragment.onExportClicked(ActionLogFragment.this);
                        } else {
                            // Another item is left to the activity and the other providers.
                            return false;
                        }
                        // True marks the clear and export items as handled here.
                        return true;
                    }
                }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);


        return binding.getRoot();
    }

    /**
     * Raw-typed adapter over the log's item list; it holds the context only for the age strings.
     */
    public static final class LogAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final List items;
        private final Function1 onClickListener;

        public LogAdapter(Context context, List items, Function1 onClickListener) {
            this.context = context;
            this.items = items;
            this.onClickListener = onClickListener;
        }

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater from = LayoutInflater.from(parent.getContext());
            View inflate = from.inflate(R.layout.item_action_log, parent, false);
            return new LogViewHolder(inflate);
        }

        public void bindItem(LogViewHolder holder, int position) {
            // getOrNull yields null for a position outside the list, and such a row is left as it
            // was.
            ActionLog.LogItem item = (ActionLog.LogItem) CollectionsKt.getOrNull(items, position);
            if (item == null) {
                return;
            }
            // The click listener is set again on every bind, so it always refers to the item now
            // shown.
            holder.itemView.setOnClickListener(view -> onRowClick(this, item, view));

            holder.getDateView().setText(PhoneFormatter.formatDateTime(item.getDate()));
            holder.getAgeView().setText(formatAge(item.getAgeMillis()));
            holder.getActionView().setText(item.getOperation().toString());
            // Subject and note views are hidden when their text is empty, so short entries take
            // less space.
            holder.getSubjectView().setVisibility(PhoneFormatter.toVisibility(item.getSubject().length() > 0));
            holder.getSubjectView().setText(item.getSubject());
            holder.getNoteView().setVisibility(PhoneFormatter.toVisibility(item.getNote().length() > 0));
            holder.getNoteView().setText(item.getNote());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((LogViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Item ids equal their positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks the coarsest fitting unit by checking in turn, e.g. if minutes gives 90 and hours
         * gives 1, the hours string is used with 1; under one minute shows the just-now text.
         */
        private final String formatAge(long elapsedMs) {
            String ret;
            if (TimeSpans.minutes(elapsedMs) < 1L) {
                ret = context.getString(R.string.age_just_now);
            } else if (TimeSpans.minutes(elapsedMs) < 60L) {
                ret = context.getString(R.string.age_minutes, TimeSpans.minutes(elapsedMs));
            } else if (TimeSpans.hours(elapsedMs) < 24L) {
                ret = context.getString(R.string.age_hours, TimeSpans.hours(elapsedMs));
            } else {
                ret = context.getString(R.string.age_days, TimeSpans.days(elapsedMs));
            }
            return ret;
        }

        /**
         * The clicked view is ignored; only the bound item goes to the listener.
         */
        private static final void onRowClick(LogAdapter $this, ActionLog.LogItem logItem, View it) {
            $this.onClickListener.invoke(logItem);
        }


        /**
         * Looks up the five text views once per inflated row, so binding does no view searches.
         */
        public static final class LogViewHolder extends RecyclerView.ViewHolder {
            private final TextView dateView;
            private final TextView ageView;
            private final TextView actionView;
            private final TextView subjectView;
            private final TextView noteView;

            public LogViewHolder(View view) {
                super(view);
                View findViewById = view.findViewById(R.id.tv_date);
                this.dateView = (TextView) findViewById;
                View findViewById2 = view.findViewById(R.id.tv_age);
                this.ageView = (TextView) findViewById2;
                View findViewById3 = view.findViewById(R.id.tv_action);
                this.actionView = (TextView) findViewById3;
                View findViewById4 = view.findViewById(R.id.tv_subject);
                this.subjectView = (TextView) findViewById4;
                View findViewById5 = view.findViewById(R.id.tv_note);
                this.noteView = (TextView) findViewById5;
            }

            public final TextView getActionView() {
                return this.actionView;
            }

            public final TextView getAgeView() {
                return this.ageView;
            }

            public final TextView getDateView() {
                return this.dateView;
            }

            public final TextView getNoteView() {
                return this.noteView;
            }

            public final TextView getSubjectView() {
                return this.subjectView;
            }
        }
    }
}
