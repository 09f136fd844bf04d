/*
 * Binds YouTubeItem entries into list rows showing a title, a channel line, an optional rank and a
 * thumbnail, and highlights the row at the selected position. Some rows also show a native ad
 * view. For those rows getView queues the row's TemplateView in adViews and starts a load. The
 * AdLoader callbacks take views off the queue in request order, filling one on success and
 * dropping one on failure. Each adapter instance calls MobileAds.initialize in its constructor.
 */
package com.neo.mobile.onegram.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class YouTubeAdapter extends BaseAdapter implements Protocol1Gram{

    private List<YouTubeItem> entries;
    private RequestManager mRequestManager;
    Context mCtx;
    /**
     * Position of the highlighted row. It starts at UNKNOWN_IDX and only setSelectPosition changes
     * it.
     */
    private int selectPos = UNKNOWN_IDX;
    private final LayoutInflater inflater;
    private final List<View> entryViews;
    private String adUrl;
    /**
     * A row other than the first shows an ad when its 1-based position is a multiple of this
     * value, which must not be 0.
     */
    private int showCnt;
    private AdLoader adLoader;
    /**
     * The view most recently filled by the load callback. getView uses its own local of the same
     * name.
     */
    TemplateView adTemplate;
    /**
     * FIFO of ad views waiting for a load result. Each ad request adds one view, and each success
     * or failure callback removes one.
     */
    private final LinkedList<TemplateView> adViews = new LinkedList<>();

    public YouTubeAdapter(Context context, List<YouTubeItem> entries, RequestManager requestManager, String url, int cnt) {
        this.entries = entries;
        this.mCtx = context;
        entryViews = new ArrayList<View>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mRequestManager = requestManager;
        adUrl = url;
        showCnt = cnt;

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // One loader serves every row, so results from all rows arrive in these callbacks and are
        // matched to queued views purely by order.
        adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        // Each loaded ad goes into the ad view of a row that asked for one, in
                        // the order of the requests.
                        adTemplate = adViews.poll();
                        if(adTemplate != null) {
                            adTemplate.setStyles(styles);
                            adTemplate.setNativeAd(unifiedNativeAd);
                        }
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load removes the oldest queued view so later results still line
                        // up with later requests.
                        adViews.poll();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();
    }

    /**
     * Does not call notifyDataSetChanged, so the new highlight appears on the next redraw.
     */
    public void setSelectPosition(int pos){
        selectPos = pos;
    }


    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public YouTubeItem getItem(int i) {
        // Returns null when entries is null or i is at or past its end.
        if(entries!=null && entries.size() > i) {
            return entries.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Swaps the list without notifying. refreshAdapter does the same and also redraws.
     */
    public void setData(ArrayList<YouTubeItem> list){
        this.entries = list;
    }

    public void refreshAdapter(ArrayList<YouTubeItem> list){
        this.entries = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so ad, rank and background state are set on both branches below; a
        // reused row does not keep another item's state.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.youtube_list_item, null);

        TextView txtTitle = ViewHolderHelper.get(convertView, R.id.youtube_item_txt_title);
        TextView txtChannelName = ViewHolderHelper.get(convertView, R.id.youtube_item_txt_channel);
        TextView txtRank = ViewHolderHelper.get(convertView, R.id.youtube_item_txt_rank);
        ImageView imgThumb = ViewHolderHelper.get(convertView, R.id.youtube_item_img);
        TemplateView adTemplate = ViewHolderHelper.get(convertView, R.id.youtube_item_adview);
        View viewLine = ViewHolderHelper.get(convertView, R.id.youtube_item_line);

        // With showCnt 5, positions 4, 9 and 14 show an ad, and position 0 never does. Each such
        // bind, including rebinding the same row while scrolling, queues the view and sends a new
        // request.
        if (position != 0 && (position + 1) % showCnt == 0) {
            adViews.add(adTemplate);
            adLoader.loadAd(new AdRequest.Builder().build());
            adTemplate.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            adTemplate.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
        YouTubeItem item = entries.get(position);

        try {
            txtTitle.setText(item.realmGet$title());
            txtChannelName.setText(item.realmGet$channelTitle());

            // With no rank, the channel line gains the creation date and, when viewCount is not
            // negative, a view count after a dot separator. An empty createDate leaves only the
            // channel title. With a rank, the rank label is shown and the channel line stays as
            // set above.
            if (TextUtils.isEmpty(item.realmGet$rank()))
            {
                if (TextUtils.isEmpty(item.realmGet$createDate())){
                    txtChannelName.setText(item.realmGet$channelTitle());
                }else if(item.realmGet$viewCount() < 0) {
                    txtChannelName.setText(item.realmGet$channelTitle() + "\n" + CommonUtils.getCreateDateString(mCtx, item.realmGet$createDate()));
                }else{
                    txtChannelName.setText(item.realmGet$channelTitle() + "\n" + CommonUtils.getCreateDateString(mCtx, item.realmGet$createDate()) + " \u2027 " + CommonUtils.getViewCountString(mCtx, item.realmGet$viewCount(),0));
                }
                txtRank.setVisibility(View.GONE);
            }
            else
            {
                txtRank.setVisibility(View.VISIBLE);
                txtRank.setText(item.realmGet$rank());
            }

            // The highlight comes only from selectPos, so it follows the position, not the item,
            // if the list is reordered.
            if (selectPos == position) {
                convertView.setBackgroundColor(mCtx.getResources().getColor(R.color.select_color));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            mRequestManager.load(item.realmGet$thumbnail()).placeholder(R.drawable.icon_item_base).into(imgThumb);
        } catch (NullPointerException ignored){
            if(item == null ) {
                for (int i = 0; i < entries.size(); i++) {
                    YouTubeItem item2 = entries.get(i);
                }
            }
        }

        return convertView;
    }

    /**
     * Caches child views in a SparseArray tag keyed by view id and creates the cache on first use.
     */
    public static class ViewHolderHelper {
        public static <T extends View> T get(View view, int id) {
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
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
