/*
 * Shows the device's audio files as an all-audio list or as folders, and drives a mini player bar
 * backed by the shared AudioServiceManager. Every load runs on a background executor through
 * getArrayData; the result is posted to the UI thread and copied into viewArrayList, the list the
 * adapter shows. playArrayList is a separate snapshot that serves as the play queue and is handed
 * to the service with filePos, its current index. Long-pressing a file enters a selection mode
 * whose header actions (delete, rename, convert) act on checked rows. Delete, rename and load
 * results reach the service only through changeMusicInfo or setAction calls, and Otto events from
 * the bus feed the current position and conversion results back.
 */
package com.neo.mobile.onegram.fragment;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AudioServiceManager;
import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.activity.AudioActivity;
import com.neo.mobile.onegram.adapter.DeleteItemInfo;
import com.neo.mobile.onegram.adapter.MediaAdapter;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.event.AudioEvent;
import com.neo.mobile.onegram.event.FileConvertEvent;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.DataHolder;
import com.neo.mobile.onegram.utils.ExtractorUtils;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.CustomImageView;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AudioListFragment extends Fragment implements Protocol1Gram {

    private Context mCtx;
    private ListView mListView;
    private TextView mTxtEmpty;
    private TextView txtTotalInfo;
    private PullRefreshLayout pullRefreshLayout;
    private MediaAdapter mAdapter;

    private RelativeLayout fileInfoLayout;
    private TextView txtDelete;
    private TextView txtChangeName;
    private TextView txtConvert;
    private TextView txtSelectCnt;
    private CheckBox mCheckbox;
    private TabLayout tabLayout;
    /**
     * Play queue given to the service; it is always replaced by a clone of viewArrayList, so later
     * reloads of the visible list do not change what is playing.
     */
    private ArrayList<MediaItem> playArrayList = new ArrayList<>();
    /**
     * Rows currently shown; the adapter holds this same instance, so it is cleared and refilled in
     * place rather than reassigned.
     */
    private ArrayList<MediaItem> viewArrayList = new ArrayList<>();
    /**
     * Index into playArrayList of the current track, not into viewArrayList; setAlbum resets it
     * from the saved audio path and clamps it to the queue size.
     */
    private int filePos = 0;
    /**
     * True while the list shows checkboxes; setAdapter overwrites it with its argument on every
     * call.
     */
    private boolean isCheckView = false;

    private RelativeLayout topLayout1;
    private RelativeLayout topLayout2;
    private ProgressBar progressBar;
    /**
     * True while the contents of the folder in mFolderPath are shown; it changes the header text
     * and makes Back return to the folder list.
     */
    public boolean isFolderFileShow = false;
    /**
     * Folder whose files TYPE_FOLDER_IN_AUDIO loads; the all-audio and folder-list loaders reset
     * it to an empty string.
     */
    private String mFolderPath = "";

    /**
     * Selection kept across the storage permission request so deleteFileReal can run from
     * onRequestPermissionsResult with no arguments.
     */
    private ArrayList<DeleteItemInfo> lastSelectedForDelete;
    private final int ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 401;

    private ImageView audioImage;
    private RelativeLayout bottomLayout;
    private CustomImageView btnPlay;
    private CustomImageView btnPrev;
    private CustomImageView btnNext;
    private CustomImageView btnPause;
    private TextView txtTitle;
    private TextView txtType;

    private RequestManager mGlideRequestManager;
    /**
     * Replaced on each load by getArrayData; only the newest executor is shut down in onDestroy.
     */
    private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    private ExtractorUtils mExtractorUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One Glide manager tied to this fragment is shared by the adapter thumbnails and the
        // album art in setAlbum.
        mGlideRequestManager = Glide.with(getContext());
        mExtractorUtils = new ExtractorUtils(getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mCtx is used later from callbacks and background results, so it is captured once when
        // the view is built.
        mCtx = getContext();

        View v = inflater.inflate(R.layout.fragment_listview, container, false);

        mListView = (ListView) v.findViewById(R.id.fragment_listview);
        fileInfoLayout = (RelativeLayout) v.findViewById(R.id.fragment_finder_fileinfo_layout);
        bottomLayout = (RelativeLayout) v.findViewById(R.id.bottomLayout);
        topLayout1 = (RelativeLayout) v.findViewById(R.id.fragment_top_layout1);
        topLayout2 = (RelativeLayout) v.findViewById(R.id.fragment_top_layout2);
        audioImage = (ImageView) v.findViewById(R.id.video_item_img);

        progressBar = (ProgressBar) v.findViewById(R.id.fragment_progress);
        btnNext = (CustomImageView) v.findViewById(R.id.btn_next);
        btnPlay = (CustomImageView) v.findViewById(R.id.btn_play);
        btnPrev = (CustomImageView) v.findViewById(R.id.btn_prev);
        btnPause = (CustomImageView) v.findViewById(R.id.btn_pause);
        txtTitle = (TextView) v.findViewById(R.id.txt_title);
        txtType = (TextView) v.findViewById(R.id.txt_type);

        mTxtEmpty = (TextView) v.findViewById(R.id.fragment_txt_empty_result);
        txtTotalInfo = (TextView) v.findViewById(R.id.txt_total_file_info);

        txtDelete = (TextView) v.findViewById(R.id.fragment_txt_delete);
        txtChangeName = (TextView) v.findViewById(R.id.fragment_txt_name);
        txtConvert = (TextView) v.findViewById(R.id.fragment_txt_convert);
        txtSelectCnt = (TextView) v.findViewById(R.id.fragment_txt_cnt_value);
        mCheckbox = (CheckBox) v.findViewById(R.id.fragment_checkbox);

        tabLayout = (TabLayout) v.findViewById(R.id.fragment_finder_tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.str_overview)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.str_folder)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 reloads all audio without rebuilding the queue; tab 1 shows the folder
                // list.
                if (tab.getPosition() == 0) {
                    getAudioData("", false);
                } else {
                    getFolderData("");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //pull to refresh reloads the audio list (당겨서 목록 새로고침)
        pullRefreshLayout = v.findViewById(R.id.fragment_listview_refreshlayout);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAudioData("", false);
                // The reload above keeps the queue as it is, so the existing queue and index are
                // re-sent to the service.
                AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
            }
        });
        // A TextView must be selected before a marquee ellipsize on the title will scroll.
        txtTitle.setSelected(true);

        // Registration here is paired with the unregister in onDestroy; FinishLoad and
        // convertStatus receive events from then on.
        EventBus.getInstance().register(this);

        // The first load passes reStore true so the queue is built from the full list and the
        // service receives it.
        getAudioData("", true);

        // The root view needs focus to receive the Back key in the listener below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first leaves selection mode, then leaves folder contents for the folder
                // list; otherwise it is not consumed and the activity handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK && isCheckView) {
                    setCheckFalse();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && isFolderFileShow) {
                    getFolderData("");
                    return true;
                }
                return false;
            }
        });

        // Selects the track at the current filePos in the service and sets the play/pause buttons
        // from its playing state.
        AudioServiceManager.getInstance().changeMusic(mCtx, filePos);
        setPlayButtonBg(AudioServiceManager.getInstance().isPlaying());

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue is pushed before opening the player only when DataHolder has no audio
                // data, so AudioActivity has something to show.
                if (DataHolder.getAudioDataHolder() == null) {
                    AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
                }

                Intent intent = new Intent(getActivity(), AudioActivity.class);
                startActivity(intent);
            }
        });

        // These buttons only send action codes to the service; the play/pause visibility changes
        // when setPlayView runs.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioServiceManager.getInstance().setAction(mCtx, RESTART_EVENT);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioServiceManager.getInstance().setAction(mCtx, PAUSE_EVENT);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioServiceManager.getInstance().setAction(mCtx, NEXT_CLICK_EVENT);
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioServiceManager.getInstance().setAction(mCtx, PREV_CLICK_EVENT);
            }
        });


        //ListView touch event: open a folder or play the selected audio (폴더 열기 또는 오디오 재생)
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A folder row opens that folder's files, and a file row starts playback from its
                // position.
                if (viewArrayList.get(position).isFolder) {
                    mFolderPath = viewArrayList.get(position).path;
                    getFolderInAudioData("", false);
                } else {
                    // filePos is taken from the visible list because the queue is about to become
                    // a copy of it.
                    filePos = position;
                    btnPlay.setVisibility(View.GONE);
                    btnPause.setVisibility(View.VISIBLE);

                    // Clearing the saved seek position makes the chosen track start from the
                    // beginning.
                    PreferenceValue.setAudioSeekPosition(mCtx, "audioSeekPos", 0L);
                    // This is a reference comparison; the queue is replaced by a fresh snapshot of
                    // the visible rows and sent with the new index before START_EVENT.
                    if (playArrayList != viewArrayList) {
                        playArrayList = (ArrayList<MediaItem>) viewArrayList.clone();
                        AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
                    } else {
                        AudioServiceManager.getInstance().changeMusic(mCtx, filePos);
                    }
                    AudioServiceManager.getInstance().setAction(mCtx, START_EVENT);
                    // Refreshes the player bar; setAlbum may move filePos to the row that matches
                    // the saved audio path.
                    setAlbum();
                }
            }
        });

        //ListView long click event (ListView 길게 누른거 이벤트 설정)
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Folders can't be selected; the long press is consumed so no click follows.
                if (viewArrayList.get(position).isFolder) {
                    return true;
                } else {
                    // The pressed row becomes the first checked item, then the count, the checkbox
                    // list and the selection header are shown.
                    isCheckView = true;
                    viewArrayList.get(position).isChecked = true;
                    setCheckView(EA_CHECK);
                    setAdapter(true);
                    showLayoutCheckbox(true);
                    return true;
                }
            }
        });

        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header checkbox checks or unchecks every visible row at once, then redraws
                // with checkboxes shown.
                if (mCheckbox.isChecked()) {
                    for (int i = 0; i < viewArrayList.size(); i++) {
                        viewArrayList.get(i).isChecked = true;
                    }
                    setCheckView(ALL_CHECK);
                } else {
                    for (int i = 0; i < viewArrayList.size(); i++) {
                        viewArrayList.get(i).isChecked = false;
                    }
                    setCheckView(ALL_UNCHECK);
                }
                setAdapter(true);
            }
        });

        txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked rows are collected in ascending view order with their index in pos;
                // deleteFileReal relies on this order when it removes them from the queue last
                // first.
                ArrayList<DeleteItemInfo> arrayInfo = new ArrayList<>();
                for (int i = 0; i < viewArrayList.size(); i++) {
                    if (viewArrayList.get(i).isChecked) {
                        DeleteItemInfo info = new DeleteItemInfo();
                        info.path = viewArrayList.get(i).path;
                        info.title = viewArrayList.get(i).title;
                        info.pos = i;
                        arrayInfo.add(info);
                    }
                }
                DialogUtils.showNameDeleteDialog(getActivity(), arrayInfo, new DialogUtils.DeleteFile() {
                    @Override
                    public void onDelete() {
                        deleteFile(arrayInfo);
                    }
                });
            }
        });

        txtChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rename is enabled only when exactly one row is checked, so the first checked row
                // is the target.
                for (int i = 0; i < viewArrayList.size(); i++) {
                    if (viewArrayList.get(i).isChecked) {
                        showDialogChangeName(viewArrayList.get(i).title, viewArrayList.get(i).path);
                        break;
                    }
                }
            }
        });

        txtConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < viewArrayList.size(); i++) {
                    if (viewArrayList.get(i).isChecked) {
                        // The loading dialog opens before the conversion starts; the finished
                        // conversion comes back as a FileConvertEvent of type AUDIOLIST, which
                        // convertStatus handles.
                        ProgressDialogUtils.showLoading(getActivity());

                        // The target extension is the entry of array_file_convert_ext at the saved
                        // conversionFileExt index, which defaults to 0.
                        String ext = getResources().getStringArray(R.array.array_file_convert_ext)[PreferenceValue.getIntType(mCtx, "conversionFileExt", 0)];

                        mExtractorUtils.extractorSound(FileConvertEvent.AUDIOLIST, viewArrayList.get(i).path, ext, viewArrayList.get(i).duration);
                        break;
                    }
                }
            }
        });
        return v;
    }

    /**
     * Renames the file's MediaStore title, reloads the current view, and, when the view matches
     * the queue, patches the queue and tells the service about the new name.
     */
    private void showDialogChangeName(String title, String path) {
        DialogUtils.showNameChangeDialog(getActivity(), title, new DialogUtils.ChangedFileName() {
            @Override
            public void onChanged(String newName) {
                // An empty name is rejected with a toast, and nothing is written.
                if (newName.isEmpty()) {
                    ToastUtils.getInstance().showToast(getResources().getString(R.string.fragment_input_title));
                } else {
                    ContentValues values = new ContentValues();
                    // The path is matched exactly, so only this file's row is renamed.
                    String where = MediaStore.Audio.Media.DATA + " = ?";
                    String[] args = new String[]{path};

                    values.put(MediaStore.Audio.Media.TITLE, newName);
                    mCtx.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, args);

                    // ArrayList.equals compares the rows one by one; when the view differs from
                    // the queue, only the view is reloaded and the service is left alone.
                    if (!viewArrayList.equals(playArrayList)) {
                        if (isFolderFileShow) {
                            getFolderInAudioData("", false);
                            setCheckFalse();
                        } else {
                            getAudioData("", false);
                            setCheckFalse();
                        }
                    } else {
                        if (isFolderFileShow) {
                            // When the view is the queue, the reload passes reStore true so the
                            // queue is rebuilt from the renamed rows once the load finishes.
                            getFolderInAudioData("", true);
                            setCheckFalse();
                        } else {
                            getAudioData("", true);
                            setCheckFalse();
                        }
                        // The queue pushed now, before the reload's, shows the new title on the refresh 1003.
                        for (MediaItem item : playArrayList)
                            if (path.equals(item.path)) item.title = newName;
                        AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
                        AudioServiceManager.getInstance().setAction(mCtx, CHANGE_MUSIC_NAME);
                        txtTitle.setText(playArrayList.get(filePos).title);
                    }
                }
            }
        });
    }

    //media audio delete method (오디오 삭제)
    private void deleteFile(ArrayList<DeleteItemInfo> deleteItemInfos) {
        // The selection is stored first, because on a permission prompt the deletion only
        // continues later in onRequestPermissionsResult.
        lastSelectedForDelete = deleteItemInfos;
        // Both branches request WRITE_EXTERNAL_STORAGE; when a rationale is due, a toast explains
        // the need first.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_delete_permission_dialog_msg));
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            deleteFileReal();
        }
    }

    /**
     * Deletes each selected file and its MediaStore row, reloads the list, and adjusts the queue
     * and the service so playback keeps a valid index.
     */
    private void deleteFileReal() {
        ArrayList<DeleteItemInfo> deleteItemInfos = lastSelectedForDelete;
        boolean playFile = false;
        // newFilePos follows the playing index as earlier rows disappear. Each deleted pos below it
        // shifts it down by one. For example, playing 5 and deleting rows 1 and 3 gives 4, then 3.
        int newFilePos = filePos;

        for (int i = 0; i < deleteItemInfos.size(); i++) {
            // The file on disk is removed first, and its MediaStore row is removed by exact path
            // at the end of each pass.
            File dFile = new File(deleteItemInfos.get(i).path);
            dFile.delete();
            String where = MediaStore.Audio.Media.DATA + " = ?";
            String[] args = new String[]{deleteItemInfos.get(i).path};

            if (filePos == deleteItemInfos.get(i).pos) {
                playFile = true;
            } else if (filePos > deleteItemInfos.get(i).pos) {
                newFilePos--;
            }
            // Deleting the playing row when it is the last visible row wraps to 0. For example,
            // with 4 rows and track 3 playing, deleting row 3 gives 0.
            if (filePos == deleteItemInfos.get(i).pos && viewArrayList.size() - 1 == filePos) {
                newFilePos = 0;
            }
            mCtx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args);
        }

        // The selection is used up here so a later permission result does not delete the same rows
        // again.
        lastSelectedForDelete = new ArrayList<>();

        // Only a view that equals the queue changes the service; otherwise the reload just
        // refreshes the list and clears selection mode.
        if (!viewArrayList.equals(playArrayList)) {
            if (isFolderFileShow) {
                getFolderInAudioData("", false);
                setCheckFalse();
            } else {
                getAudioData("", false);
                setCheckFalse();
            }
        } else {
            if (isFolderFileShow) {
                getFolderInAudioData("", true);
                setCheckFalse();
            } else {
                getAudioData("", true);
                setCheckFalse();
            }

            // The reload above is asynchronous, so the deleted rows leave the queue here, last
            // first, before the queue is checked and handed to the service.
            for (int i = deleteItemInfos.size() - 1; i >= 0; i--)
                playArrayList.remove(deleteItemInfos.get(i).pos);

            // Deleting every queued track stops the service instead of pushing an empty queue.
            if (playArrayList.size() == 0) {
                AudioServiceManager.getInstance().setAction(mCtx, STOP_SERVICE);
            } else {
                AudioServiceManager.getInstance().changeMusicInfo(mCtx, newFilePos, playArrayList);
                // A stopped player is pointed at the new current file and the bar is refreshed; a
                // playing one restarts only when its own track was deleted, so the track now at
                // newFilePos starts.
                if (!AudioServiceManager.getInstance().isPlaying()) {
                    AudioServiceManager.getInstance().setAction(mCtx, CURRENT_PLAY_FILE);
                    setAlbum();
                } else {
                    if (playFile) {
                        AudioServiceManager.getInstance().setAction(mCtx, START_EVENT);
                    }
                }
            }
        }
    }

    /**
     * Handles only the delete request code; a grant runs the stored deletion, and a denial or a
     * cancelled request with empty arrays shows the permission toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteFileReal();

                } else {
                    ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_delete_permission_dialog_msg));
                }
                break;
            }
        }
    }

    /**
     * Leaves selection mode: every row is unchecked, the checkboxes are hidden and the normal
     * header returns.
     */
    private void setCheckFalse() {
        for (int i = 0; i < viewArrayList.size(); i++) {
            viewArrayList.get(i).isChecked = false;
        }
        setAdapter(false);
        showLayoutCheckbox(false);
        isCheckView = false;
    }

    /**
     * Entry point for refreshing the player bar: track info and art from setAlbum, then play or
     * pause from the service state.
     */
    public void setPlayView() {
        setAlbum();
        setPlayButtonBg(AudioServiceManager.getInstance().isPlaying());
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time, and it shows the action that
     * is not current.
     */
    private void setPlayButtonBg(boolean isPlay) {
        if (isPlay) {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early while the fragment is detached or the queue is empty, so an empty queue leaves
     * the bar as it was.
     */
    public void setAlbum() {
        if (!isAdded()) return;
        if (playArrayList == null || playArrayList.size() == 0) return;
        bottomLayout.setVisibility(View.VISIBLE);

        // The queue is scanned for the path saved under audioPath; if it appears more than once,
        // the last match wins, and with no match filePos is kept.
        for (int i = 0; i < playArrayList.size(); i++) {
            if (playArrayList.get(i) != null) {
                if (playArrayList.get(i).path != null && playArrayList.get(i).path.equals(PreferenceValue.getAudioPath(mCtx, "audioPath", ""))) {
                    filePos = i;
                }
            }
        }

        // filePos is clamped to the last index. For example, a 3-item queue with filePos 5 gives
        // 2.
        if (playArrayList.size() <= filePos) {
            filePos = playArrayList.size() - 1;
        }

        txtTitle.setText(playArrayList.get(filePos).title);
        txtType.setText(playArrayList.get(filePos).type);
        // The album art URI is the albumart base with the track's id appended and is loaded by
        // Glide, which falls back to album_basic.
        Uri albumUri = Uri.parse("content://media/external/audio/albumart");
        Uri albumart = ContentUris.withAppendedId(albumUri, playArrayList.get(filePos).id);
        // A finishing activity skips the image load, since Glide would be loading into a view that
        // is going away.
        if (getActivity().isFinishing()) return;
        mGlideRequestManager.load(albumart)
                .placeholder(R.drawable.album_basic)
                .centerCrop()
                .into(audioImage);
    }

    /**
     * Shows the files of mFolderPath; reStore true also rebuilds the queue from them when they
     * arrive.
     */
    public void getFolderInAudioData(String searchValue, boolean reStore) {
        fileInfoLayout.setVisibility(View.VISIBLE);
        isFolderFileShow = true;
        viewArrayList.clear();
        initAdapter();
        getArrayData(TYPE_FOLDER_IN_AUDIO, searchValue, reStore);
    }

    /**
     * Shows the folder list; it never rebuilds the queue, and the file-info header is hidden.
     */
    private void getFolderData(String searchValue) {
        mFolderPath = "";
        fileInfoLayout.setVisibility(View.GONE);
        isFolderFileShow = false;
        viewArrayList.clear();
        initAdapter();
        getArrayData(TYPE_AUDIO_FOLDER_DATA, searchValue, false);
    }

    /**
     * Shows every audio file; reStore true turns the loaded list into the new queue.
     */
    public void getAudioData(String searchValue, boolean reStore) {
        mFolderPath = "";
        // If the folder tab is selected, this select fires the tab listener, which runs
        // getAudioData with reStore false first; the outer call then queues its own load on a
        // fresh executor.
        tabLayout.getTabAt(0).select();
        fileInfoLayout.setVisibility(View.VISIBLE);
        isFolderFileShow = false;
        viewArrayList.clear();
        initAdapter();
        getArrayData(TYPE_ALL_AUDIO, searchValue, reStore);
    }

    // type: 64 all audio, 65 folder list, 66 audio inside the current folder
    private void getArrayData(final int type, final String searchValue, final boolean reStore) {
        // shutdownNow on the previous executor drops any load that hasn't started and interrupts a
        // running one before this load is queued on a new single thread.
        if (exec != null) exec.shutdownNow();
        exec = Executors.newSingleThreadScheduledExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if (viewArrayList == null) return;
                // The MediaManager query runs off the UI thread; views and lists are touched only
                // inside runOnUiThread below.
                final ArrayList<MediaItem> tmpArray = MediaManager.getInstance().getAudioArray(type, mFolderPath, searchValue);
                // A result that arrives after the fragment is detached is dropped.
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type == TYPE_ALL_AUDIO) {
                                viewArrayList.clear();
                                viewArrayList.addAll(tmpArray);
                                // reStore copies the fresh list into the queue, lets setAlbum find
                                // the playing index by saved path, then sends queue and index to
                                // the service.
                                if (reStore) {
                                    playArrayList = (ArrayList<MediaItem>) viewArrayList.clone();
                                    setAlbum();
                                    AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
                                }
                                setAdapter(false);
                                showLayoutCheckbox(false);
                            } else if (type == TYPE_AUDIO_FOLDER_DATA) {
                                viewArrayList.clear();
                                viewArrayList.addAll(tmpArray);
                                setAdapter(false);
                                showLayoutCheckbox(false);
                            } else if (type == TYPE_FOLDER_IN_AUDIO) {
                                viewArrayList.clear();
                                viewArrayList.addAll(tmpArray);

                                if (reStore) {
                                    playArrayList = (ArrayList<MediaItem>) viewArrayList.clone();
                                    setAlbum();
                                    AudioServiceManager.getInstance().changeMusicInfo(mCtx, filePos, playArrayList);
                                }
                                setAdapter(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * true swaps in the selection header; false restores the normal header, shows a zero count and
     * unchecks the select-all box.
     */
    public void showLayoutCheckbox(boolean isShow) {
        if (!isAdded()) return;

        if (isShow) {
            topLayout1.setVisibility(View.GONE);
            topLayout2.setVisibility(View.VISIBLE);
        } else {
            topLayout1.setVisibility(View.VISIBLE);
            topLayout2.setVisibility(View.GONE);
            txtSelectCnt.setText("0" + getResources().getString(R.string.str_ea));
            mCheckbox.setChecked(false);
        }
    }

    /**
     * Called before each load: shows the spinner, blanks the header texts and shows the cleared
     * list with the current isCheckView.
     */
    public void initAdapter() {
        progressBar.setVisibility(View.VISIBLE);
        topLayout1.setVisibility(View.VISIBLE);
        topLayout2.setVisibility(View.GONE);
        txtSelectCnt.setText("");
        txtTotalInfo.setText("");

        pullRefreshLayout.setRefreshing(false);
        // The adapter is made once and wired to recount checked rows; later calls give it the same
        // list and redraw.
        if (mAdapter == null) {
            mAdapter = new MediaAdapter(viewArrayList, mCtx, "adapterAudio", isCheckView, mGlideRequestManager, mExtractorUtils);
            mAdapter.setListener(new MediaAdapter.OnCheckChangeListener() {
                @Override
                public void onChecked() {
                    setCheckView(EA_CHECK);
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(viewArrayList, isCheckView);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when data is ready or selection mode changes: hides the spinner, stores the mode,
     * redraws, and updates the empty text and header line.
     */
    public void setAdapter(boolean isCheckView) {
        if (!isAdded()) return;
        pullRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        this.isCheckView = isCheckView;
        if (mAdapter == null) {
            mAdapter = new MediaAdapter(viewArrayList, mCtx, "adapterAudio", isCheckView, mGlideRequestManager, mExtractorUtils);
            mAdapter.setListener(new MediaAdapter.OnCheckChangeListener() {
                @Override
                public void onChecked() {
                    setCheckView(EA_CHECK);
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(viewArrayList, isCheckView);
            mAdapter.notifyDataSetChanged();
        }

        // An empty list shows the empty message and hides the player bar; a non-empty list does
        // not show the bar here, which setAlbum does.
        if (viewArrayList.size() == 0) {
            mTxtEmpty.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            mTxtEmpty.setVisibility(View.GONE);
        }

        if (isFolderFileShow) {
            String path = mFolderPath.replace("/storage/emulated/0", "...");
            txtTotalInfo.setText(path);
        } else {
            // The header shows the row count and MediaManager's totalMusicFileSize formatted by
            // CommonUtils.
            String strTotalFile = String.format("%d AUDIO %s", viewArrayList.size(), CommonUtils.getFileSizeString(MediaManager.getInstance().totalMusicFileSize));
            txtTotalInfo.setText(strTotalFile);
        }
    }

    /**
     * Sets the count text, the select-all box and the action buttons from how many rows are
     * checked.
     */
    public void setCheckView(int flag) {
        int cnt = 0;
        switch (flag) {
            //count the checked items (체크된 항목 갯수를 세어줌)
            case EA_CHECK:
                for (int i = 0; i < viewArrayList.size(); i++) {
                    if (viewArrayList.get(i).isChecked) {
                        cnt++;
                    }
                }
                break;

            //all items checked (체크리스트 갯수를 모두로 바꿔줌)
            case ALL_CHECK:
                cnt = viewArrayList.size();
                break;

            //no items checked (체크리스트 해당없음으로 바꿔줌)
            case ALL_UNCHECK:
                break;
        }

        txtSelectCnt.setText(cnt + getResources().getString(R.string.str_ea));

        // The select-all box is checked only when every row is checked; an empty list keeps it
        // unchecked even though 0 equals 0.
        if (viewArrayList.size() != 0 && cnt == viewArrayList.size()) {
            mCheckbox.setChecked(true);
        } else {
            mCheckbox.setChecked(false);
        }

        // Rename and convert need exactly one checked row; delete needs at least one. For example,
        // 2 checked enables only delete.
        if (cnt == 0) {
            txtChangeName.setEnabled(false);
            txtConvert.setEnabled(false);
            txtDelete.setEnabled(false);
        } else if (cnt == 1) {
            txtChangeName.setEnabled(true);
            txtConvert.setEnabled(true);
            txtDelete.setEnabled(true);
        } else {
            txtChangeName.setEnabled(false);
            txtConvert.setEnabled(false);
            txtDelete.setEnabled(true);
        }
    }

    /**
     * The service's position becomes filePos before setPlayView, though setAlbum may still move it
     * to the saved-path match.
     */
    @Subscribe
    public void FinishLoad(AudioEvent audioEvent) {
        filePos = audioEvent.getPos();
        setPlayView();
    }

    @Subscribe
    public void convertStatus(FileConvertEvent fileConvertEvent) {
        // Conversion events from other screens are ignored; this list only redraws for its own
        // results.
        if (fileConvertEvent.type != FileConvertEvent.AUDIOLIST) return;

        setAdapter(false);
    }

    /**
     * The bus is unregistered so events no longer reach a destroyed fragment, and the current load
     * executor is stopped.
     */
    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        exec.shutdownNow();
        super.onDestroy();
    }
}
