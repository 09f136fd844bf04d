/*
 * Hosts a tabbed screen with up to three pages (a video list, an audio list and a YouTube list)
 * under a toolbar whose custom view holds a search field. initPager builds the tabs from stored
 * preferences, records each page's index in VIDEO_VIEW, AUDIO_VIEW and YOUTUBE_VIEW (-1 when a tab
 * is off), and keeps TabLayout and CustomPager in step through two listeners. Text typed on the
 * YouTube page goes to YoutubeAutoCompleteDataManager; its reply is parsed in updateDataAsync and
 * shown in a suggestion ListView. Submitting a query or picking a suggestion runs goSearch, which
 * hands the keyword to whichever fragment owns the current page. Storage permission is asked for
 * from onResume, and a grant rebuilds the pager.
 */
package com.neo.mobile.onegram.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AudioServiceManager;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.YouTubeAutoCompleteAdapter;
import com.neo.mobile.onegram.adapter.YouTubeAutoCompleteItem;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.fragment.AudioListFragment;
import com.neo.mobile.onegram.fragment.VideoListFragment;
import com.neo.mobile.onegram.fragment.YouTubeListFragment;
import com.neo.mobile.onegram.network.YoutubeAutoCompleteDataManager;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.CustomPager;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class FinderActivity extends AppCompatActivity implements Protocol1Gram {

    /**
     * Pager positions of the three pages, recomputed by initPager from the enabled tabs; -1 marks
     * a disabled tab, so it never equals a real position.
     */
    public int VIDEO_VIEW = 0;
    public int AUDIO_VIEW = 0;
    public int YOUTUBE_VIEW = 0;

    private TabLayout mTabLayout;
    private CustomPager mPager;
    private TabPagerAdapter mPagerAdapter;

    private RelativeLayout layoutSearchToolBar;
    private EditText edtSearch;

    private ListView mListView;
    private YouTubeAutoCompleteAdapter mAdapter;
    /**
     * Backing list handed to mAdapter once; setAdapter refills this same instance so the adapter
     * keeps seeing it.
     */
    private ArrayList<YouTubeAutoCompleteItem> adapterAutocompleteArray = new ArrayList<>();
    private YoutubeAutoCompleteDataManager mYoutubeAutoCompleteDataManager;
    /**
     * Only mHandler writes this, clearing it when it receives message 0.
     */
    private boolean m_bExitFlag;

    /**
     * Set in onCreate so onWindowFocusChanged processes the launch intent exactly once.
     */
    private boolean isFirst = false;
    /**
     * Counts reselections of the YouTube tab and wraps back to 0 after passing 10;
     * setVideoAudioMenu resets it.
     */
    public int cnt = 0;

    MenuItem urlMenuItem, editMenuItem,sortMenuItem,youtubeMenuItem, youtubeHelpMenuItem;

    @Override
    protected void onPause() {
        // Closing the soft keyboard here keeps it from staying up over the next screen.
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finder);
        initToolbar();
        mYoutubeAutoCompleteDataManager = new YoutubeAutoCompleteDataManager();

        mTabLayout = findViewById(R.id.finder_tabLayout);
        mPager = findViewById(R.id.finder_customPager);
        mListView = findViewById(R.id.finder_listview);

        isFirst = true;
        initPager();

        // Restores the last selected tab, defaulting to the YouTube position; initPager has
        // already run, so YOUTUBE_VIEW holds its real index.
        int lastTabPos = PreferenceValue.getIntType(this, "FinderLastPos", YOUTUBE_VIEW);
        // Falls back to the first tab if the saved index no longer exists, e.g. saved 2 but only
        // two tabs now, or the default was -1 because the YouTube tab is off.
        if(mTabLayout.getTabCount() <= lastTabPos || lastTabPos == -1){
            lastTabPos = 0;
        }
        mTabLayout.getTabAt(lastTabPos).select();

        // Tapping a suggestion runs a full search with its title; the guards ignore positions that
        // fell outside the list after it was refilled.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(adapterAutocompleteArray == null){
                    return;
                }
                if(adapterAutocompleteArray.size() <= position){
                    return;
                }
                if(adapterAutocompleteArray.get(position) == null){
                    return;
                }
                goSearch(adapterAutocompleteArray.get(position).title);
            }
        });


        //국가 설정
        int countryCodePos = PreferenceValue.getIntType(FinderActivity.this, "selectRegionCodePos", 0);
        // A stored position of 0 is treated as unset, so the device locale's country is looked up
        // in the country code array and its index saved; if the country equals the entry at index
        // 3, 3 is stored and later launches skip this block.
        if(countryCodePos == 0){
            Locale l = getResources().getConfiguration().locale;
            String[] countryArray = getResources().getStringArray(R.array.sort_by_countrycode_array);
            for(int pos=0; pos<countryArray.length; ++pos){
                if(countryArray[pos].equals(l.getCountry())){
                    PreferenceValue.setIntType(FinderActivity.this, "selectRegionCodePos", pos);
                    OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "language : " + countryArray[pos]);
                    // Leaving onCreate here is harmless because the lookup is the last step of the
                    // method.
                    return;
                }
            }
        }
    }

    /**
     * Shows or hides the YouTube fragment's help button and keeps the help menu item's check mark
     * in step, but only while that fragment is visible. The stored "down_help_btn_show" flag flips
     * the meaning of status: with the flag true (the default), status false shows the button and
     * status true hides it; with the flag false the two cases swap. setYoutubeMenu passes false
     * and the help menu item passes true.
     */
    private void helpBtnSetting(boolean status) {
        if (mPagerAdapter == null) {
            return;
        }

        // youtubeHelpMenuItem is used without a null check, so this must run only after
        // onCreateOptionsMenu has filled the menu fields.
        if (mPagerAdapter.youTubeListFragment != null && mPagerAdapter.youTubeListFragment.isVisible()) {
            if (PreferenceValue.getBooleanType(this, "down_help_btn_show", true)) {
                if (status) {
                    mPagerAdapter.youTubeListFragment.setVisibleHelpButton(View.GONE);
                    youtubeHelpMenuItem.setChecked(false);
                } else {
                    mPagerAdapter.youTubeListFragment.setVisibleHelpButton(View.VISIBLE);
                    youtubeHelpMenuItem.setChecked(true);
                }
            } else {
                if (status) {
                    mPagerAdapter.youTubeListFragment.setVisibleHelpButton(View.VISIBLE);
                    youtubeHelpMenuItem.setChecked(true);
                } else {
                    mPagerAdapter.youTubeListFragment.setVisibleHelpButton(View.GONE);
                    youtubeHelpMenuItem.setChecked(false);
                }
            }

        }

    }

    /**
     * Hides the file-only menu items on the YouTube page and reapplies the help button state.
     */
    private void setYoutubeMenu() {
        urlMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        sortMenuItem.setVisible(false);
        helpBtnSetting(false);


    }

    /**
     * Restores the file-list menu and hides the YouTube help item; it needs the menu fields to be
     * non-null.
     */
    private void setVideoAudioMenu() {
        cnt = 0;
        urlMenuItem.setVisible(true);
        editMenuItem.setVisible(true);
        sortMenuItem.setVisible(true);
        youtubeHelpMenuItem.setVisible(false);
    }



    /**
     * Rebuilds tabs and pager from the "videoTab", "audioTab" and "youtubeTab" preferences. Each
     * enabled tab takes the next position, so the later indices count only enabled tabs before
     * them. With all three on: video 0, audio 1, YouTube 2. With video off: video -1, audio 0,
     * YouTube 1. With audio off: video 0, audio -1, YouTube 1.
     */
    private void initPager() {
        // The old adapter is detached first so the pager does not keep pages whose positions are
        // about to change.
        mPagerAdapter = null;
        mPager.setAdapter(null);
        TabLayout.Tab tempTab;

        if (mTabLayout != null) {
            mTabLayout.removeAllTabs();
        }

        // Each enabled tab before a page bumps that page's index, so all three start at 0 before
        // counting.
        VIDEO_VIEW = 0;
        AUDIO_VIEW = 0;
        YOUTUBE_VIEW = 0;

        if (PreferenceValue.getBooleanType(this, "videoTab", true)) {
            tempTab = mTabLayout.newTab();
            tempTab.setIcon(R.drawable.tab_icon_movie_bg);
            mTabLayout.addTab(tempTab);
            AUDIO_VIEW++;
            YOUTUBE_VIEW++;
        } else {
            VIDEO_VIEW = -1;
        }

        if (PreferenceValue.getBooleanType(this, "audioTab", true)) {
            tempTab = mTabLayout.newTab();
            tempTab.setIcon(R.drawable.tab_icon_music_bg);
            mTabLayout.addTab(tempTab);
            YOUTUBE_VIEW++;
        } else {
            AUDIO_VIEW = -1;
        }

        if (PreferenceValue.getBooleanType(this, "youtubeTab", true)) {
            tempTab = mTabLayout.newTab();
            tempTab.setIcon(R.drawable.tab_icon_youtube_bg);
            mTabLayout.addTab(tempTab);
        } else {
            YOUTUBE_VIEW = -1;
        }

        // Menu items are null until onCreateOptionsMenu has run. The call from onCreate skips
        // this, and onCreateOptionsMenu applies the menu later.
        if(urlMenuItem != null) {
            if(mTabLayout.getSelectedTabPosition() == YOUTUBE_VIEW) {
                setYoutubeMenu();
            } else {
                setVideoAudioMenu();
            }
        }

        mTabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);

        // A new adapter is built on every rebuild because getCount is fixed from the tab count
        // given here.
        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mTabLayout.getTabCount());
        mPager.setAdapter(mPagerAdapter);
        // Clearing first stops repeated rebuilds from stacking page-change listeners; this
        // listener moves the tab selection when the user swipes.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.addOnTabSelectedListener(tabSelectedListener);
    }


    /**
     * 0 hides and 1 shows both the YouTube settings item and the help item; any other code leaves
     * them unchanged.
     */
    private void chkCode(int code) {
        switch(code) {
            case 0:
                youtubeMenuItem.setVisible(false);
                youtubeHelpMenuItem.setVisible(false);
                break;
            case 1:
                youtubeMenuItem.setVisible(true);
                youtubeHelpMenuItem.setVisible(true);
                break;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs at the first window focus rather than in onCreate, and only once; later intents
        // arrive through onNewIntent.
        if(isFirst) {
            getAudioFileInfo(getIntent());
            isFirst = false;
        }
    }

    /**
     * stopHandler is called on the manager before each new lookup, and the result comes back
     * through mDataManagerListener.
     */
    public void getAutoCompleteData(String keyword){
        mYoutubeAutoCompleteDataManager.stopHandler();
        mYoutubeAutoCompleteDataManager.getSearchList(keyword, mDataManagerListener);
    }

    /**
     * Synchronized on the activity together with updateDataAsync. The adapter is created on the
     * first call and only notified afterwards, because it already wraps adapterAutocompleteArray.
     */
    public synchronized void setAdapter(ArrayList<YouTubeAutoCompleteItem> arrayList){

        // Contents are replaced in place rather than assigning a new list, which would leave
        // mAdapter showing the old one.
        adapterAutocompleteArray.clear();
        adapterAutocompleteArray.addAll(arrayList);
        if(mAdapter == null) {
            mAdapter = new YouTubeAutoCompleteAdapter(this, adapterAutocompleteArray);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }


    }


    /**
     * Tab taps move the pager and save the position for the next launch. Until the menu exists the
     * search UI is left alone. Otherwise the search bar and suggestions close; clearing edtSearch
     * also fires mTextWatcher, which on the YouTube page stops the lookup and empties the
     * suggestions.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mPager.setCurrentItem(tab.getPosition());
            PreferenceValue.setIntType(FinderActivity.this, "FinderLastPos", tab.getPosition());

            if(urlMenuItem == null){
                return;
            }
            layoutSearchToolBar.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            edtSearch.setText("");
            hideKeyboard();

            if(tab.getPosition() == YOUTUBE_VIEW){
                setYoutubeMenu();

                // The download setting dialog is shown once on the first YouTube visit for this
                // package name; the flag is cleared before the dialog appears, so dismissing it
                // does not bring it back.
                if(getPackageName().equals("com.neo.mobile.onegram.ps") && PreferenceValue.getBooleanType(FinderActivity.this, "plus_first_start", true)) {
                    //처음 실행시 다운로드 설정 창을 한 번 띄움
                    final String[] youtubeSetting = getResources().getStringArray(R.array.array_youtube_setting);
                    int settingValue = PreferenceValue.getIntType(FinderActivity.this, "youtubeSettingValue", 0);

                    PreferenceValue.setBooleanType(FinderActivity.this, "plus_first_start", false);
                    DialogUtils.showRadioListDialog(FinderActivity.this, youtubeSetting, settingValue, new DialogUtils.OnItemClickListener() {
                        @Override
                        public void onItemClicked(int position) {
                            PreferenceValue.setIntType(FinderActivity.this, "youtubeSettingValue", position);
                        }
                    });
                }

                if(getPackageName().equals("com.neo.mobile.onegram.ps")) {
                    //다운로드 설정 버튼 및 도움말 보이게
                    chkCode(1);
                } else {
                    //평시에 다운로드 설정 버튼 및 도움말 안보이게
                    chkCode(0);
                }


            }
            else{
                setVideoAudioMenu();
            }

        }

        // Leaving the YouTube page empties the suggestion list so stale entries are not shown when
        // the search bar reopens elsewhere.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getPosition() == YOUTUBE_VIEW) {
                setAdapter(new ArrayList<YouTubeAutoCompleteItem>());
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // The counter moves 0, 1, …, 11 and then back to 0 on the next reselection.
            if(tab.getPosition() == YOUTUBE_VIEW){
                if(cnt > 10){
                    cnt = 0;
                } else {
                    cnt++;
                }
            }
        }
    };

    /**
     * Failed lookups are dropped. Successful replies are posted to the UI thread, because
     * updateDataAsync ends by changing the ListView's adapter.
     */
    public YoutubeAutoCompleteDataManager.DataListener mDataManagerListener = new YoutubeAutoCompleteDataManager.DataListener() {
        @Override
        public void didWork(Boolean success, String dataString) {
            if(!success){
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDataAsync(dataString);
                }
            });

        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Suggestions are fetched only on the YouTube page. An emptied field stops the manager's
        // handler and clears the list instead of sending an empty lookup.
        @Override
        public void afterTextChanged(Editable editable) {
            if(mPager.getCurrentItem() != YOUTUBE_VIEW){
                return;
            }

            if(editable == null){
                return;
            }

            if(editable.length() == 0){
                mYoutubeAutoCompleteDataManager.stopHandler();
                setAdapter(new ArrayList<YouTubeAutoCompleteItem>());
                return;
            } else {
                getAutoCompleteData(editable.toString());
            }

        }
    };



    /**
     * True while a storage permission prompt is pending, so the onResume that follows the system
     * dialog does not prompt again.
     */
    boolean isCheckPermission = false;
    private void initToolbar() {
        Toolbar actionBarToolbar = findViewById(R.id.finder_toolbar);
        setSupportActionBar(actionBarToolbar);
        actionBarToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_more));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.f3483f)));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The custom view holds the show-search button, the search bar layout, the text field and
        // the submit button; the fields set here are used by every later search method.
        View actionbarcustomview = getLayoutInflater().inflate(R.layout.actionbar_custom_view, null);

        ImageView btnShowSearch = actionbarcustomview.findViewById(R.id.actionbar_btn_show_searchview);
        layoutSearchToolBar = actionbarcustomview.findViewById(R.id.actionbar_layout_search);
        edtSearch = actionbarcustomview.findViewById(R.id.actionbar_edt_search);
        ImageView btnSearch = actionbarcustomview.findViewById(R.id.actionbar_btn_search);

        btnShowSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSearchUI();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSearch(edtSearch.getText().toString());
            }
        });

        // Only the keyboard's search action submits; other editor actions return false so default
        // handling continues.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    goSearch(edtSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(mTextWatcher);

        ActionBar actionBar = getSupportActionBar();
        // MATCH_PARENT width lets the custom view span the whole action bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(actionbarcustomview, params);
    }

    /**
     * Opens the search bar and suggestion list and raises the keyboard on the text field.
     */
    public void setSearchUI(){
        layoutSearchToolBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        showKeyboard();
    }

    /**
     * The search bar is cleared before searching, and clearing it empties edtSearch, so the
     * keyword is passed as an argument rather than read back from the field.
     */
    private void goSearch(String keyword) {
        clearSearchBar();
        getSearchResult(keyword);
    }

    public void clearSearchBar() {
        layoutSearchToolBar.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        hideKeyboard();
        edtSearch.setText("");
    }

    /**
     * Sends the keyword to the fragment of the current page, and only if that fragment is visible.
     * On the video and audio pages an empty keyword reloads the whole list without tracking, and
     * folder mode searches inside the open folder. On the YouTube page an empty keyword loads
     * ranking data instead of a search.
     */
    private void getSearchResult(String keyword) {
        if(mPagerAdapter == null){
            return;
        }
        if(keyword == null){
            return;
        }

        // A disabled page has index -1, which never matches getCurrentItem, so a missing tab's
        // branch is skipped.
        if(mPager.getCurrentItem() == VIDEO_VIEW){
            if(mPagerAdapter.videoListFragment != null && mPagerAdapter.videoListFragment.isVisible()) {
                if(keyword.length() > 0){
                    OneGramAnalytics.getInstance().trackingType("VideoSearch", keyword);
                }

                if(mPagerAdapter.videoListFragment.isFolderFileShow){
                    mPagerAdapter.videoListFragment.getFolderInVideoData(keyword);
                } else {
                    mPagerAdapter.videoListFragment.getVideoData(keyword);
                }
            }
        }
        else if(mPager.getCurrentItem() == AUDIO_VIEW){
            if(mPagerAdapter.audioListFragment != null && mPagerAdapter.audioListFragment.isVisible()){
                if(keyword.length() > 0) {
                    OneGramAnalytics.getInstance().trackingType("AudioSearch", keyword);
                }

                if(mPagerAdapter.audioListFragment.isFolderFileShow){
                    mPagerAdapter.audioListFragment.getFolderInAudioData(keyword, false);
                } else {
                    mPagerAdapter.audioListFragment.getAudioData(keyword, false);
                }
            }
        }
        else if(mPager.getCurrentItem() == YOUTUBE_VIEW){
            if(mPagerAdapter.youTubeListFragment != null && mPagerAdapter.youTubeListFragment.isVisible()){
                if(keyword.length() == 0){
                    mPagerAdapter.youTubeListFragment.searchRankData();
                } else {
                    OneGramAnalytics.getInstance().trackingType("YouTubeSearch", keyword);
                    mPagerAdapter.youTubeListFragment.searchMovieData(keyword);
                }
            }
        }

    }





    @Override
    protected void onResume() {
        super.onResume();
        // The storage prompt is skipped while the YouTube page is showing.
        if(mPager.getCurrentItem() == YOUTUBE_VIEW) {
            return;
        }
        // The first resume after a prompt was raised only consumes the flag. For example, with no
        // permission the dialog sets the flag; the user taps OK, the system dialog pauses and
        // resumes the activity, and this branch resets the flag without prompting again.
        if(isCheckPermission){
            isCheckPermission = false;
            return;
        }

        if(!isCheckPermission) {
            // When permission is missing, an explanation dialog is shown first; OK requests it
            // with code 1, and Cancel clears the flag and shows a toast.
            if (!PermissionUtils.checkPermission(FinderActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                isCheckPermission = true;
                String msg = getResources().getString(R.string.activity_app_access_dialog_msg);
                String title = getResources().getString(R.string.activity_finder_dialog_msg);
                DialogUtils.showBasicTextDialog(FinderActivity.this, msg, title, false, new DialogUtils.OnClickListener() {
                    @Override
                    public void onOkClick() {
                        PermissionUtils.requestPermission(FinderActivity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    @Override
                    public void onCancelClick() {
                        isCheckPermission = false;
                        String notiMsg = getResources().getString(R.string.activity_finder_dialog_cancel_msg);
                        ToastUtils.getInstance().showToast(notiMsg);
                    }
                });
            }
        }
    }

    /**
     * Code 1 matches the request made from onResume. On a grant the pager is rebuilt so the file
     * lists are created again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 1:

                if(PermissionUtils.verifyPermissions(grantResults)){
                    isCheckPermission = false;
                    initPager();
                } else {
                    //거부한 경우 토스트 메세지
                    String msg = getResources().getString(R.string.activity_finder_dialog_cancel_msg);
                    ToastUtils.getInstance().showToast(msg);
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        urlMenuItem = menu.findItem(R.id.actionbar_menu_url);
        editMenuItem = menu.findItem(R.id.actionbar_menu_editmode);
        sortMenuItem = menu.findItem(R.id.actionbar_menu_sort);
        youtubeMenuItem = menu.findItem(R.id.actionbar_youtube_menu_setting);
        youtubeHelpMenuItem = menu.findItem(R.id.actionbar_youtube_menu_help);

        // The YouTube settings item is visible only for this package name; the help item starts
        // hidden and setYoutubeMenu then adjusts it if the YouTube tab is selected.
        if(getPackageName().equals("com.neo.mobile.onegram.ps")) {
            youtubeMenuItem.setVisible(true);
        } else {
            youtubeMenuItem.setVisible(false);
        }

        youtubeHelpMenuItem.setVisible(false);
        if (mTabLayout.getSelectedTabPosition() == YOUTUBE_VIEW)
            setYoutubeMenu();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A played URL opens VlcPlayerActivity with the "fileType" and "urlAddr" extras, using
            // the TYPE_VIDEO_URL constant from Protocol1Gram.
            case R.id.actionbar_menu_url:
                DialogUtils.showUrlPlayDialog(this, new DialogUtils.UrlPlayListener() {
                    @Override
                    public void onUrlPlay(String url) {
                        OneGramAnalytics.getInstance().trackingType("URLSearch", url);
                        Intent intent = new Intent(FinderActivity.this, VlcPlayerActivity.class);
                        intent.putExtra("fileType", TYPE_VIDEO_URL);
                        intent.putExtra("urlAddr", url);

                        startActivity(intent);
                    }
                });
                break;
            case R.id.actionbar_menu_editmode:
                // Edit mode switches the visible file list to checkbox mode with every item
                // unchecked; the YouTube page has no edit mode.
                if (mPagerAdapter == null) {
                    break;
                }

                if (mPager.getCurrentItem() == VIDEO_VIEW) {
                    if (mPagerAdapter.videoListFragment != null && mPagerAdapter.videoListFragment.isVisible()) {
                        mPagerAdapter.videoListFragment.setAdapter(true);
                        mPagerAdapter.videoListFragment.showLayoutCheckbox(true);
                        mPagerAdapter.videoListFragment.setCheckView(ALL_UNCHECK);
                    }
                } else if (mPager.getCurrentItem() == AUDIO_VIEW) {
                    if (mPagerAdapter.audioListFragment != null && mPagerAdapter.audioListFragment.isVisible()) {
                        mPagerAdapter.audioListFragment.setAdapter(true);
                        mPagerAdapter.audioListFragment.showLayoutCheckbox(true);
                        mPagerAdapter.audioListFragment.setCheckView(ALL_UNCHECK);
                    }
                }
                break;
            case R.id.actionbar_menu_sort:
                // The chosen sort index is saved under "fileSort", and an empty-keyword search
                // reloads the current list so the new order shows.
                DialogUtils.showRadioListDialog(this, getResources().getStringArray(R.array.array_file_sort), PreferenceValue.getIntType(this, "fileSort", 0), new DialogUtils.OnItemClickListener() {
                    @Override
                    public void onItemClicked(int position) {
                        PreferenceValue.setIntType(FinderActivity.this, "fileSort", position);
                        getSearchResult("");
                    }
                });
                break;
            case R.id.actionbar_menu_setting:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                break;

            case R.id.actionbar_youtube_menu_setting:
                final String[] youtubeSetting = getResources().getStringArray(R.array.array_youtube_setting);
                int settingValue = PreferenceValue.getIntType(this, "youtubeSettingValue", 0);

                DialogUtils.showRadioListDialog(this, youtubeSetting, settingValue, new DialogUtils.OnItemClickListener() {
                    @Override
                    public void onItemClicked(int position) {
                        OneGramAnalytics.getInstance().trackingType("YouTubeDownloadSetting", youtubeSetting[position]);
                        PreferenceValue.setIntType(FinderActivity.this, "youtubeSettingValue", position);
                    }
                });
                break;

            // Passing true flips the help button state described in helpBtnSetting.
            case R.id.actionbar_youtube_menu_help:
                helpBtnSetting(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showKeyboard() {
        // Focus comes first so the soft input attaches to the search field.
        edtSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so it works regardless of which view holds focus.
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent == null) {
            return;
        }

        // A "changeTab" extra rebuilds the tabs from the current preferences; any other intent is
        // handled like the launch intent.
        if(intent.getBooleanExtra("changeTab", false)){
            //재설정 및 목록이동
            initPager();
        } else {
            getAudioFileInfo(intent);
        }

    }

    /**
     * "changeListFlag" moves to the audio page and reloads the full audio list if that fragment is
     * visible; "notiClick" only moves to the audio page. Both checks run, so one intent can carry
     * both.
     */
    private void getAudioFileInfo(Intent intent) {
        if(intent.getBooleanExtra("changeListFlag", false)){
            mPager.setCurrentItem(AUDIO_VIEW);

            if(mPagerAdapter.audioListFragment != null && mPagerAdapter.audioListFragment.isVisible()){
                mPagerAdapter.audioListFragment.getAudioData("", false);
            }

        }
        if(intent.getBooleanExtra("notiClick", false)){
            mPager.setCurrentItem(AUDIO_VIEW);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stopping the autocomplete handler after destruction keeps a late reply from reaching
        // this activity.
        mYoutubeAutoCompleteDataManager.stopHandler();
        AudioServiceManager.getInstance().isNotPlayingStopService();
    }

    /**
     * Back shows a confirmation dialog instead of closing directly. OK finishes the activity and
     * opens a web page in a new task, trying one browser package first.
     */
    @Override
    public void onBackPressed() {
        //앱 종료시 Alert Dialog 출력
        DialogUtils.showEndingDialog(this, new DialogUtils.ButtonClickListener() {
            @Override
            public void onOkClicked() {
                finish();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ending.example/sw_ending/1gram_m.asp"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    // If that browser is missing, the package restriction is removed so any app
                    // that handles the link can open it.
                    intent.setPackage(null);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    /**
     * The reply is expected to be a JSON array whose element 1 is an array of suggestion strings.
     * Each string becomes a TYPE_SEARCH item, so a reply whose element 1 is ["a","b"] yields two
     * items titled "a" and "b".
     */
    private synchronized void updateDataAsync(String dataString){
        ArrayList<YouTubeAutoCompleteItem> arrayList = new ArrayList<>();

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(dataString);

            // With fewer than two elements the method returns before setAdapter, so the previous
            // suggestions stay on screen.
            if(jsonArray.length() <= 1){
                return;
            }

            jsonArray = jsonArray.getJSONArray(1);
            for(int i=0; i<jsonArray.length(); ++i){
                YouTubeAutoCompleteItem youTubeAutoCompleteItem = new YouTubeAutoCompleteItem();
                youTubeAutoCompleteItem.title = jsonArray.getString(i);
                youTubeAutoCompleteItem.type = TYPE_SEARCH;
                arrayList.add(youTubeAutoCompleteItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setAdapter(arrayList);
    }





    /**
     * Handles only message 0, which clears m_bExitFlag; other message codes are ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    m_bExitFlag = false;
                    break;
            }
        }
    };

    /**
     * Creates all three fragments up front and maps pager positions to them through the activity's
     * VIDEO_VIEW, AUDIO_VIEW and YOUTUBE_VIEW values. Search, edit and intent handling reach the
     * fragments through these fields.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private int tabCount;

        VideoListFragment videoListFragment;
        AudioListFragment audioListFragment;
        YouTubeListFragment youTubeListFragment;

        public TabPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
            // All three are created even when a tab is disabled; a disabled fragment has index -1
            // and is never returned.
            videoListFragment = new VideoListFragment();
            audioListFragment = new AudioListFragment();
            youTubeListFragment = new YouTubeListFragment();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are compared with the activity's current index fields, so after a rebuild
            // the same position can map to a different fragment.
            if (position == VIDEO_VIEW) {
                return videoListFragment;
            } else if (position == AUDIO_VIEW){
                return audioListFragment;
            } else if (position == YOUTUBE_VIEW) {
                return youTubeListFragment;
            } else {
                return null;
            }
        }

        /**
         * After a rotation or a process restore the pager hands back the fragments it saved
         * without calling getItem, so the fields are pointed at the fragment actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == VIDEO_VIEW) {
                videoListFragment = (VideoListFragment) fragment;
            } else if (position == AUDIO_VIEW) {
                audioListFragment = (AudioListFragment) fragment;
            } else if (position == YOUTUBE_VIEW) {
                youTubeListFragment = (YouTubeListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed when the adapter is built; a change in enabled tabs needs initPager to build a
            // new adapter.
            return tabCount;
        }
    }




}
