/*
 * Shows the device's videos in a list with two tabs, all videos or folders, and lets the user open
 * a folder, play an item, or enter a selection mode to delete, retitle or convert checked items.
 * Every load path (getVideoData, getFolderData, getFolderInVideoData) sets mArrayType, mFolderPath
 * and mSearchData, clears arrayList, resets the views through initAdapter and then calls
 * getArrayData. getArrayData queries MediaManager on a background executor and hands the result to
 * setAdapter on the UI thread. arrayList is the one list shared with MediaAdapter, and each item's
 * isChecked flag is the selection state read by setCheckView and by the delete, rename and convert
 * buttons. Deletion passes through a storage permission check and a confirmation dialog, and
 * conversion results come back through the EventBus subscription, which is registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.neo.mobile.onegram.fragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.PopUpPlayerService;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.activity.VlcPlayerActivity;
import com.neo.mobile.onegram.adapter.DeleteItemInfo;
import com.neo.mobile.onegram.adapter.MediaAdapter;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.db.VideoTable;
import com.neo.mobile.onegram.event.FileConvertEvent;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.ExtractorUtils;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.GrayImageView;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The unqualified constants used below, such as TYPE_ALL_VIDEO, ALL_CHECK and EA_CHECK, come from
 * Protocol1Gram, which this class implements.
 */
public class VideoListFragment extends Fragment implements Protocol1Gram {

    /**
     * Created in onCreate and passed to every MediaAdapter this fragment builds, so image loads
     * follow the fragment's lifecycle.
     */
    private RequestManager mGlideRequestManager;
    /**
     * Taken in onCreateView and used for the service check, the content resolver, preferences and
     * the adapter.
     */
    private Context mCtx;
    private PullRefreshLayout pullRefreshLayout;
    private TextView mTxtEmpty;
    private ListView mListView;
    public CheckBox mCheckbox;
    private MediaAdapter mAdapter;
    /**
     * Kept in a field because, when the storage permission must be requested first, deleteFileReal
     * runs later from onRequestPermissionsResult and reads the selection from here; reset to an
     * empty list after a confirmed deletion.
     */
    private ArrayList<DeleteItemInfo> lastSelectedForDelete;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private GrayImageView btnLastPlay;  // 이전 영상 보기 버튼

    public TextView txtDelete;        // 삭제 버튼
    public TextView txtChangeName;    // 이름 변경 버튼
    public TextView txtSelectCnt;     // 선택된 파일 개수
    public TextView txtConvert;       // 변환 버튼

    private TextView txtTotalInfo;    // 총 파일 개수와 용량
    private ArrayList<MediaItem> arrayList = new ArrayList<>();   // 파일 정보 담은 ArrayList

    /**
     * True while rows show checkboxes; setAdapter overwrites it with its argument, and the back
     * key handler and initAdapter read it.
     */
    private boolean isCheckView = false;
    /**
     * True only while one folder's contents are listed, so the back key returns to the folder list
     * instead of being passed on.
     */
    public boolean isFolderFileShow = false;

    private RelativeLayout topLayout1;      // 전체 개수
    private RelativeLayout topLayout2;      // 선택된 파일의 개수
    private RelativeLayout fileInfoLayout;  // 전체 파일 정보 Layout
    private RelativeLayout bottomLayout;    // 버튼 목록

    /**
     * Empty except between a folder tap and the next getVideoData or getFolderData; sent both to
     * MediaManager and to the player.
     */
    private String mFolderPath = "";  // folder 경로
    private String mSearchData = "";  // 검색어
    private int mArrayType ;          // 어떤 array list를 보여줄지 결정 (80: 영상, 81: 폴더, 82: 폴더 안 영상)

    /**
     * Built once per fragment with the application context; runs the audio extraction and is also
     * handed to the adapter.
     */
    private ExtractorUtils mExtractorUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGlideRequestManager = Glide.with(this);
        mExtractorUtils = new ExtractorUtils(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() holds the inflated layout with the banner; the ad
        // is requested right after initialize without waiting for its completion callback, which
        // does nothing.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView av = getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        av.loadAd(adRequest);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mCtx = getContext();
        View mView = inflater.inflate(R.layout.fragment_listview, container, false);
        mListView = mView.findViewById(R.id.fragment_listview);
        fileInfoLayout = mView.findViewById(R.id.fragment_finder_fileinfo_layout);
        topLayout1 = mView.findViewById(R.id.fragment_top_layout1);
        topLayout2 = mView.findViewById(R.id.fragment_top_layout2);
        bottomLayout = mView.findViewById(R.id.bottomLayout);
        mTxtEmpty = mView.findViewById(R.id.fragment_txt_empty_result);
        txtTotalInfo = mView.findViewById(R.id.txt_total_file_info);
        btnLastPlay = mView.findViewById(R.id.fragment_btn_last_play);
        progressBar = mView.findViewById(R.id.fragment_progress);
        txtDelete = mView.findViewById(R.id.fragment_txt_delete);
        txtChangeName = mView.findViewById(R.id.fragment_txt_name);
        txtConvert = mView.findViewById(R.id.fragment_txt_convert);
        txtSelectCnt = mView.findViewById(R.id.fragment_txt_cnt_value);
        mCheckbox = mView.findViewById(R.id.fragment_checkbox);

        // Tab 0 lists all videos and tab 1 lists folders; the first tab added is selected before
        // the listener below is attached, so adding tabs triggers no load.
        tabLayout = mView.findViewById(R.id.fragment_finder_tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.str_overview)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.str_folder)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Registration is per view and matched in onDestroyView, so convertStatus only runs while
        // the list views exist.
        EventBus.getInstance().register(this);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting tab 0 from tab 1 via getVideoData("abc") re-enters here with "",
                // starting an unfiltered load; the outer call then sets "abc" and starts a second
                // load, whose executor replaces the first, so the search result wins.
                if(tab.getPosition() == 0) {
                    getVideoData("");
                } else {
                    // 폴더 보기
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

        // Refresh 관련 항목
        pullRefreshLayout = mView.findViewById(R.id.fragment_listview_refreshlayout);
        // A pull always reloads all videos and, through getVideoData, switches back to tab 0, even
        // when the folder tab is showing.
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideoData("");
            }
        });

        bottomLayout.setVisibility(View.GONE);
        // 초기 리스트 데이타는 영상 리스트
        getVideoData("");

        // The root view has to hold focus for the key listener below to receive the back key.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();

        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Leaving selection mode takes priority over leaving a folder; any other key, or
                // back in neither state, is not consumed.
                if(keyCode == KeyEvent.KEYCODE_BACK && isCheckView) {
                    setCheckFalse();
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_BACK && isFolderFileShow) {
                    getFolderData("");
                    return true;
                }
                return false;
            }
        });

        // item click 이벤트 설정
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // A folder row opens its contents in place; a file row launches the full-screen
                // player with that row's position.
                if(arrayList.get(position).isFolder) {
                    // 폴더 선택 시
                    mFolderPath = arrayList.get(position).path;    // 폴더 경로 설정
                    getFolderInVideoData("");
                } else {
                    // 미디어 파일 선택 시
                    // 팝업 재생 실행 중이라면
                    if (CommonUtils.isServiceRunningCheck(mCtx, "com.neo.mobile.onegram.PopUpPlayerService")) {
                        Intent intent = new Intent(mCtx, PopUpPlayerService.class);
                        mCtx.stopService(intent);
                    }
                    showPlayerActivity(position, false);
                }
            }
        });

        // Returning true for folder rows consumes the press, so no click follows and folders never
        // enter selection mode.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
                // 폴더인 경우
                if(arrayList.get(position).isFolder)
                    return true;

                // Example: long-pressing a row checks only it, setCheckView(EA_CHECK) counts 1, so
                // rename, convert and delete are all enabled and the selection header replaces the
                // total header.
                isCheckView = true;
                arrayList.get(position).isChecked = true;
                setCheckView(EA_CHECK);
                setAdapter(true);
                showLayoutCheckbox(true);
                return true;
            }
        });

        // 전체 선택 & 전체 해제
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header checkbox has already toggled when the click arrives, so its new state
                // decides whether every row is checked or cleared.
                if (mCheckbox.isChecked()) {        // 전체 선택
                    for (int i = 0; i < arrayList.size(); i++) {
                        arrayList.get(i).isChecked = true;
                    }
                    setCheckView(ALL_CHECK);
                } else {                ////  해제  /////
                    for (int i = 0; i < arrayList.size(); i++) {
                        arrayList.get(i).isChecked = false;
                    }
                    setCheckView(ALL_UNCHECK);
                }
                setAdapter(true);
            }
        });

        // 삭제 이벤트
        txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pos records each row's index at this moment, but deleteFileReal deletes by path
                // only.
                ArrayList<DeleteItemInfo> tmpDeleteFiles = new ArrayList<>();
                for (int i = 0; i < arrayList.size(); i++) {
                    if (arrayList.get(i).isChecked) {
                        DeleteItemInfo tmpItem = new DeleteItemInfo();
                        tmpItem.path = arrayList.get(i).path;
                        tmpItem.title = arrayList.get(i).title;
                        tmpItem.pos = i;
                        tmpDeleteFiles.add(tmpItem);
                    }
                }
                lastSelectedForDelete = tmpDeleteFiles;
                deleteFile();
            }
        });

        // 이름 변경 이벤트
        txtChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the first checked row only; setCheckView enables this button just when
                // exactly one row is checked.
                for (int i = 0; i < arrayList.size(); i++) {
                    // 하나의 아이템이 선택되었을 때
                    if (arrayList.get(i).isChecked) {
                        showChangeNameDialog(arrayList.get(i).title, arrayList.get(i).path);
                        break;
                    }
                }
            }
        });

        // 파일 변환 버튼
        txtConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like rename, only the first checked row is converted.
                for (int i = 0; i < arrayList.size(); i++) {
                    // 하나의 아이템이 선택되었을 때
                    if (arrayList.get(i).isChecked) {
                        ProgressDialogUtils.showLoading(getActivity());
                        // The target extension is the array entry at the saved "conversionFileExt"
                        // index, 0 if unset; completion is reported through convertStatus with the
                        // VIDEOLIST tag.
                        String currentSelectedExt = getResources().getStringArray(R.array.array_file_convert_ext)
                                [PreferenceValue.getIntType(mCtx, "conversionFileExt", 0)];
                        mExtractorUtils.extractorSound(FileConvertEvent.VIDEOLIST, arrayList.get(i).path, currentSelectedExt, arrayList.get(i).duration);
                        break;
                    }
                }
            }
        });

        return mView;
    }

    /**
     * Without the permission this only issues a request and returns; deletion then resumes in
     * onRequestPermissionsResult under the same request code.
     */
    private void deleteFile() {
        ///////////////////////////////////// [Runtime Permission Check]  ///////////////////////////////////////
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the storage is missing. Show rationale and request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_delete_permission_dialog_msg));
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

            } else { // 처음으로 권한을 요청하는 경우
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Storage permissions have been granted.
            deleteFileReal();
        }
    }

    /******************************************** [Runtime permission] *********************************/
    private final int ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 401;

    // 권한 받았을 때, 삭제하기
    private void deleteFileReal() {
        // Captured before the dialog so the callback deletes exactly the selection made when
        // delete was pressed.
        final ArrayList<DeleteItemInfo> arrayInfo = lastSelectedForDelete;
        DialogUtils.showNameDeleteDialog(getActivity(), arrayInfo, new DialogUtils.DeleteFile() {
            @Override
            public void onDelete() {
                for (int i = 0; i < arrayInfo.size(); i++) {
                    File deletedFile = new File(arrayInfo.get(i).path);
                    // The file and then the MediaStore row whose DATA equals its path are removed;
                    // return values are not checked, so one failed item does not stop the rest.
                    deletedFile.delete();
                    String[] selectionArgs = new String[]{arrayInfo.get(i).path};
                    String selection = MediaStore.Video.Media.DATA + " = ?";
                    mCtx.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
                }
                // Reload all videos, then leave selection mode with every flag cleared.
                getVideoData("");
                setCheckFalse();

                lastSelectedForDelete = new ArrayList<DeleteItemInfo>();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // 권한을 받았다면 삭제 진행
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteFileReal();

                } else {
                    // Permission request was denied.
                    ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_delete_permission_dialog_msg));
                }
            }
            return;
        }
    }


    private void showChangeNameDialog(final String title, final String path) {
        DialogUtils.showNameChangeDialog(getActivity(), title, new DialogUtils.ChangedFileName() {
            @Override
            public void onChanged(String changedName) {

                // An empty name only shows a toast; nothing is updated and selection mode stays
                // on.
                if(changedName.isEmpty()) {
                    ToastUtils.getInstance().showToast(getResources().getString(R.string.fragment_input_title));
                } else {
                    ContentValues cv = new ContentValues();
                    String[] selectionArgs = new String[]{path};
                    // Only the MediaStore TITLE of the row whose DATA equals path changes; the
                    // file on disk keeps its name.
                    cv.put(MediaStore.Video.Media.TITLE, changedName);

                    mCtx.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv,
                            MediaStore.Video.Media.DATA + " = ?", selectionArgs);
                    getVideoData("");
                    setCheckFalse();
                }


            }
        });
    }


    /*------------------------------------------------------------------------------------------------------
     *  FOLDER 파일 정보 Fragment
     ------------------------------------------------------------------------------------------------------*/
    public void getFolderInVideoData(String value) {
        // Lists the videos inside mFolderPath, which the caller must set first, as the item click
        // does; value filters them.
        fileInfoLayout.setVisibility(View.VISIBLE);
        isFolderFileShow = true;
        mArrayType = TYPE_FOLDER_IN_VIDEO;
        mSearchData = value;
        arrayList.clear();
        initAdapter();
        getArrayData();
    }

    private void getFolderData(String value) {
        // Clearing the folder path keeps a previously opened folder from affecting the folder
        // query; the file info header is hidden only in this mode.
        mFolderPath = "";
        fileInfoLayout.setVisibility(View.GONE);
        isFolderFileShow = false;

        mArrayType = TYPE_FOLDER_DATA;
        mSearchData = value;
        arrayList.clear();
        initAdapter();
        getArrayData();
    }

    public void getVideoData(String value) {
        mFolderPath = "";
        // When tab 1 is selected this synchronously fires onTabSelected, which calls back into
        // this method with an empty search before the lines below run.
        tabLayout.getTabAt(0).select();
        fileInfoLayout.setVisibility(View.VISIBLE);
        isFolderFileShow = false;

        mArrayType = TYPE_ALL_VIDEO;
        mSearchData = value;
        arrayList.clear();
        initAdapter();
        getArrayData();
    }


    private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    /**
     * Each load replaces the executor and interrupts the old one, so a new query is not queued
     * behind an older one, and a replaced load's result is dropped. The fetch runs off the UI
     * thread, and the result is copied into arrayList only on the UI thread, because the adapter
     * is given this same list object.
     */
    private void getArrayData() {
        if(exec != null) {
            exec.shutdownNow();
        }
        exec = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService current = exec;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if(arrayList == null)
                    return;
                final ArrayList<MediaItem> tmpArray =  MediaManager.getInstance().getVideoArray(mArrayType, mFolderPath, mSearchData);
                // If the fragment was detached while the query ran, the result is dropped.
                if(isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroyView also shuts the executor down, so a result arriving
                            // after the view is destroyed is discarded here too.
                            if(current.isShutdown())
                                return;
                            arrayList.clear();
                            arrayList.addAll(tmpArray);
                            // Folder contents skip showLayoutCheckbox, keeping the header state
                            // that initAdapter already reset.
                            if(mArrayType == TYPE_ALL_VIDEO) {
                                setAdapter(false);
                                showLayoutCheckbox(false);
                            }
                            else if(mArrayType == TYPE_FOLDER_DATA) {
                                setAdapter(false);
                                showLayoutCheckbox(false);
                            }
                            else if(mArrayType == TYPE_FOLDER_IN_VIDEO) {
                                setAdapter(false);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Clears every flag and returns the list, header and isCheckView to normal browsing.
     */
    private void setCheckFalse() {
        for (int i = 0; i < arrayList.size(); i++) {
            arrayList.get(i).isChecked = false;
        }
        setAdapter(false);
        showLayoutCheckbox(false);
        isCheckView = false;
    }


    // check box list 보여줄 지 체크
    public void showLayoutCheckbox(boolean isCheckShow) {
        // Also reached from UI-thread callbacks that may outlive attachment; getResources below
        // needs an attached fragment.
        if(!isAdded())
            return;
        if(isCheckShow) {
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
     * Adapter를 초기화하기 위해 호출
     */
    public void initAdapter() {
        // The progress bar stays visible until setAdapter runs with the loaded data.
        progressBar.setVisibility(View.VISIBLE);
        topLayout1.setVisibility(View.VISIBLE);
        topLayout2.setVisibility(View.GONE);

        txtSelectCnt.setText("");
        txtTotalInfo.setText("");
        pullRefreshLayout.setRefreshing(false);

        // mAdapter is null on the first load of each view because onDestroyView clears it, so a
        // recreated ListView receives a fresh adapter.
        if(mAdapter == null) {
            mAdapter = new MediaAdapter(arrayList, mCtx, "adapterVedio", isCheckView, mGlideRequestManager, mExtractorUtils);
            mAdapter.setListener(new MediaAdapter.OnCheckChangeListener() {
                @Override
                public void onChecked() {
                    setCheckView(EA_CHECK);
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(arrayList, isCheckView);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter를 갱신하기 위해 호출
     * @param is_show_checkbox
     */
    public void setAdapter(boolean is_show_checkbox) {
        if(!isAdded())
            return;
        pullRefreshLayout.setRefreshing(false);
        // isCheckView follows this argument, so any refresh with false also leaves selection mode.
        isCheckView = is_show_checkbox;
        progressBar.setVisibility(View.GONE);
        if(mAdapter == null) {
            mAdapter = new MediaAdapter(arrayList, mCtx, "adapterVedio", is_show_checkbox, mGlideRequestManager, mExtractorUtils);
            mAdapter.setListener(new MediaAdapter.OnCheckChangeListener() {
                @Override
                public void onChecked() {
                    setCheckView(EA_CHECK);
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(arrayList, is_show_checkbox);
            mAdapter.notifyDataSetChanged();
        }

        if (arrayList.size() == 0) {
            mTxtEmpty.setVisibility(View.VISIBLE);
        } else {
            mTxtEmpty.setVisibility(View.GONE);
        }

        // The count comes from arrayList and the size from MediaManager's totalMediaFileSize; e.g.
        // 12 items shows "12 VIDEO " followed by the formatted size.
        txtTotalInfo.setText(String.format("%d VIDEO %s", arrayList.size(), CommonUtils.getFileSizeString(MediaManager.getInstance().totalMediaFileSize)));
    }

    /**
     * 선택된 파일 개수를 갱신하기 위해 호출
     * @param command 1000: 전체 선택, 1002: 선택된 아이템 개수 계산, 그 외: 선택 없음
     */
    public void setCheckView(int command) {
        // ALL_CHECK takes the list size without scanning, EA_CHECK counts checked rows, and any
        // other command, such as ALL_UNCHECK, leaves the count at 0.
        int checkedCnt = 0;
        switch (command) {
            case ALL_CHECK :
                checkedCnt = arrayList.size();
                break;
            case EA_CHECK :
                for (int i = 0; i < arrayList.size(); i++) {
                    if (arrayList.get(i).isChecked) {
                        checkedCnt++;
                    }
                }
                break;
        }
        txtSelectCnt.setText(checkedCnt + getResources().getString(R.string.str_ea));
        // The header checkbox is checked only when the list is non-empty and every row is checked;
        // e.g. 3 of 3 checks it, while 2 of 3 or an empty list clears it.
        if (arrayList.size() != 0 && checkedCnt == arrayList.size()) {
            mCheckbox.setChecked(true);
        } else {
            mCheckbox.setChecked(false);
        }

        ///////// 이름 변경, 파일 변환은 하나의 아이템 선택시만 활성화함. ////////////
        if( checkedCnt == 0 ) {        // 선택된 아이템이 없을 경우
            txtChangeName.setEnabled(false);
            txtConvert.setEnabled(false);
            txtDelete.setEnabled(false);
        } else if( checkedCnt == 1) {  // 한개의 아이템이 선택된 경우
            txtChangeName.setEnabled(true);
            txtConvert.setEnabled(true);
            txtDelete.setEnabled(true);
        } else {                // 2개 이상의 아이템이 선택된 경우
            txtChangeName.setEnabled(false);
            txtConvert.setEnabled(false);
            txtDelete.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering and stopping the executor first keeps bus events and late load results
        // from touching views being torn down.
        EventBus.getInstance().unregister(this);
        exec.shutdownNow();
        super.onDestroyView();
        arrayList.clear();
        // Forces the next onCreateView to build a new adapter for its new ListView.
        mAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; after recreation onCreateView starts again from the full video
        // list.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume looks up the newest play record to decide whether the last-play button is
        // shown.
        final VideoTable videoTable = RealmHelper.getInstance().selectNewestVideoPlayInfo();
        if(videoTable != null) {
            btnLastPlay.setVisibility(View.VISIBLE);
            btnLastPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is matched by path against the rows currently listed; if that
                    // video is not in the current list, the click does nothing.
                    for(int i = 0; i < arrayList.size(); i++) {
                        if(arrayList.get(i).path.equals(videoTable.realmGet$uri())) {
                            showPlayerActivity(i, true);
                            break;
                        }
                    }
                }
            });
        } else {
            btnLastPlay.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the row position together with the list query (type, folder path, search) rather than
     * the item; forceClick is true only from the last-play button.
     */
    private void showPlayerActivity(int pos, boolean forceClick) {
        // 선택된 파일일 플레이어에서 실행하기
        Intent intent = new Intent(getActivity(), VlcPlayerActivity.class);
        intent.putExtra("fileType", 10);
        intent.putExtra("nowPos", pos);
        intent.putExtra("arrayType",mArrayType);
        intent.putExtra("folderPath",mFolderPath);
        intent.putExtra("searchData",mSearchData);
        intent.putExtra("forceClick", forceClick);
        startActivity(intent);
    }


    // 변환이 완료됬을 때
    @Subscribe
    public void convertStatus(FileConvertEvent eventInfo) {
        // Events from other screens share the bus, so only VIDEOLIST conversions refresh this
        // list; setAdapter(false) also leaves selection mode.
        if(eventInfo.type != FileConvertEvent.VIDEOLIST) {
            return;
        }
        setAdapter(false);
    }
}
