/*
 * Lists the attachments that match a base id, a reference id and type, and a category, with a menu
 * for adding new ones. onCreate reads the arguments and maps the "uncategorised" title to an empty
 * filter. onCreateView builds the views and the NoteAddMenu, and refresh starts ShowFilesTask,
 * which queries in the background and then rebuilds the adapter and layout manager. refresh runs
 * on onViewCreated, on onResume, after the adapter reports a change and after the viewer returns
 * RESULT_OK. The menu must exist before any refresh, because refresh collapses it first.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.adapter.AttachmentListAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.activity.AttachmentViewerActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

import java.util.ArrayList;

public class AttachmentListFragment extends BaseFragment implements Refreshable {

    /**
     * The keys here must match those read in onCreate. A null category hides the category header.
     */
    public static AttachmentListFragment newInstance(String baseId, String refId, String refType, String category) {

        AttachmentListFragment fragment = new AttachmentListFragment();

        Bundle args = new Bundle();
        args.putString("BASE_ID", baseId);
        args.putString("REF_ID", refId);
        args.putString("REF_TYPE", refType);
        args.putString("REF_CATEGORY", category);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Saved in onPause only for the linear layout. It is restored after each reload.
     */
    private int scrollPosition;
    private String category;

    private String baseId;
    private String refId;
    private String refType;
    private RecyclerView recyclerView;
    /**
     * Passed to the query and the add menu. It equals category, except for the uncategorised
     * title, where it is "".
     */
    private String categoryFilter;
    private AttachmentHelper helper;
    private NoteAddMenu attachmentMenu;
    /**
     * Stored in onAttach and used to read the layout preference, so it must be set before
     * createLayoutManager runs.
     */
    private Context context;

    private AttachmentListAdapter.OnItemClickListener itemClickLister = new AttachmentListAdapter.OnItemClickListener() {
        @Override public void onItemClicked(View view, AttachmentData attachment) {
            int type = attachment.getType();

            // only these attachment types are opened in the viewer
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                    openAttachment(attachment);
                    break;
                default:
            }
        }
    };

    private AttachmentListAdapter.OnChangeListener changeListener = new AttachmentListAdapter.OnChangeListener() {
        @Override public void onChanged() {
            refresh();
        }
    };

    private ProjectData eventRecord;
    private Customer baseRecord;

    private void openAttachment(AttachmentData attachment) {
        Intent intent = new Intent(getContext(), AttachmentViewerActivity.class);
        // These extra keys are the same ones AttachmentFormFragment.newInstance takes as
        // arguments.
        intent.putExtra("id", attachment.getId());
        intent.putExtra("type", attachment.getType());

        intent.putExtra("baseid", attachment.getThumbPath());
        intent.putExtra("refid", attachment.getOriginalName());
        intent.putExtra("reftype", attachment.getUrl());
        intent.putExtra("category", attachment.getLocalPath());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1 is matched in onActivityResult to reload the list when the viewer
        // finishes with RESULT_OK.
        startActivityForResult(intent, 1);
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_notes_list, null);

        contentView.findViewById(R.id.category_block).setVisibility(category != null ? View.VISIBLE : View.GONE);

        TextView categoryView = (TextView) contentView.findViewById(R.id.category);
        categoryView.setText(category);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        contentView.findViewById(R.id.category_block).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the category header pops the back stack and returns to the previous
                // screen.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        initMenu(contentView);

        return contentView;
    }


    private class ShowFilesTask extends AsyncTask<Void, Void, ArrayList<AttachmentData>> {

        @Override protected ArrayList<AttachmentData> doInBackground(Void... voids) {
            ArrayList<AttachmentData> files = database.getAttachments(categoryFilter, refType, refId, baseId);

            // These fields are written on the background thread, and eventRecord is fetched only
            // when the reference type is "event".
            baseRecord = database.findEntity(baseId);
            if ("event".equals(refType)) {
                eventRecord = database.getProjectByExtId(refId);
            }

            return files;
        }

        @Override protected void onPostExecute(ArrayList<AttachmentData> attachments) {

            // Results that arrive after the fragment has detached are dropped.
            if (getContext() != null) {
                RecyclerView.Adapter adapter = createAdapter(attachments);
                // A new layout manager is made on each load, so a change to the layout preference
                // takes effect on the next refresh.
                RecyclerView.LayoutManager layoutManager = createLayoutManager();

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);

                adapter.notifyDataSetChanged();

                // Jumps back to the position saved in onPause, or to 0 on the first load.
                recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
            }
        }
    }

    @NonNull private RecyclerView.LayoutManager createLayoutManager() {
        // When the preference flag for this reference type is true, the list is a vertical list.
        // Otherwise it is a grid of items that wrap across rows.
        return AppPrefs.getPrimaryFlag(context, refType) ? new LinearLayoutManager(context) : createFlexLayoutManager();
    }

    @NonNull private RecyclerView.LayoutManager createFlexLayoutManager() {
        if (getContext() != null) {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
            layoutManager.setFlexWrap(FlexWrap.WRAP);

            return layoutManager;
        }
        return null;
    }

    private RecyclerView.Adapter createAdapter(ArrayList<AttachmentData> attachments) {
        boolean primary = AppPrefs.getPrimaryFlag(context, refType);

        AttachmentListAdapter adapter = new AttachmentListAdapter(getActivity(), this, practice, attachments, category, primary);
        adapter.setOnItemClickListener(itemClickLister);
        adapter.setOnChangeListener(changeListener);

        return adapter;
    }

    @Override public void onResume() {
        super.onResume();

        refresh();
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Together with onResume, this makes the first display run two loads.
        refresh();
    }

    @Override public void onPause() {
        super.onPause();

        // Only the linear layout records a position. With the flex layout, scrollPosition keeps
        // its earlier value.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            scrollPosition = llm.findFirstCompletelyVisibleItemPosition();
        }

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.baseId = bundle.getString("BASE_ID", null);
            this.refId = bundle.getString("REF_ID", null);
            this.refType = bundle.getString("REF_TYPE", null);
            this.category = bundle.getString("REF_CATEGORY", null);
            this.categoryFilter = this.category;
            // The title is compared with the localized "uncategorised" string. On a match, the
            // query filter becomes "" while the header still shows the title.
            if (getString(R.string.title_uncategorised).equals(this.category)) {
                this.categoryFilter = "";
            }
        }
    }

    @Override public void refresh() {
        // This must follow initMenu in onCreateView, or attachmentMenu is still null.
        attachmentMenu.collapseMenu();
        if (getContext() != null) {
            new ShowFilesTask().execute();
        }
    }

    private void initMenu(View rootView) {
        attachmentMenu = NoteAddMenu.create(this, rootView, helper, baseId, refId, refType, categoryFilter);
        attachmentMenu.bindListeners();
    }

    public void setHelper(AttachmentHelper helper) {
        this.helper = helper;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
        // Every result goes to the menu as well, after any refresh, so it can handle results for
        // its own requests.
        attachmentMenu.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
