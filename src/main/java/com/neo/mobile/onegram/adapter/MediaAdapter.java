/*
 * Binds a list of MediaItem rows for either the video or the audio list into row views with title,
 * description, thumbnail and a check box. The media string passed in picks the list. In edit mode
 * a tap on a row toggles its check box. Every check change writes isChecked back into the list and
 * notifies the registered OnCheckChangeListener. Each row's convert button asks for confirmation
 * in a dialog, then passes the item's path, the saved target extension and the duration to
 * ExtractorUtils.
 */
package com.neo.mobile.onegram.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.event.FileConvertEvent;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.ExtractorUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.GrayImageView;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;

import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter implements Protocol1Gram {

    private Context mCtx;
    private ArrayList<MediaItem> arrayList;
    /**
     * Selects the binding branch. Only "adapterVedio" and "adapterAudio" get media-specific text
     * and thumbnails; any other value binds just the title, check box and convert button.
     */
    private String media;
    private RequestManager mRequestManager;
    private ExtractorUtils mExtractorUtils;
    private boolean isEditMode;
    /**
     * Reassigned on every getView call, so it refers to the button of the last row bound, not to
     * any particular item.
     */
    private GrayImageView  convertImage;
    private OnCheckChangeListener listener;

    public MediaAdapter(ArrayList<MediaItem> list, Context c, String media, boolean isEditMode, RequestManager requestManager, ExtractorUtils mExtractorUtils) {
        this.arrayList = list;
        this.mCtx = c;
        this.media = media;
        this.isEditMode = isEditMode;
        this.mRequestManager = requestManager;
        this.mExtractorUtils = mExtractorUtils;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * Replaces the list and edit mode but does not call notifyDataSetChanged, so the caller
     * triggers the redraw.
     */
    public void setData(ArrayList<MediaItem> arrayList, boolean isEditMode){
        this.arrayList = arrayList;
        this.isEditMode = isEditMode;
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }
    public void setListener(OnCheckChangeListener listener){
        this.listener = listener;
    }
    public interface OnCheckChangeListener{
        void onChecked();
    }
    /**
     * Inflates a new row view on each call and does not use convertView. Its children are then
     * found through ViewHolderHelper, which caches them in the view's tag.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.video_list_item, parent, false);

        TextView txtTitle = ViewHolderHelper.get(view, R.id.video_item_txt_title);
        TextView txtDesc = ViewHolderHelper.get(view, R.id.video_item_txt_desc);
        TextView txtDuration = ViewHolderHelper.get(view, R.id.video_item_txt_duration);
        ImageView imgThumb = ViewHolderHelper.get(view, R.id.video_item_img);
        convertImage = ViewHolderHelper.get(view, R.id.video_item_btn_convert);
        CheckBox videoCheck = ViewHolderHelper.get(view, R.id.video_item_check);

        // Thumbnail sizes in pixels for the current density: 86x55 dp for video files, and 52x52
        // dp for folders and audio.
        int videoHeight = SizeUtils.getInstance().convertDpToPixels(55, mCtx);
        int imageSize = SizeUtils.getInstance().convertDpToPixels(52, mCtx);
        int videoWidth = SizeUtils.getInstance().convertDpToPixels(86, mCtx);
        final MediaItem item = arrayList.get(position);
        
        // A null entry returns the row in its plain inflated state, before any text, icon or
        // listener is set.
        if(item == null)
            return view;
        // The row whose path equals the saved "convertPath" preference shows the start icon. Every
        // other row shows the stop icon, including one with a null path.
        if(item.path != null && item.path.equals(PreferenceValue.getStringType(mCtx, "convertPath", ""))){
            convertImage.setImageResource(R.drawable.common_btn_convert_start);
        }else{
            convertImage.setImageResource(R.drawable.common_btn_convert_stop);
        }

        txtTitle.setText(item.title == null ? "" : item.title);
        // Video folders show a square folder icon with the type as description and hide duration
        // and convert. Video files show a wide thumbnail, a three-field duration and a resolution,
        // type and size line.
        if(media.equals("adapterVedio")) {
            if(item.isFolder){
                imgThumb.getLayoutParams().width = imageSize;
                imgThumb.getLayoutParams().height = imageSize;
                convertImage.setVisibility(View.GONE);
                txtDuration.setVisibility(View.GONE);
                txtDesc.setText(item.type);
                mRequestManager.load(R.drawable.icon_folder).placeholder(R.drawable.icon_folder).into(imgThumb);
            }else{
                imgThumb.getLayoutParams().width = videoWidth;
                imgThumb.getLayoutParams().height = videoHeight;
                convertImage.setVisibility(View.VISIBLE);
                txtDuration.setVisibility(View.VISIBLE);
                txtDuration.setText(CommonUtils.longToFormattedString("%02d:%02d:%02d", item.duration));
                // Strips the "video/" prefix from the MIME type, so "video/mp4" becomes "mp4". A
                // null type gives an empty string.
                String type = item.type != null ?  item.type.replace("video/", ""): "";
                // The long desc field is what getFileSizeString formats for the last slot of the
                // line.
                txtDesc.setText(String.format("%s | %s | %s", item.resolution, type, CommonUtils.getFileSizeString(item.desc)));
                mRequestManager.load(item.thumbnail).placeholder(R.drawable.movie_images).centerCrop().into(imgThumb);
            }
        }else if(media.equals("adapterAudio")){
            imgThumb.getLayoutParams().width = imageSize;
            imgThumb.getLayoutParams().height = imageSize;
            // Audio rows always use the square thumbnail size and never show a duration.
            txtDuration.setVisibility(View.GONE);
            if(item.isFolder){
                txtDesc.setText(item.type);
                convertImage.setVisibility(View.GONE);
                mRequestManager.load(R.drawable.icon_folder).placeholder(R.drawable.icon_folder).into(imgThumb);
            }else {
                // Without a path only the type is shown. Otherwise the extension from
                // trimToFileExt comes first, as in "mp3 | type".
                if (item.path == null){
                    txtDesc.setText(item.type);
                }else{
                    txtDesc.setText(CommonUtils.trimToFileExt(item.path) + " | " + item.type+"");
                }
                // Album art is loaded from the albumart content URI with the item's id appended,
                // so id 42 ends in ".../albumart/42". album_basic shows while it loads.
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, item.id);
                mRequestManager.load(albumArtUri).placeholder(R.drawable.album_basic).centerCrop().into(imgThumb);
            }
        }

        // In edit mode a tap anywhere on the row flips the check box, which in turn fires the
        // change listener set below.
        if(isEditMode){
            videoCheck.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    videoCheck.setChecked(!videoCheck.isChecked());
                }
            });
        }else{
            videoCheck.setVisibility(View.GONE);
        }
        // 이벤트처리
        videoCheck.setChecked(item.isChecked);
        // The listener is attached after the saved state is restored, so that restore does not
        // fire onChecked. The size check ignores callbacks for positions past the end of a list
        // that has since shrunk.
        videoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(arrayList != null && arrayList.size() > position) {
                    arrayList.get(position).isChecked = isChecked;
                    if(listener != null)listener.onChecked();
                }
            }
        });

        convertImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The target extension is the entry of array_file_convert_ext at the index saved
                // as "conversionFileExt", with 0 as the default.
                String ext = mCtx.getResources().getStringArray(R.array.array_file_convert_ext)[PreferenceValue.getIntType(mCtx, "conversionFileExt", 0)];
                // Stays 0 for any media value other than the two list names.
                int type = 0;
                if(media.equals("adapterVedio")) type = FileConvertEvent.VIDEOLIST;
                else if(media.equals("adapterAudio")) type = FileConvertEvent.AUDIOLIST;
                // Copied into an effectively final local so the anonymous dialog listener can
                // capture it.
                int finalType = type;
                // The cast requires the adapter to have been built with an Activity context. The
                // message is filled with the file's title, its current extension and the target
                // extension.
                DialogUtils.showBasicTextDialog((Activity) mCtx, mCtx.getString(R.string.str_convert_dialog_title), String.format(mCtx.getString(R.string.str_convert_dialog_msg), CommonUtils.trimToFileTitle(item.path), CommonUtils.trimToFileExt(item.path), ext), false, new DialogUtils.OnClickListener() {
                    @Override
                    public void onOkClick() {
                        // Shows a loading dialog before extraction starts. Nothing in this adapter
                        // dismisses it.
                        ProgressDialogUtils.showLoading((Activity) mCtx);
                        mExtractorUtils.extractorSound(finalType, item.path, ext, item.duration);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        });
        return view;
    }

    /**
     * Caches child views in a SparseArray stored as the row's tag and keyed by view id, so repeat
     * lookups on the same row view skip findViewById. It expects the tag to be either unset or
     * such an array.
     */
    public static class ViewHolderHelper {
        public static <T extends View> T get(View view, int id) {
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            // The first lookup on a view creates the cache and attaches it.
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
                view.setTag(viewHolder);
            }
            View childView = viewHolder.get(id);
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }

}
