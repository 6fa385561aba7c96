/*
 * Lists the form tags, as label and value pairs taken from the settings for the current practice.
 * Tapping a tag copies its value to the clipboard and shows paste instructions. The adapter loads
 * its list once, when it is built in onCreateView, so the base class's settings and practice must
 * be ready by then. The close button finishes the host activity.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

public class TagListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TagAdapter adapter = new TagAdapter();
        View view = inflater.inflate(R.layout.fragment_taglist, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos matches the adapter's index because no header views are added to the list.
                LabelValue labelValue = adapter.tags.get(pos);
                AppUtils.copyToClipboard(getContext(),labelValue.value);
                showAlert(getActivity(), getActivity().getString(R.string.msg_instructions_paste_tag),true);
            }
        });
        View btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        return view;
    }

    public class TagAdapter extends BaseAdapter{
        private ArrayList<LabelValue> tags;

        /**
         * The list is read once; later settings changes don't show until the fragment's view is
         * rebuilt.
         */
        TagAdapter() {
            this.tags=settings.getFormItems(getContext(),practice);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not used.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_taglist, null);
            TextView text1 = (TextView)view.findViewById(R.id.text1);
            TextView text2 = (TextView)view.findViewById(R.id.text2);
            LabelValue labelValue = tags.get(position);

            // The row shows both the label and the value that a tap copies.
            text1.setText(labelValue.label);
            text2.setText(labelValue.value);

            return view;
        }
    }
}
