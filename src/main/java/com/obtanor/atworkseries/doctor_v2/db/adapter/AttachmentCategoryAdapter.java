/*
 * Lists attachment categories as rows showing a name and an item count. Each row comes from a
 * SortItem whose key is the category name and whose priority is the count. Tapping a row reports
 * the view and key to the CategoryClickListener. The overflow button opens a popup menu whose
 * rename entry reports the key, except that the localized "uncategorised" title is reported as an
 * empty string.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.SortItem;

import java.util.ArrayList;

public class AttachmentCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public interface CategoryClickListener{
        void onCategoryClick(View view, String category);
        void onRenameClick(String category);
    }
    private Context mContext;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private ArrayList<SortItem> mCategories;
    private CategoryClickListener onItemClickListener;
    public AttachmentCategoryAdapter(Context context, ArrayList<SortItem> categories) {
        this.mContext = context;
        this.mCategories = categories;
    }

    /**
     * Requires a non-null listener; the row click handler checks for one before calling this.
     */
    private void onItemClick(View view, String category) {
        onItemClickListener.onCategoryClick(view, category);
    }
    @Override
    public int getItemCount() {
        return mCategories != null ?  mCategories.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only CategoryViewHolder is ever created, so this just returns early for any other holder
        // type.
        if(! (holder instanceof CategoryViewHolder)) {
            return;
        }
        final CategoryViewHolder categoryViewHolder = (CategoryViewHolder)holder;
        final SortItem category = mCategories.get(position);
        categoryViewHolder.nameView.setText(category.getKey());

        // The SortItem priority fills the count placeholder in the title_number_of_items string.
        String text = mContext.getString(R.string.title_number_of_items, category.getPriority());
        categoryViewHolder.countView.setText(text);
        // Listeners are set again on every bind, capturing this position's category, so recycled
        // rows never report the category they showed before.
        categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemClickListener == null) {
                    return;
                }
                onItemClick(view, category.getKey());
            }
        });

        categoryViewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.menu_list_item_attachment_category, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_rename) {
                            // The rename callback gets "" for the row titled with the
                            // uncategorised string, and the raw key for every other row.
                            String key = mContext.getString(R.string.title_uncategorised).equals(category.getKey())
                                    ? "" : category.getKey();
                            onItemClickListener.onRenameClick(key);
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_file_category, viewGroup, false);
        return new CategoryViewHolder(view);
    }


    public void setOnItemClickListener(CategoryClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    /**
     * Caches the name, count and overflow views of list_item_file_category.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder{

        private View itemView;
        private TextView nameView;
        private TextView countView;
        private View overflowButton;

        private CategoryViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.txt_name);
            countView = (TextView) view.findViewById(R.id.txt_qty);
            overflowButton = view.findViewById(R.id.btn_overflow);
        }
    }
}
