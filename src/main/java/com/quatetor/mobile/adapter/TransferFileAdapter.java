/*
 * Lists files being transferred. Each row shows a type icon chosen from the file extension, the
 * name, a formatted size, and a state drawn from the item's progress value. Rows are reused
 * through a TransferViewHolder kept in the view tag. On each bind, new click listeners on the row
 * and on the delete icon capture that row's FileInfo and pass it to a TransferFileListener, which
 * may be null. setItems only stores the list.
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

import app.transfer.model.FileInfo;

import com.torsavel.mobile.component.view.CircleProgressView;
import com.torsavel.mobile.R;

import java.util.List;

public class TransferFileAdapter extends BaseAdapter {
    private final static String TAG = TransferFileAdapter.class.getSimpleName();
    private List<FileInfo> items;
    private LayoutInflater inflater;
    private Context context;
    private TransferFileListener listener;
    private int selectedPosition = -1;// 选中的位置

    public TransferFileAdapter(Context context, List<FileInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<FileInfo> items) {
        this.items = items;
    }

    public void setListener(TransferFileListener listener) {
        this.listener = listener;
    }

    /**
     * Picks an icon from the lowercased text after the last dot. It tests the groups in order and
     * stops at the first endsWith match. For example, "Clip.MP4" gives "mp4" and the video icon,
     * "a.MPEG" gives "mpeg", which only the audio group lists, and "report.tar.gz" gives "gz" and
     * the archive icon. A name without a dot changes nothing, so the caller's icon stays. A name
     * ending in a dot gives an empty extension and the unknown icon. fileName must not be null.
     */
    public static void setFileIcon(Context context, String fileName, ImageView thumbnail) {
        int si = fileName.lastIndexOf(".");
        if (si != -1) {
            String str = fileName.substring(si + 1).toLowerCase();
            if (str.endsWith("rmvb") || str.endsWith("wmv") || str.endsWith("mpg")
                    || str.endsWith("rmvb") || str.endsWith("flv") || str.endsWith("mp4")
                    || str.endsWith("avi") || str.endsWith("mkv")) { // 视频
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_video2));
            } else if (str.endsWith("pdf")) { // pdf
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_pdf2));
            } else if (str.endsWith("ppt") || str.endsWith("pptx")) { // ppt
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_ppt2));
            } else if (str.endsWith("txt")) { // txt
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_txt2));
            } else if (str.endsWith("apk")) { // apk
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_apk2));
            } else if (str.endsWith("zip") || str.endsWith("rar") || str.endsWith("7z")
                    || str.endsWith("gz")) { // 压缩文件
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_zip2));
            } else if (str.endsWith("xls") || str.endsWith("xlsx")) { // excel
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_excel));
            } else if (str.endsWith("png") || str.endsWith("jpg") || str.endsWith("jpeg")) { // 图片
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_jpg));
            } else if (str.endsWith("doc") || str.endsWith("docx")) { // word
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_word2));
            } else if (str.endsWith("mp3") || str.endsWith("wma") || str.endsWith("mpeg")
                    || str.endsWith("wav") || str.endsWith("aac")) {
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_music2));
            } else {
                // unknown
                thumbnail.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_unkonw2));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Ids are positions, so they change when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TransferViewHolder holder = null;
        if (convertView == null) {
            holder = new TransferViewHolder();
            convertView = inflater.inflate(R.layout.item_transfer_file_list, null);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.doc_type_imageView);
            holder.waitIcon = (ImageView) convertView.findViewById(R.id.iv_waiting);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.nameText = (TextView) convertView.findViewById(R.id.doc_name_textView);
            holder.sizeText = (TextView) convertView.findViewById(R.id.doc_size_textView);
            holder.progressView = (CircleProgressView) convertView.findViewById(R.id.progress_bar);
            convertView.setTag(holder);
        } else {
            holder = (TransferViewHolder) convertView.getTag();
        }
        // getItem returns the list element, so the cast holds for a List of FileInfo.
        final FileInfo info = (FileInfo) getItem(position);
        final String fileName = info.fileName;
        // This preset matters because setFileIcon leaves the image alone for names without a dot.
        // Without it, a reused row would keep the previous file's icon.
        holder.thumbnail.setImageResource(R.drawable.icon_txt);
        setFileIcon(context, fileName, holder.thumbnail);
        // Three progress cases are handled. -2 shows the wait view with the ic_file_wait image and
        // hides delete. -1 shows the wait view with the error hint image and shows delete. 0 to
        // 100 shows the circular progress at that value, with delete shown. Any other value leaves
        // all three views as the reused row left them.
        int progress = info.progress;
        if (progress == -2) {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.waitIcon.setImageResource(R.drawable.ic_file_wait);
            holder.waitIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        } else if (progress == -1) {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.waitIcon.setImageResource(R.drawable.about_update_error_hint);
            holder.waitIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else if (progress >= 0 && progress <= 100) {
            holder.progressView.setProgress(progress);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.waitIcon.setVisibility(View.INVISIBLE);
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.nameText.setText(fileName);
        // fileDataLength is treated as a byte count and turned into a short size string by
        // Formatter.formatFileSize.
        holder.sizeText.setText(Formatter.formatFileSize(context, info.fileDataLength));

        // The row tap and the delete tap report the same FileInfo, and each checks for a null
        // listener only at tap time.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(info);
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onDeleteClick(info);
            }
        });
        return convertView;
    }

    static final class TransferViewHolder {
        public RelativeLayout rootLayout;
        public ImageView thumbnail;
        public ImageView waitIcon;
        public ImageView deleteIcon;
        public TextView nameText;
        public TextView sizeText;
        public CircleProgressView progressView;
    }

    public interface TransferFileListener {
        void onItemClick(FileInfo info);

        void onDeleteClick(FileInfo info);
    }
}
