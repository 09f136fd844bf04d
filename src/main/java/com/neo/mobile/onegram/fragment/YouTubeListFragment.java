/*
 * Shows a tabbed list of videos inside FinderActivity: favorites, popular, music chart, movie
 * chart and search. A tapped row opens YouTubePlayerActivity. Selecting a tab clears the shared
 * arrayList, sets listType and starts a YouTubeListManager request. Most answers go to updateData,
 * which parses them into YouTubeItem objects; refreshListView then appends them on the main thread
 * and gives the adapter a copy. Scrolling to the last row calls loadMoreData, guarded by
 * isLoading, to fetch a next page. A "youtube api failed" answer to a popular or search request
 * raises a stored key index and repeats the same request.
 */
package com.neo.mobile.onegram.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.activity.YouTubePlayerActivity;
import com.neo.mobile.onegram.adapter.YouTubeAdapter;
import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.network.YouTubeListManager;
import com.neo.mobile.onegram.utils.JsonParser;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ShareUtils;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own list scroll listener, so onScroll and onScrollStateChanged can start
 * paging through isScrollCompleted.
 */
public class YouTubeListFragment extends Fragment implements Protocol1Gram, AbsListView.OnScrollListener {

    /**
     * RANK_TYPE, SEARCH_TYPE and CHART_TYPE are the values of listType, which decides how
     * loadMoreData pages. CHART_TYPE covers favorites and both charts, and none of these page.
     */
    private final int RANK_TYPE = 0;
    private final int SEARCH_TYPE = 1;
    private final int CHART_TYPE = 2;
    /**
     * FAVORITE to SEARCH are tab positions; they hold only because onCreateView adds the tabs in
     * this order. MOVIE_CHART and COUNT_DATA also serve as updateData type codes beside
     * SEARCH_TYPE and CHART_TYPE. CHART_TYPE and MUSIC_CHART share the value 2, and updateData's
     * CHART_TYPE branch parses the music chart.
     */
    private final int FAVORITE = 0;
    private final int HOT_MOVIE = 1;
    private final int MUSIC_CHART = 2;
    private final int MOVIE_CHART = 3;
    private final int SEARCH = 4;
    private final int COUNT_DATA = 5;

    private Context mCtx;

    private ProgressBar mProgressBar;
    private ProgressBar mBottomProgressBar;
    private ListView mListView;
    private YouTubeAdapter mAdapter;
    private TextView mTxtEmpty;
    private Button mDownHelp;
    private Spinner mSpCountry;
    private View mSpinnerLine;
    private RequestManager mGlideRequestManager;
    /**
     * The list shown on screen, and the one that item clicks and paging read. It is cleared before
     * a first page and appended to by refreshListView, while the adapter only ever receives copies
     * of it.
     */
    private ArrayList<YouTubeItem> arrayList = new ArrayList<>();
    private YouTubeListManager mYoutubeListManager;

    /**
     * Search page number sent with getSearchMovie. searchMovieData resets it to 1, and updateData
     * advances it only when an answer arrives in the searchResult form.
     */
    private int nextPage = 1;
    /**
     * Formats epoch milliseconds into publishedAt text: date, a literal T, the time, then a
     * numeric zone offset, in the device's default time zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final static String youtubeSeparator = "watch?v=";
    /**
     * Must equal the length of youtubeSeparator, 8 characters, so the substring in
     * convertToYoutubeSearchFrom1Gram starts right after it.
     */
    private final int youtubeSeparatorSize = 8;

    private final Gson gson = new Gson();

    /**
     * Token for the next popular-list page, taken from the last answer that had items. When it is
     * empty, loadMoreData stops for RANK_TYPE.
     */
    private String nextPageToken = "";
    /**
     * Last search word, reused by paging, by the sort spinner and by the key retry.
     */
    private String searchTxt = "";
    private int listType = RANK_TYPE;

    /**
     * True while a next page is being fetched. It keeps setAdapter from jumping to the top, and it
     * makes changeApiKeyAndLoadData repeat the page request instead of a first load.
     */
    private boolean isLoadMoreData = false;
    /**
     * A spinner fires onItemSelected even when its selection is set from code. This flag lets a
     * reload happen only after the user has touched the spinner since it was last set up.
     */
    private boolean isTouchSpinner = false;

    private TabLayout tabLayout;

    /**
     * Runs through post after layout, when tabLayout has a measured width. Tabs narrower than the
     * screen are fixed and stretched to full width; wider tabs scroll. The guard skips the work
     * once the fragment is detached or the activity is finishing.
     */
    Runnable mTabLayout_config = new Runnable() {
        @Override
        public void run() {
            if (tabLayout != null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                if (tabLayout.getWidth() < getActivity().getResources().getDisplayMetrics().widthPixels) {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);

                    ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tabLayout.setLayoutParams(layoutParams);
                } else {
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }

        }
    };

    /**
     * Set by searchMovieData just before it selects the search tab from another tab, and consumed
     * by onTabSelected.
     */
    boolean isSearchData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glide request manager bound to the context, handed to the adapter for loading
        // thumbnails.
        mGlideRequestManager = Glide.with(getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(tabLayout != null){
            // Screen width changes with rotation, so the choice between fixed and scrollable tabs
            // is made again.
            tabLayout.post(mTabLayout_config);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mCtx = getContext();
        final View rootView = inflater.inflate(R.layout.fragment_youtube_listview, container, false);

        /*
         * 광고 삽입
         */
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // The initialization callback does nothing, and the banner request is sent right away
        // without waiting for it.
        AdView mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mProgressBar = rootView.findViewById(R.id.fragment_youtube_progress);
        mBottomProgressBar = rootView.findViewById(R.id.fragment_youtube_progress2);
        mListView = rootView.findViewById(R.id.fragment_listview);
        mTxtEmpty = rootView.findViewById(R.id.fragment_youtube_txt_empty_result);
        mDownHelp = rootView.findViewById(R.id.fragment_youtube_btn_help);
        mSpCountry = rootView.findViewById(R.id.fragment_spinner);
        mSpinnerLine = rootView.findViewById(R.id.line2);
        // The spinner and its divider start hidden, and every tab selection hides them again.
        mSpCountry.setVisibility(View.GONE);
        mSpinnerLine.setVisibility(View.GONE);
        mYoutubeListManager = new YouTubeListManager(mCtx);

        ViewGroup.LayoutParams params;
        params = mSpCountry.getLayoutParams();
        params.width = SizeUtils.getInstance().getDisplayWidth() / 2;
        mProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.f3483f), PorterDuff.Mode.SRC_ATOP);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check covers a click that arrives after arrayList was cleared for a
                // new load.
                if (arrayList != null && arrayList.size() > position) {
                    Intent intent = new Intent(getContext(), YouTubePlayerActivity.class);

                    /*
                     * 동영상 click 횟수 카운팅
                     */
                    if (((FinderActivity) getActivity()).cnt >= 5) {
                        // Once FinderActivity's cnt reaches 5, the player also receives showFlag.
                        intent.putExtra("showFlag", true);
                    }
                    intent.putExtra("videoNowPlayInfo", arrayList.get(position));

                    /*
                     * 순위리스트일때
                     */
                    if(tabLayout.getSelectedTabPosition() == MUSIC_CHART || tabLayout.getSelectedTabPosition() == FAVORITE
                        || tabLayout.getSelectedTabPosition() == MOVIE_CHART){
                        // Favorites and both chart tabs pass the whole list and the tapped index
                        // so the player can step through the list. Popular and search results pass
                        // only the tapped item.
                        intent.putExtra("videoPlayList", true);
                        intent.putExtra("videoPos", position);
                        intent.putParcelableArrayListExtra("videoInfoList", arrayList);
                    }else{
                        intent.putExtra("videoPlayList", false);
                    }

                    // CLEAR_TOP with SINGLE_TOP reuses a player already in the task and drops the
                    // activities above it, instead of stacking a new player.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        /*
         * 도움말 버튼 동작

         */
        mDownHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.startUrlIntent(getActivity(), "http://help.example/m/542");
            }
        });

        /*
         * 탭 레이아웃 설정
         */
        tabLayout = rootView.findViewById(R.id.fragment_youtube_tablayout);
        // The add order must match the FAVORITE to SEARCH constants, since every handler compares
        // tab positions with them.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.fragment_youtube_movie_favorite_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.fragment_youtube_hot_movie_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.fragment_youtube_music_chart_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.fragment_youtube_movie_chart_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.fragment_youtube_search_tab)));
        tabLayout.post(mTabLayout_config);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                mSpCountry.setVisibility(View.GONE);
                mSpinnerLine.setVisibility(View.GONE);

                // Each branch first clears arrayList and refreshes the adapter, so old rows vanish
                // while the request runs. Answers are then appended by refreshListView.
                if (tab.getPosition() == FAVORITE) {
                    OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "favorite");

                    // Favorites share CHART_TYPE, so scrolling to the end loads nothing more.
                    // Unlike the other tabs, no progress bar is shown here.
                    listType = CHART_TYPE;
                    arrayList.clear();
                    adapterDataChange();
                    mYoutubeListManager.getFavoriteVideo(mFavoriteListener);


                } else if (tab.getPosition() == HOT_MOVIE) {
                    OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "hotMovie");
                    /*
                     * 동영상 랭크 데이터 조회
                     */
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    arrayList.clear();
                    adapterDataChange();
                    // The tab is already selected at this point, so searchRankData loads directly
                    // rather than redirecting.
                    searchRankData();

                } else if (tab.getPosition() == MUSIC_CHART) {
                    OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "musicChart");

                    listType = CHART_TYPE;
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    arrayList.clear();
                    adapterDataChange();
                    mYoutubeListManager.getMusicChart(getMusicRankListener);

                } else if (tab.getPosition() == MOVIE_CHART) {
                    //무비차트
                    OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "movieChart");

                    listType = CHART_TYPE;
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    arrayList.clear();
                    adapterDataChange();
                    mYoutubeListManager.getMovieChart(getMovieChartListener);
                }else if (tab.getPosition() == SEARCH) {

                    // searchMovieData sets isSearchData when it selects this tab from another
                    // one. In that case only the flag and the search bar are reset, and
                    // searchMovieData itself clears the list and loads.
                    if (isSearchData) {
                        isSearchData = false;

                        ((FinderActivity) getActivity()).clearSearchBar();

                    } else {
                        /*
                            비디오 검색 화면 표시
                         */
                        arrayList.clear();
                        adapterDataChange();
                        ((FinderActivity) getActivity()).setSearchUI();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the search tab clears FinderActivity's search bar.
                if (tab.getPosition() == SEARCH) {
                    ((FinderActivity) getActivity()).clearSearchBar();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The listener is attached after the tabs were added. Selecting HOT_MOVIE here therefore
        // fires onTabSelected and loads the popular list as the first screen.
        tabLayout.setScrollPosition(HOT_MOVIE, 0f, true);
        tabLayout.getTabAt(HOT_MOVIE).select();

        mListView.setOnScrollListener(this);
        return rootView;
    }

    /**
     * Only the package named in the check can show the help button; for any other package it stays
     * hidden, whatever value is passed. The chosen state is stored under down_help_btn_show.
     */
    public void setVisibleHelpButton(int visible) {
        if (!mCtx.getPackageName().equals("com.neo.mobile.onegram.ps")) {
            mDownHelp.setVisibility(View.GONE);
            return;
        }
        mDownHelp.setVisibility(visible);
        if (visible == View.VISIBLE)
            PreferenceValue.setBooleanType(mCtx, "down_help_btn_show", true);
        else
            PreferenceValue.setBooleanType(mCtx, "down_help_btn_show", false);
    }

    /*
     * 인기 동영상 데이터를 조회한다.
     */
    public void searchRankData() {
        // From another tab, selecting the popular tab loads the list through onTabSelected.
        if (tabLayout.getSelectedTabPosition() != HOT_MOVIE) {
            tabLayout.getTabAt(HOT_MOVIE).select();
            return;
        }
        // This is a fresh first page, so setAdapter will scroll to the top.
        isLoadMoreData = false;

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        listType = RANK_TYPE;
        arrayList.clear();
        adapterDataChange();
        // The first request passes the token "first". Later pages pass nextPageToken from
        // loadMoreData.
        mYoutubeListManager.getIssueMovie(mVideoListListener, "first");

    }

    /*
     * 국가별 스피너 설정
     */
    private void setSpinnerCountry() {
        // Reset before the adapter and the saved selection are set, since both of these fire
        // onItemSelected from code.
        isTouchSpinner = false;
        mSpCountry.setVisibility(View.GONE);
        mSpinnerLine.setVisibility(View.GONE);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mCtx, R.array.sort_by_country_array, R.layout.spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_item);

        mSpCountry.setAdapter(adapter);

        // Restores the stored country position, defaulting to 0.
        mSpCountry.setSelection(PreferenceValue.getIntType(mCtx, "selectRegionCodePos", 0));
        mSpCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchSpinner = true;
                return false;
            }
        });

        mSpCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!isTouchSpinner)
                    return;
                // Stores the chosen position, then reloads the popular list.
                PreferenceValue.setIntType(mCtx, "selectRegionCodePos", pos);
                OneGramAnalytics.getInstance().trackingType("YouTubePlayer", "language : " + mSpCountry.getSelectedItem().toString());

                searchRankData();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Switches to the search tab and loads page 1 of word. isSearchData is set before select() so
     * that onTabSelected does not clear the list and open the search UI. When the search tab is
     * already selected, select() fires only onTabReselected, which does nothing.
     */
    public void searchMovieData(String word) {
        isLoadMoreData = false;
        isSearchData = tabLayout.getSelectedTabPosition() != SEARCH;

        tabLayout.setScrollPosition(SEARCH, 0f, true);
        tabLayout.getTabAt(SEARCH).select();

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        listType = SEARCH_TYPE;
        searchTxt = word;

        // Clearing after the tab switch discards whatever the previous tab showed, and nextPage
        // restarts at 1.
        arrayList.clear();
        adapterDataChange();
        nextPage = 1;
        mYoutubeListManager.getSearchMovie(mVideoListListener, word, nextPage);
    }

    /*
     * 검색 스피너 설정
     */
    private void setSpinnerSearchSort() {
        isTouchSpinner = false;
        mSpCountry.setVisibility(View.GONE);
        mSpinnerLine.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mCtx, R.array.array_search_order_title, R.layout.spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_item);

        mSpCountry.setAdapter(adapter);
        // A stored index past the end of the entries falls back to 0; for example, a stored 5 with
        // 3 entries becomes 0.
        int prevPos = PreferenceValue.getIntType(mCtx, "selectSortPos", 0);
        if (prevPos >= adapter.getCount())
            prevPos = 0;

        mSpCountry.setSelection(prevPos);
        mSpCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchSpinner = true;
                return false;
            }
        });

        mSpCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!isTouchSpinner)
                    return;
                PreferenceValue.setIntType(mCtx, "selectSortPos", pos);
                searchMovieData(searchTxt);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Handles answers for both the popular list and search, which updateData parses on the
     * SEARCH_TYPE path. The isAdded check stops the work once the fragment is detached.
     */
    private YouTubeListManager.DataListener mVideoListListener = new YouTubeListManager.DataListener() {
        @Override
        public void didWork(Boolean success, String value) {
            if (!isAdded())
                return;

            // This answer raises the stored keyCodePosition by one and repeats the same request
            // through changeApiKeyAndLoadData. isLoading and the bottom progress bar are left
            // untouched for that repeat.
            if (value != null && value.equals("youtube api failed")) {
                int keyCodePosition = PreferenceValue.getIntType(mCtx, "keyCodePosition", 0);
                PreferenceValue.setIntType(mCtx, "keyCodePosition", keyCodePosition + 1);
                changeApiKeyAndLoadData();
                return;
            }
            if (success) {
                updateData(value, SEARCH_TYPE);
            } else {
                // A failed request shows a toast and appends an empty list. That still hides the
                // progress bar, and it shows the empty text if nothing is listed.
                ToastUtils.getInstance().showToast(getResources().getString(R.string.str_network_error));
                refreshListView(new ArrayList<YouTubeItem>());
            }
            animationBottomProgress(false);
            // Clearing isLoading lets the next scroll to the end start another page.
            isLoading = false;
        }
    };

    /*
     * 즐겨찾기 영상을 불러온다.
     */
    private YouTubeListManager.FavoriteDataListener mFavoriteListener = new YouTubeListManager.FavoriteDataListener() {
        @Override
        public void favoriteList(ArrayList<YouTubeItem> ids) {
            // Favorites arrive already as items and are appended without parsing.
            refreshListView(ids);
        }

    };

    /**
     * Receives the view counts requested by getViewCountArray. On the key-failure answer it only
     * advances keyCodePosition and does not repeat the request.
     */
    private YouTubeListManager.DataListener mDataViewCountListener = new YouTubeListManager.DataListener() {
        @Override
        public void didWork(Boolean success, String value) {
            if (!isAdded())
                return;

            if (value != null && value.equals("youtube api failed")) {
                int keyCodePosition = PreferenceValue.getIntType(mCtx, "keyCodePosition", 0);
                PreferenceValue.setIntType(mCtx, "keyCodePosition", keyCodePosition + 1);
                return;
            }
            if (success) {
                updateData(value, COUNT_DATA);
            } else {
                ToastUtils.getInstance().showToast(getResources().getString(R.string.str_network_error));
                refreshListView(new ArrayList<YouTubeItem>());
            }
            animationBottomProgress(false);
            isLoading = false;
        }
    };

    /**
     * tempSearchArrayList holds the items of the last parsed page in answer order. mIds holds
     * their IDs in the same order, so view counts can be matched back by index.
     */
    ArrayList<YouTubeItem> tempSearchArrayList = new ArrayList<>();
    String mIds = "";

    /*
     * 검색 후 viewCounter 조회
     */
    public void getViewCountArray() {
        // The answer goes to mDataViewCountListener and then to updateData with COUNT_DATA.
        mYoutubeListManager.getViewCountData(mDataViewCountListener, mIds);
    }

    /**
     * Parses value according to type and appends the resulting items through refreshListView.
     * SEARCH_TYPE handles both the items form and the searchResult form, CHART_TYPE the music
     * chart, MOVIE_CHART the movie chart and COUNT_DATA view statistics.
     */
    private void updateData(String value, int type) {

        if (type == COUNT_DATA) {
            try {
                JSONObject all = new JSONObject(value);
                JSONArray items = all.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject statistics = item.getJSONObject("statistics");

                    long viewCount = JsonParser.getLong(statistics, "viewCount");

                    // Statistics items are matched to tempSearchArrayList by index. The response
                    // must list them in the same order as the IDs in mIds, with no more items
                    // than that list.
                    if (tempSearchArrayList.get(i) != null) {
                        tempSearchArrayList.get(i).realmSet$viewCount(viewCount);
                    }
                }
                // The page items, now carrying counts, are passed on as a whole to
                // refreshListView.
                refreshListView(tempSearchArrayList);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == SEARCH_TYPE) {
            try {
                JSONObject all = new JSONObject(value);
                // An answer without items is taken to be in the searchResult form. It is rewritten
                // into the items form and the search page number advances. An answer with items
                // instead carries the next popular-list token.
                if (!all.has("items")) {
                    String result = convertToYoutubeSearchFrom1Gram(value);
                    // convertToYoutubeSearchFrom1Gram returns null when the answer cannot be read,
                    // which leads into the catch below.
                    if (result == null)
                        throw new JSONException("no searchResult");
                    all = new JSONObject(result);
                    ++nextPage;
                } else {
                    nextPageToken = JsonParser.getString(all, "nextPageToken");
                }
                JSONArray items = all.getJSONArray("items");
                // An answer that arrives after the user switched to a tab other than popular or
                // search is dropped, and mIds and tempSearchArrayList keep their earlier contents.
                if (tabLayout.getSelectedTabPosition() != HOT_MOVIE && tabLayout.getSelectedTabPosition() != SEARCH)
                    return;
                // mIds is rebuilt for each page as comma-joined video IDs, e.g. "a1,b2,c3",
                // for getViewCountArray.
                mIds = "";
                tempSearchArrayList.clear();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject snippet = item.getJSONObject("snippet");
                    JSONObject thumbnails = JsonParser.getJsonObject(snippet, "thumbnails");
                    JSONObject medium = JsonParser.getJsonObject(thumbnails, "medium");

                    YouTubeItem youTubeItem = new YouTubeItem();
                    youTubeItem.realmSet$createDate(JsonParser.getString(snippet, "publishedAt"));
                    youTubeItem.realmSet$title(JsonParser.getString(snippet, "title"));
                    JSONObject id = JsonParser.getJsonObject(item, "id");
                    // When getJsonObject yields null for id, the id is read as a plain string.
                    // Search answers nest it as id.videoId, while the converted searchResult form
                    // stores it as a string.
                    if (id == null) {
                        youTubeItem.realmSet$videoId(JsonParser.getString(item, "id"));
                    } else {
                        youTubeItem.realmSet$videoId(JsonParser.getString(id, "videoId"));
                    }
                    String separator = TextUtils.isEmpty(mIds) ? "" : ",";
                    mIds += separator + youTubeItem.realmGet$videoId();
                    youTubeItem.realmSet$channelTitle(JsonParser.getString(snippet, "channelTitle"));
                    youTubeItem.realmSet$thumbnail(JsonParser.getString(medium, "url"));

                    // View counts are set only where an item carries statistics. Converted search
                    // results have none, so their count stays unset.
                    JSONObject statistics = JsonParser.getJsonObject(item, "statistics");
                    if (statistics != null) {
                        long viewCount = JsonParser.getLong(statistics, "viewCount");
                        youTubeItem.realmSet$viewCount(viewCount);
                    }

                    tempSearchArrayList.add(youTubeItem);

                }
                refreshListView(tempSearchArrayList);
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable answer ends the load as an empty result, as a failed request does.
                refreshListView(new ArrayList<YouTubeItem>());
            }
        } else if (type == CHART_TYPE) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                // Music chart data is dropped unless that tab is still selected.
                if (tabLayout.getSelectedTabPosition() != MUSIC_CHART)
                    return;
                ArrayList<YouTubeItem> tempList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    YouTubeItem youTubeItem = new YouTubeItem();
                    youTubeItem.realmSet$rank(JsonParser.getString(obj, "rank"));
                    youTubeItem.realmSet$channelTitle(JsonParser.getString(obj, "artist"));
                    JSONArray video = obj.getJSONArray("video");
                    // Entries whose video array is empty or starts with a JSON null are skipped.
                    // Rank and artist come from the entry; title, thumbnail and ID come from its
                    // first video.
                    if (video.length() == 0 || JSONObject.NULL.equals(video.optJSONObject(0)))
                        continue;
                    obj = video.getJSONObject(0);
                    youTubeItem.realmSet$title(JsonParser.getString(obj, "title"));
                    youTubeItem.realmSet$thumbnail(JsonParser.getString(obj, "img_url"));
                    youTubeItem.realmSet$videoId(JsonParser.getString(obj, "id"));

                    tempList.add(youTubeItem);
                }
                refreshListView(tempList);
            } catch (JSONException e) {
                e.printStackTrace();
                refreshListView(new ArrayList<YouTubeItem>());
            }
        } else if (type == MOVIE_CHART) { //무비차트
            try {
                JSONArray jsonArray = new JSONArray(value);
                if (tabLayout.getSelectedTabPosition() != MOVIE_CHART)
                    return;

                ArrayList<YouTubeItem> tempList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    YouTubeItem youTubeItem = new YouTubeItem();
                    youTubeItem.realmSet$rank(JsonParser.getString(obj, "rank"));
                    JSONArray video = obj.getJSONArray("video");
                    // Entries with no videos are skipped. When an entry has several videos, the
                    // loop leaves the fields of the last one in place.
                    if (video.length() != 0) {
                        for (int j = 0; j < video.length(); j++) {
                            obj = video.getJSONObject(j);
                            youTubeItem.realmSet$title(JsonParser.getString(obj, "title"));
                            youTubeItem.realmSet$thumbnail(JsonParser.getString(obj, "img_url"));
                            youTubeItem.realmSet$videoId(JsonParser.getString(obj, "id"));
                        }
                        tempList.add(youTubeItem);
                    }
                }
                refreshListView(tempList);

            } catch (JSONException e) {
                e.printStackTrace();
                refreshListView(new ArrayList<YouTubeItem>());
            }
        }
    }

    /**
     * Slides the bottom progress bar in from below, by its own height, or out by the same
     * distance, over 500 ms. The work is posted through handler. Hiding does nothing unless the
     * bar is currently visible.
     */
    private void animationBottomProgress(final boolean isShow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    TranslateAnimation mAnimation = new TranslateAnimation(0, 0, mBottomProgressBar.getHeight(), 0);
                    mAnimation.setDuration(500);
                    // setFillAfter keeps the bar at the animation's end position afterwards.
                    mAnimation.setFillAfter(true);
                    mBottomProgressBar.startAnimation(mAnimation);
                    mBottomProgressBar.setVisibility(View.VISIBLE);
                } else {
                    if (mBottomProgressBar != null && mBottomProgressBar.getVisibility() == View.VISIBLE) {
                        TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, mBottomProgressBar.getHeight());
                        mAnimation.setDuration(500);
                        mAnimation.setFillAfter(true);
                        mBottomProgressBar.startAnimation(mAnimation);
                        mBottomProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private YouTubeListManager.DataListener getMovieChartListener = new YouTubeListManager.DataListener() {
        @Override
        public void didWork(Boolean success, String data) {

            // The key-failure answer ends the callback with no parsing and no retry.
            if(data != null && data.equals("youtube api failed")){
                return;
            }

            if (success) {
                updateData(data, MOVIE_CHART);
            } else {
                refreshListView(new ArrayList<YouTubeItem>());
            }
            isLoading = false;
        }
    };

    private YouTubeListManager.DataListener getMusicRankListener = new YouTubeListManager.DataListener() {
        @Override
        public void didWork(Boolean success, String data) {
            // As with the movie chart, the key-failure answer ends the callback with no parsing
            // and no retry.
            if(data != null && data.equals("youtube api failed")){
                return;
            }

            if (success) {
                updateData(data, CHART_TYPE);
            } else {
                refreshListView(new ArrayList<YouTubeItem>());
            }
            isLoading = false;
        }
    };

    /**
     * Appends tempList to arrayList and redraws. Off the main thread, the append runs later
     * through handler, so the caller must not change tempList in the meantime; on the main thread
     * it runs at once. Callers clear arrayList before a first page, so a next page of 20 after 20
     * rows yields 40.
     */
    private synchronized void refreshListView(final ArrayList<YouTubeItem> tempList) {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper() ? true : false;
        if (!isMainThread) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    arrayList.addAll(tempList);
                    setAdapter();
                }
            });
        } else {
            arrayList.addAll(tempList);
            setAdapter();
        }
    }

    /**
     * Hides the main progress bar, pushes arrayList to the adapter and sets the empty text. The
     * favorites tab gets the favorites message and other tabs the not-found message. A first page
     * scrolls to the top; a next page keeps the scroll position.
     */
    private void setAdapter() {
        if (!isAdded())
            return;

        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        if (arrayList == null)
            return;
        if (mListView == null)
            return;


        adapterDataChange();

        if (arrayList.size() == 0) {
            mTxtEmpty.setVisibility(View.VISIBLE);
            if (tabLayout.getSelectedTabPosition() == FAVORITE) {
                mTxtEmpty.setText(getResources().getString(R.string.str_youtube_favorite_empty));
            } else {
                mTxtEmpty.setText(getResources().getString(R.string.str_not_found_search_result));
            }
        } else {
            mTxtEmpty.setVisibility(View.GONE);
        }
        if (!isLoadMoreData)
            mListView.setSelection(0);
    }

    /**
     * The adapter gets a new copy of arrayList on every call, so later clear and addAll calls on
     * arrayList do not change its rows until the next call. The adapter is built once and
     * refreshed after that.
     */
    private void adapterDataChange() {
        mTxtEmpty.setVisibility(View.GONE);
        ArrayList<YouTubeItem> tempList = new ArrayList<YouTubeItem>();
        tempList.addAll(arrayList);

        if (mAdapter == null) {
            mAdapter = new YouTubeAdapter(mCtx, tempList, mGlideRequestManager, "http://appapi.example/1gram_adview320x100.php", 10);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.refreshAdapter(tempList);
        }
    }

    /**
     * handler posts work to its looper. isLoading is set when a scroll starts a page fetch, and
     * cleared when an answer arrives or a non-paging list type ends the fetch.
     */
    Handler handler = new Handler();
    boolean isLoading = false;

    /**
     * Rewrites an answer holding a searchResult array into the items form that updateData reads.
     * Each entry becomes a map with id and a snippet holding title, channelTitle, publishedAt and
     * thumbnails.medium.url, and Gson serializes the maps back to JSON. Any missing field throws,
     * and null is returned.
     */
    private String convertToYoutubeSearchFrom1Gram(final String value) {
        Map<String, Object> yObj = new HashMap<>();
        // This local list shadows the arrayList field.
        List<Map<String, Object>> arrayList = new ArrayList<>();
        if (value != null) {
            try {
                JSONObject obj = new JSONObject(value);
                JSONArray searchResult = obj.getJSONArray("searchResult");
                int length = searchResult.length();
                for (int i = 0; i < length; i++) {
                    obj = searchResult.getJSONObject(i);
                    Map<String, Object> id = new HashMap<>();
                    Map<String, Object> snippet = new HashMap<>();
                    Map<String, Object> thumbnails = new HashMap<>();
                    Map<String, Object> medium = new HashMap<>();
                    medium.put("url", obj.getString("img_url_org"));
                    thumbnails.put("medium", medium);
                    snippet.put("thumbnails", thumbnails);
                    long date = obj.getLong("datei");
                    // datei is read as epoch milliseconds and formatted with dateFormat.
                    snippet.put("publishedAt", dateFormat.format(new Date(date)));
                    snippet.put("title", obj.getString("title"));
                    snippet.put("channelTitle", obj.getString("channel_title"));
                    String url = obj.getString("url");
                    // The ID is the URL text after watch?v=; for example, a URL ending in
                    // watch?v=abc123 gives abc123.
                    id.put("id", url.substring(url.indexOf(youtubeSeparator) + youtubeSeparatorSize));
                    id.put("snippet", snippet);
                    arrayList.add(id);
                }
                yObj.put("items", arrayList);
                return gson.toJson(yObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Latest scroll values: onScroll stores the visible window, onScrollStateChanged stores the
     * state, and isScrollCompleted checks them together.
     */
    int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
    }

    /**
     * Starts a next page once the list comes to rest at its end. For example, with 20 rows, first
     * visible item 14 and 6 items visible, 14 + 6 = 20 triggers loadMoreData. isLoading is set
     * first, so later idle events cannot start a second fetch before the answer arrives.
     */
    private void isScrollCompleted() {
        if (currentVisibleItemCount > 0
                && currentScrollState == SCROLL_STATE_IDLE
                && currentFirstVisibleItem + currentVisibleItemCount == arrayList.size()
                && !isLoading) {
            isLoading = true;
            loadMoreData();
        }
    }

    /**
     * Chart-type lists, and a popular list without a token, end here and clear isLoading at once.
     * Otherwise the list moves to its last row, the bottom progress bar appears and the next page
     * is requested.
     */
    private void loadMoreData() {
        // Set before any early return; searchRankData and searchMovieData reset it for a first
        // page.
        isLoadMoreData = true;
        if (listType == CHART_TYPE) {
            isLoading = false;
            return;
        }

        // Only the popular list pages by token; search pages by nextPage.
        if (listType == RANK_TYPE && TextUtils.isEmpty(nextPageToken)) {
            isLoading = false;
            return;
        }

        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(arrayList.size() - 1);
            }
        });

        animationBottomProgress(true);

        if (listType == RANK_TYPE) {
            mYoutubeListManager.getIssueMovie(mVideoListListener, nextPageToken);
        } else if (listType == SEARCH_TYPE) {
            mYoutubeListManager.getSearchMovie(mVideoListListener, searchTxt, nextPage);
        }
    }

    /**
     * Repeats whatever failed after the key index moved: a next page if one was being fetched,
     * otherwise a first load of the popular list or of searchTxt.
     */
    private void changeApiKeyAndLoadData() {
        if (isLoadMoreData) {
            loadMoreData();
            return;
        }
        if (listType == RANK_TYPE) {
            searchRankData();
        } else {
            searchMovieData(searchTxt);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests are stopped, and the adapter is dropped so the next view builds a fresh
        // one.
        mYoutubeListManager.stop();
        // Clearing the list and resetting listType makes the next view start empty. The next
        // onCreateView then selects the popular tab and reloads it.
        arrayList.clear();
        mAdapter = null;
        // isLoading and isTouchSpinner start out false again for the next view.
        isLoading = false;
        isTouchSpinner = false;
        listType = RANK_TYPE;
    }

}
