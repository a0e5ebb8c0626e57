/*
 * Shows a list of DocumentFile entries as rows, each with an icon chosen by docType, the display
 * name, a human-readable size, and a click that hands the row's document to an optional listener.
 * getView inflates item_document_list only when it gets no view to reuse, caches the row's child
 * views in a ViewHolder stored as the view tag, and on reuse reads them back from the tag. The
 * list given to the constructor or setItems is kept by reference, and getCount and getItem read it
 * directly.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetor.mobile.bean.DocumentFile;
import com.torsavel.mobile.R;

import java.util.List;

public class DocumentAdapter extends BaseAdapter {
    private static final String TAG = DocumentAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private int selectedPosition = -1;

    private OnDocumentClickListener clickListener;

    public interface OnDocumentClickListener {
        void onDocumentClick(DocumentFile doc);
    }

    public DocumentAdapter(Context paramContext, List<DocumentFile> docList) {
        context = paramContext;
        items = docList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * getCount calls items.size(), so this list must not be null once the adapter is attached to a
     * list view.
     */
    private List<DocumentFile> items;

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setItems(List<DocumentFile> items) {
        this.items = items;
    }

    public void setClickListener(OnDocumentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when items are inserted or removed.
        return position;
    }

    static final class ViewHolder {
        public RelativeLayout rootLayout;
        public ImageView typeImage;
        public TextView nameView;
        public TextView sizeView;
        public ImageView playButton;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.item_document_list, null);

            vh.rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            vh.typeImage = (ImageView) view.findViewById(R.id.doc_type_imageView);
            vh.nameView = (TextView) view.findViewById(R.id.doc_name_textView);
            vh.sizeView = (TextView) view.findViewById(R.id.doc_size_textView);
            vh.playButton = (ImageView) view.findViewById(R.id.start_play_textView);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        }

        final DocumentFile doc = (DocumentFile) getItem(position);

        // The default icon is set first so that a docType outside 0 to 5 (for example 7) shows
        // icon_txt instead of the icon a reused row showed before.
        vh.typeImage.setImageResource(R.drawable.icon_txt);

        // pick the icon by document type
        int docType = doc.docType;
        if (docType == 0) {
            vh.typeImage.setImageResource(R.drawable.pictures_no);
        } else if (docType == 1) {
            vh.typeImage.setImageResource(R.drawable.icon_word);
        } else if (docType == 2) {
            vh.typeImage.setImageResource(R.drawable.icon_excel);
        } else if (docType == 3) {
            vh.typeImage.setImageResource(R.drawable.icon_ppt);
        } else if (docType == 4) {
            vh.typeImage.setImageResource(R.drawable.icon_pdf);
        } else if (docType == 5) {
            vh.typeImage.setImageResource(R.drawable.icon_txt);
        }

        vh.nameView.setText(doc.displayName);
        // formatFileSize scales the byte count to a unit such as kB or MB, formatted for the
        // context's locale.
        vh.sizeView.setText(Formatter.formatFileSize(context, doc.size));
        // A new click listener is bound on every call, so a reused row reports the document now at
        // its position, not the one it showed first.
        vh.rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until setClickListener is called, clicks on rows do nothing.
                if (null != clickListener) {
                    clickListener.onDocumentClick(doc);
                }
            }
        });
        return view;
    }

}
