/*
 * Shows the visit's tabs as a checklist the user can reorder by dragging, then prints the checked
 * tabs that have text as one HTML note. onCreate loads the tab list and the project for the visit
 * id, and onViewCreated wires the adapter and the drag helper to the view built in onCreateView.
 * The visits list is shared. The adapter flips each entry's active flag and swaps entries as rows
 * move. printVisit then walks the same list in its current order, so what is printed matches what
 * the dialog shows.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.SwipeDragCallback;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.AttachmentViewer;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link VisitPrintDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VisitPrintDialog extends BaseSettingsDialog
{
    /**
     * Project record loaded in onCreate for visitId. It supplies each tab's stored text, the
     * patient name and the appointment date used in the clipboard heading.
     */
    private ProjectData project;
    private RecyclerView recyclerView;
    private long visitId;

    private ItemTouchHelper itemTouchHelper;
    /**
     * Tab entries in display order. The adapter swaps them on drag and sets their active flags,
     * and printVisit reads both the order and the flags.
     */
    ArrayList<TabEntry> visits;

    public VisitPrintDialog() {
        // Required empty public constructor
    }

    /**
     * The id is put both in the field and in the arguments Bundle, so onCreate can read it back
     * from the arguments after the fragment is recreated.
     */
    public static VisitPrintDialog newInstance(long visitId) {
        VisitPrintDialog fragment = new VisitPrintDialog();
        fragment.visitId = visitId;
        Bundle args = new Bundle();
        args.putLong("visit_id", visitId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one paragraph per tab that is visible, active and not blank once its markup is parsed
     * to plain text. The tab name is shown in bold unless the tab hides its title, and entries are
     * taken in the list's current order.
     */
    final void printVisit() {
        StringBuffer sb = new StringBuffer();
        for (TabEntry te : visits) {
            boolean printHideTitle = te.isPrintHideTitle();
            boolean printHideBlank = te.isPrintHideBlank();
            String title = te.getName();
            String content = project.getTextByName(te.getId());
            if (content == null) content = "";

            // Checks
            if (printHideTitle) title = null;

            if (te.isVisible()) {
                if (te.isActive()) {
                    // Jsoup strips the tags first, so content that is only markup, such as an
                    // empty paragraph, counts as blank and is left out.
                    if (!(AppUtils.isBlank(Jsoup.parse(content).text()))) {
                        sb.append("<p>");
                        if (title != null) {
                            sb.append("<b>" + title + " </b>");
                        }
                        sb.append(content);
                        sb.append("<br/>");
                        sb.append("</p>");
                    }
                }
            }
        }
        // The heading "name - visit title - short appointment date" goes to the clipboard, and it
        // is shown as a toast only when the copy succeeds.
        String text = project.getEntity().getFullName() + " - " + getString(R.string.title_visit) + " - "
                + AppUtils.formatDateShort(profile, project.getAppointmentDate().getTime());
        if (AppUtils.copyToClipboard(getContext(), text)) {
            AppUtils.showShortToast(getContext(),  text);
        }
        // The whole HTML is handed to the attachment viewer, tagged as a "project" note for this
        // visit id.
        AttachmentViewer.forDatabase(getActivity()
                , profile
                , database)
                .printNote(getSession()
                        , sb.toString()
                        , "project"
                        , this.visitId
                );

        dismiss();
    }

    /**
     * Removes any dialog already shown under the "visit_print" tag and adds this one to the back
     * stack. A repeat call therefore replaces the open dialog instead of stacking a second one.
     */
    public void showPrintDialog(FragmentManager fragmentManager){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("visit_print");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        setCancelable(true);
        show(ft, "visit_print");

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VisitPrintListener) {
            VisitPrintListener listener = (VisitPrintListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visits = TabEntry.getVisitTabs(profile);
        if (getArguments() != null) visitId = getArguments().getLong("visit_id", visitId);
        // Arguments win over the field, and the field's value is the fallback if the key is
        // missing.
        this.project = database.getProject(visitId);
        // Not cancellable by default. showPrintDialog switches this back on before showing.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_visit_print, null);
        recyclerView = view.findViewById(R.id.recycler_view);
        view.findViewById(R.id.btn_cancel).setOnClickListener(view1 -> dismiss());

        view.findViewById(R.id.btn_print).setOnClickListener(view1
                -> {
                    // Printing runs only with a valid licence key or account key. Otherwise the
                    // feature gate is shown, and ReloadCallback is given this dialog.
                    if (AppPrefs.checkLicenseKey(getContext())
                            || AppPrefs.checkAccountKey(getContext())) {
                        printVisit();
                    } else {
                        AppUtils.showFeatureGate(
                                getActivity(), getString(R.string.title_print_visit), new ReloadCallback(VisitPrintDialog.this));
                    }
                }
        );
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes and widens the dialog to full screen width, keeping
        // its height to fit the content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        VisitPrintAdapter adapter = new VisitPrintAdapter();
        recyclerView.setAdapter(adapter);

        // The listener only reads itemTouchHelper when a row is touched, so it is safe for the
        // helper to be created a few lines below.
        adapter.setDragListener(new DragStartListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                itemTouchHelper.startDrag(holder);
            }
        });
        SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(
                swipeDragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    private interface DragStartListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
    /**
     * Binds one row per entry in visits and reports drag moves back through onItemMove, so the
     * shared list changes order with the rows.
     */
    private class VisitPrintAdapter  extends RecyclerView.Adapter implements SwipeDragCallback.ItemMoveListener{

        private DragStartListener dragListener = null;
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swapping the two positions in the shared list keeps printVisit's order the same as
            // the order shown on screen.
            Collections.swap(visits, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public void setDragListener(DragStartListener dragListener) {
            this.dragListener = dragListener;
        }

        @Override
        public int getItemCount() {
            return visits.size();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TabEntry tabEntry = visits.get(position);
            String content = project.getTextByName(tabEntry.getId());
            if (content == null) content = "";
            VisitViewHolder visitHolder = (VisitViewHolder) holder;
            // The old listener is removed first. Otherwise setChecked below would fire the
            // listener of an earlier bind of this recycled holder and change another entry's
            // active flag.
            visitHolder.checkBox.setOnCheckedChangeListener(null);
            visitHolder.checkBox.setChecked(true);
            visitHolder.checkBox.setEnabled(true);
            // Each bind starts the entry as checked and active. A tab marked to hide when blank,
            // whose text is blank, is unchecked, disabled and set inactive.
            tabEntry.setActive(true);
            if (tabEntry.isPrintHideBlank() && AppUtils.isBlank(Jsoup.parse(content).text())) {
                visitHolder.checkBox.setChecked(false);
                visitHolder.checkBox.setEnabled(false);
                tabEntry.setActive(false);
            }
            // Tapping anywhere on the row toggles the checkbox, which then updates the entry
            // through the change listener set next.
            visitHolder.itemView.setOnClickListener(view -> visitHolder.checkBox.setChecked(!visitHolder.checkBox.isChecked()));
            visitHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tabEntry.setActive(isChecked);
                }
            });

            visitHolder.titleView.setText(tabEntry.getName());

            if (project == null) {
                content = "";
            }
            if (content == null) content = "";

            visitHolder.captionView.setText(R.string.title_no_content);
            // The "no content" caption shows only when the tab's parsed text is blank.
            visitHolder.captionView.setVisibility(!AppUtils.isBlank(Jsoup.parse(content).text()) ? View.GONE : View.VISIBLE);

            visitHolder.moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dragging starts as soon as the move button is pressed down. Returning false
                    // leaves the event unconsumed.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (dragListener != null) {
                            dragListener.onStartDrag(holder);
                        }
                    }
                    return false;
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_visit_print_tabs, viewGroup, false);
            return new VisitViewHolder(view);
        }

        private class VisitViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final TextView captionView;
            private final CheckBox checkBox;
            private final View itemView;
            private AppCompatImageButton moveButton;

            public VisitViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                titleView = (TextView) itemView.findViewById(R.id.txt_title);
                captionView = (TextView) itemView.findViewById(R.id.txt_caption);
                checkBox = (CheckBox) itemView.findViewById(R.id.check_customtab);
                moveButton = (AppCompatImageButton) itemView.findViewById(R.id.btn_move);
            }
        }
    }

    public interface VisitPrintListener {
        void onPrintCompleted();
    }
}
