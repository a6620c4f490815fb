/*
 * Feeds a RecyclerView with one card per article followed by a single footer row, so the item
 * count is always the article count plus one and the last position gets view type 1. Binding reads
 * display preferences held in fields (text size, image mode, night mode, excerpt toggle, footer
 * state) that callers change through the setters; no setter triggers a rebind, so the caller has
 * to notify the adapter afterwards. Each optional part of an item view is reset before it is
 * conditionally shown, because holders are reused for other articles. Taps store the bound
 * position in the settings and ask the main activity to open the article, long taps open a context
 * menu, and the footer offers a mark-all-read action.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.DisplayUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.fragment.StreamFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Base size passed to TextView.setTextSize, so it is in scaled pixels; site, time and tags use
     * two less and the excerpt one less, e.g. 16 gives 14, 14 and 15.
     */
    private int textSize;
    /**
     * 0 hides images and is the value until setImageMode is called; 1 always shows them; 2 shows
     * them only while on Wi-Fi.
     */
    private int imageMode;
    /**
     * Chooses the dark or light placeholder, icon and selector drawables; false until setNightMode
     * is called.
     */
    private boolean nightMode;
    private boolean showExcerpt;
    /**
     * 0 shows an empty footer, 1 a progress bar, 2 the mark-all-read button; any other value
     * leaves the footer views as they were.
     */
    private int footerState;

    private FragmentActivity activity;
    private StreamFragment fragment;
    private LayoutInflater inflater;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Read in place on every bind and count, so it must not shrink between getItemCount and
     * binding without the adapter being notified.
     */
    private List<Article> articles;

    /**
     * Text size and the excerpt flag come from stored settings here, while night mode and image
     * mode keep their defaults until their setters run.
     */
    public StreamAdapter(FragmentActivity activity, StreamFragment fragment, List<Article> articles, StaggeredGridLayoutManager layoutManager) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.layoutManager = layoutManager;
        this.articles = articles;
        this.textSize = AppSettings.getTextSize(activity);
        this.showExcerpt = AppSettings.isShowSummary(activity);
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                View itemView = inflater.inflate(R.layout.fragment_stream_item, parent, false);
                viewHolder = new ItemHolder(itemView);
                break;
            case 1:
                View footerView = inflater.inflate(R.layout.fragment_stream_footer, parent, false);
                viewHolder = new FooterHolder(footerView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {

            if (holder instanceof ItemHolder) {

                // An item holder bound at a position past the end of the list is left untouched.
                if (position < articles.size()) {

                    final ItemHolder itemHolder = (ItemHolder) holder;

                    itemHolder.site.setTextSize(textSize - 2);
                    itemHolder.time.setTextSize(textSize - 2);
                    itemHolder.title.setTextSize(textSize);
                    itemHolder.content.setTextSize(textSize - 1);

                    final Article article = articles.get(position);

                    if (!TextUtils.isEmpty(article.title)) {
                        // Tags are removed with a non-greedy pattern that also spans newlines,
                        // then entities are decoded, e.g. "<b>A &amp; B</b>" becomes "A & B"; the
                        // enabled state follows the unread flag.
                        itemHolder.title.setText(Html.fromHtml(article.title.replaceAll("<(.|\n)*?>", "")));
                        itemHolder.title.setEnabled(article.unread);
                    } else {
                        // Writes "" back into the model, so a null title becomes an empty string
                        // for later users of this article.
                        article.title = "";
                        itemHolder.title.setText("");
                    }

                    // Images are allowed when the mode is 1, or when it is 2 and the device is on
                    // Wi-Fi.
                    if ((imageMode == 1) || (NetworkUtils.isWifiConnected(activity) && (imageMode == 2))) {
                        // Only values starting with "http", which also covers "https", are loaded;
                        // anything else hides the image.
                        if (TextUtils.isEmpty(article.image) || (article.image.indexOf("http") != 0)) {
                            itemHolder.image.setVisibility(View.GONE);
                        } else {
                            // The placeholder is set before the asynchronous load so a reused view
                            // does not keep showing the previous article's picture while the new
                            // one arrives.
                            if (nightMode) {
                                itemHolder.image.setImageResource(R.drawable.ic_list_image_dark);
                            } else {
                                itemHolder.image.setImageResource(R.drawable.ic_list_image_light);
                            }
                            itemHolder.image.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(article.image, itemHolder.image);
                        }
                    } else {
                        itemHolder.image.setVisibility(View.GONE);
                    }

                    // Hidden first because a reused holder may still show the site and favicon of
                    // an earlier article.
                    itemHolder.site.setVisibility(View.GONE);
                    itemHolder.icon.setVisibility(View.GONE);

                    if ((article.subscription != null) && !TextUtils.isEmpty(article.subscription.title)) {

                        if (!TextUtils.isEmpty(article.subscription.website)) {
                            if (nightMode) {
                                itemHolder.icon.setImageResource(R.drawable.ic_rss_dark);
                            } else {
                                itemHolder.icon.setImageResource(R.drawable.ic_rss_light);
                            }
                            // The favicon URL is derived from the subscription's website, with the
                            // RSS drawable shown until it loads.
                            ImageLoader.getInstance().displayImage(SubscriptionUtils.getFaviconUrl(article.subscription.website), itemHolder.icon);
                            itemHolder.icon.setVisibility(View.VISIBLE);
                        }

                        if (!TextUtils.isEmpty(article.subscription.title)) {
                            itemHolder.site.setText(article.subscription.title.replaceAll("<(.|\n)*?>", ""));
                        }

                        itemHolder.site.setVisibility(View.VISIBLE);
                    }

                    // Age of the crawl timestamp relative to now at one-second resolution, e.g. a
                    // crawl five minutes ago reads like "5 minutes ago".
                    itemHolder.time.setText(DateUtils.getRelativeTimeSpanString(article.crawled, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

                    if (showExcerpt && !TextUtils.isEmpty(article.text)) {

                        // Stripped and decoded like the title, then cut near 100 characters; if
                        // truncation throws, the untruncated text is kept.
                        String content = Html.fromHtml(article.text.replaceAll("<(.|\n)*?>", "")).toString();
                        try {
                            content = truncateText(content, 100);
                        } catch (Exception e) {
                        }

                        // Text that was nothing but markup ends up empty and hides the excerpt
                        // row.
                        if (!TextUtils.isEmpty(content)) {
                            itemHolder.content.setText(content);
                            itemHolder.content.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.content.setVisibility(View.GONE);
                        }
                    } else {
                        itemHolder.content.setVisibility(View.GONE);
                    }

                    // Cleared unconditionally so a reused holder does not keep the star of a
                    // previously bound starred article.
                    itemHolder.time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (article.star) {
                        itemHolder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_star_light, 0, 0, 0);
                    }

                    // The tag row is rebuilt on every bind as one single-line view holding all
                    // labels joined, ellipsized at the end.
                    itemHolder.tags.removeAllViews();
                    if ((article.tags != null) && (article.tags.size() > 0)) {

                        TextView tagView = new TextView(activity);
                        tagView.setCompoundDrawablePadding(DisplayUtils.dpToPx(activity, 4.0F));
                        tagView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_tag_light, 0, 0, 0);
                        tagView.setSingleLine();
                        tagView.setEllipsize(TextUtils.TruncateAt.END);
                        tagView.setTextSize(textSize - 2);
                        tagView.setText(ArticleUtils.joinTagLabels(article));

                        if (nightMode) {
                            tagView.setTextColor(activity.getResources().getColor(R.color.secondary_text_dark));
                        } else {
                            tagView.setTextColor(activity.getResources().getColor(R.color.secondary_text_light));
                        }

                        itemHolder.tags.addView(tagView);
                    }

                    // The Pocket, Readability, Instapaper and download badges each follow the same
                    // hide-then-show pattern; download appears when the cached value is non-zero.
                    itemHolder.pocket.setVisibility(View.GONE);
                    if (article.isAddedPocket) {
                        itemHolder.pocket.setVisibility(View.VISIBLE);
                    }

                    itemHolder.readability.setVisibility(View.GONE);
                    if (article.isAddedReadability) {
                        itemHolder.readability.setVisibility(View.VISIBLE);
                    }

                    itemHolder.instapaper.setVisibility(View.GONE);
                    if (article.isAddedInstapaper) {
                        itemHolder.instapaper.setVisibility(View.VISIBLE);
                    }

                    itemHolder.download.setVisibility(View.GONE);
                    if (article.cached != 0) {
                        itemHolder.download.setVisibility(View.VISIBLE);
                    }

                    // Only the first row gets a 4 dp top gap: position 0 always, and position 1
                    // too when the grid has two columns; other sides keep their current padding.
                    if ((position == 0) || ((1 == position) && (layoutManager.getSpanCount() == 2))) {
                        itemHolder.itemView.setPadding(itemHolder.itemView.getPaddingLeft(), DisplayUtils.dpToPx(activity, 4.0F),
                                itemHolder.itemView.getPaddingRight(), itemHolder.itemView.getPaddingBottom());
                    } else {
                        itemHolder.itemView.setPadding(itemHolder.itemView.getPaddingLeft(), 0,
                                itemHolder.itemView.getPaddingRight(), itemHolder.itemView.getPaddingBottom());
                    }

                    // Swipe background icons are resolved from the stored swipe action ids on
                    // every bind, so a changed swipe setting shows on the next bind.
                    itemHolder.leftBack.setImageResource(getMenuIconRes(AppSettings.getSwipeLeftToRight(activity), position));
                    itemHolder.rightBack.setImageResource(getMenuIconRes(AppSettings.getSwipeRightToLeft(activity), position));

                    if (nightMode) {
                        itemHolder.card.setForeground(activity.getResources().getDrawable(R.drawable.card_view_selector_dark));
                    } else {
                        itemHolder.card.setForeground(activity.getResources().getDrawable(R.drawable.card_view_selector_light));
                    }

                    // The position captured at bind time is stored before asking the activity to
                    // open the article; nothing opens unless the host is a MainActivity.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppSettings.setCurrentPosition(activity, position);
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).openArticle();
                            }
                        }
                    });

                    itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Returning true consumes the long press so the click listener does
                            // not also fire.
                            DialogUtils.showArticleContextMenu(activity, article, position);
                            return true;
                        }
                    });
                }

            } else if (holder instanceof FooterHolder) {

                FooterHolder footerHolder = (FooterHolder) holder;
                switch (footerState) {
                    case 0:
                        footerHolder.markAllRead.setVisibility(View.GONE);
                        footerHolder.progressBar.setVisibility(View.GONE);
                        break;
                    case 1:
                        footerHolder.markAllRead.setVisibility(View.GONE);
                        footerHolder.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        footerHolder.markAllRead.setVisibility(View.VISIBLE);
                        footerHolder.progressBar.setVisibility(View.GONE);
                        break;
                }

                footerHolder.markAllRead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no articles the tap does nothing; otherwise the footer shakes and a
                        // confirmation is shown with the fragment's menu item, or null when there
                        // is no fragment.
                        if (articles.size() > 0) {
                            Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
                            holder.itemView.startAnimation(shake);

                            MenuItem item = null;
                            if (fragment != null) {
                                item = fragment.getMarkAllReadItem();
                            }

                            ArticleUtils.confirmMarkAllRead(activity, item);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still shows the footer alone.
        return articles.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index articles.size(), e.g. with 3 articles positions 0 to 2 are
        // items and position 3 is the footer.
        return (position == articles.size()) ? 1 : 0;
    }

    /**
     * Takes effect only on the next bind; the caller must notify the adapter to refresh visible
     * rows.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setShowExcerpt(boolean showExcerpt) {
        this.showExcerpt = showExcerpt;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setImageMode(int imageMode) {
        this.imageMode = imageMode;
    }

    /**
     * Replaces the list reference; counts and bindings follow the new list once the adapter is
     * notified.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public void setFooterState(int footerState) {
        this.footerState = footerState;
    }

    /**
     * Caches each child lookup once per inflated item view so binding avoids repeated findViewById
     * calls.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView icon;
        public TextView site;
        public TextView time;
        public TextView title;
        public TextView content;
        public LinearLayout tags;
        public View pocket;
        public View readability;
        public View instapaper;
        public View download;

        public ImageView image;
        public ImageView leftBack;
        public ImageView rightBack;

        public ItemHolder(View view) {
            super(view);

            card = (CardView) view.findViewById(R.id.front);
            icon = (ImageView) view.findViewById(R.id.icon);
            site = (TextView) view.findViewById(R.id.site);
            time = (TextView) view.findViewById(R.id.time);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            tags = (LinearLayout) view.findViewById(R.id.tags);
            pocket = view.findViewById(R.id.pocket);
            readability = view.findViewById(R.id.readability);
            instapaper = view.findViewById(R.id.instapaper);
            download = view.findViewById(R.id.download);
            image = (ImageView) view.findViewById(R.id.image);
            leftBack = (ImageView) view.findViewById(R.id.left_back);
            rightBack = (ImageView) view.findViewById(R.id.right_back);
        }
    }

    /**
     * Holds the footer's progress bar and mark-all-read button, looked up once per inflated
     * footer.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ImageView markAllRead;

        public FooterHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            markAllRead = (ImageView) view.findViewById(R.id.mark_all_read);
        }
    }

    /**
     * Maps a swipe action id to a drawable taken from a theme attribute, so each theme supplies
     * its own icon; ids 0 and 1 depend on the article, showing mark-read for unread and
     * keep-unread for read, unstar for starred and star otherwise, and ids outside 0 to 8 return
     * 0.
     */
    private int getMenuIconRes(int id, int position) {
        int res = 0;

        int[] attrs = null;
        switch (id) {
            case 0:
                if (articles.get(position).unread) {
                    attrs = new int[]{R.attr.context_mark_read_icon};
                } else {
                    attrs = new int[]{R.attr.context_keep_unread_icon};
                }
                break;
            case 1:
                if (articles.get(position).star) {
                    attrs = new int[]{R.attr.context_unstar_icon};
                } else {
                    attrs = new int[]{R.attr.context_star_icon};
                }
                break;
            case 2:
                attrs = new int[]{R.attr.context_up_icon};
                break;
            case 3:
                attrs = new int[]{R.attr.context_share_icon};
                break;
            case 4:
                attrs = new int[]{R.attr.context_browser_icon};
                break;
            case 5:
                attrs = new int[]{R.attr.context_tag_icon};
                break;
            case 6:
                attrs = new int[]{R.attr.context_pocket_icon};
                break;
            case 7:
                attrs = new int[]{R.attr.context_readabillity_icon};
                break;
            case 8:
                attrs = new int[]{R.attr.context_instapaper_icon};
                break;
        }
        if (attrs != null) {
            // The attribute is resolved against the activity's theme; getResourceId falls back to
            // 0 when it is unset, and the TypedArray is recycled after use.
            TypedArray typedArray = activity.obtainStyledAttributes(attrs);
            res = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        }

        return res;
    }

    /**
     * Returns the text unchanged when its length is at most index; otherwise cuts right after the
     * first full stop found at or after index, keeping the stop and adding no ellipsis, e.g. with
     * index 100 and the first "." at 120 the result has 121 characters.
     */
    private String truncateText(String text, int index) {

        int size = text.length();

        if (TextUtils.isEmpty(text)) {
            text = "";
        } else if (index >= size) {
            // already short enough
        } else {

            int pos = 0;
            boolean scanning = true;

            // The ideographic full stop is searched first, so it wins even when a "." comes
            // earlier.
            pos = text.indexOf("。", index);
            if (pos != -1) {
                text = text.substring(0, ++pos);
            } else {
                pos = text.indexOf(".", index);
                if (pos != -1) {
                    text = text.substring(0, ++pos);
                } else {
                    // extend the cut to the end of the current Latin word
                    if (index + 1 < text.length()) {
                        // With no full stop at all, the cut point moves forward to the end of the
                        // word it falls in.
                        while (scanning) {

                            if (index >= size) {
                                scanning = false;
                                continue;
                            }

                            String character = text.substring(index, index + 1);
                            try {
                                // Characters US-ASCII cannot encode become '?', which is below 'A'
                                // and ends the scan; the range 'A' to 'z' also admits the six
                                // symbols between the upper and lower case letters.
                                byte code = character.getBytes("US-ASCII")[0];
                                if ((code < 'A') || (code > 'z')) {
                                    scanning = false;
                                } else {
                                    index++;
                                }
                            } catch (UnsupportedEncodingException e) {
                                scanning = false;
                            }
                        }
                    }

                    // E.g. when index 100 lands inside "reading", the cut moves to the space after
                    // it and "..." is appended.
                    text = text.substring(0, index) + "...";
                }
            }
        }

        return text;
    }
}
