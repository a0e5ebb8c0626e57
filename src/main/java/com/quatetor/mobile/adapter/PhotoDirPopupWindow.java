/*
 * Popup that lists media folders as "name(count)", with a mark beside the selected folder. A
 * tapped row updates selectedIndex and is passed to a PhotoDirListener. The ListView is looked up
 * through the anchor view, where BasePopupWindow.findViewById searches, and it is bound with an
 * anonymous BaseListAdapter over the popup's items.
 */
package com.quatetor.mobile.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.ui.adapter.ViewHolder;

import java.util.List;

public class PhotoDirPopupWindow extends BasePopupWindow<MediaLibrary> {

    private ListView listView;
    /**
     * Starts at 0, so the first folder is marked until another is chosen.
     */
    private int selectedIndex;
    private PhotoDirListener listener;

    public PhotoDirPopupWindow(int width, int height, List<MediaLibrary> data, View anchorView) {
        // No extra arguments are passed, so the base constructor never calls handleArgs.
        super(anchorView, width, height, true, data);
    }

    @Override
    protected void handleArgs(Object... args) {

    }

    @Override
    public void initData() {

    }

    @Override
    public void bindEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // selectedIndex changes only when a listener is set, and bindView reads it the
                    // next time rows are bound.
                    selectedIndex = position;
                    listener.onDirSelected(items.get(position));
                }
            }
        });
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.list_photo_dir);
        listView.setAdapter(new BaseListAdapter<MediaLibrary>(context, items, R.layout.item_photo_popup) {

            @Override public void bindView(ViewHolder holder, MediaLibrary item) {
                // For example, displayName "Camera" with count 12 shows "Camera(12)".
                holder.setText(R.id.item_popup_textView, item.displayName + "(" + item.count + ")");
                // Both visibility branches are needed, because a reused row may still carry the
                // mark from another folder.
                if (selectedIndex == holder.getPosition()) {
                    holder.findView(R.id.item_popup_imageView).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.item_popup_imageView).setVisibility(View.GONE);
                }
            }
        });

    }

    public void setListener(PhotoDirListener listener) {
        this.listener = listener;
    }

    public interface PhotoDirListener {
        void onDirSelected(MediaLibrary folder);
    }
}
