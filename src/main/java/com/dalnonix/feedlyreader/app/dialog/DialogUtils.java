/*
 * Builds and shows the app's dialogs: progress spinners, themed confirm dialogs, tag and category
 * pickers, category and subscription preferences, the article and drawer context menus, the
 * add-feed form, two login forms and a share-target chooser. The tag, category and
 * subscription-preference dialogs first run support loaders in sequence, each started with
 * restartLoader and destroyed once its result has been used. They then hand the lists to a private
 * method that builds the dialog. Each themed dialog is made through createTitledDialog,
 * createTextDialog or createListDialog, so it follows the current dark or light setting. Confirm
 * handlers pass the choices to the Utils helpers, send a request through ApiClient with a wait
 * dialog bound to the request, or post an event on the bus.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.api.ReadabilityApi;
import com.dalnonix.feedlyreader.app.loader.CategoryLoader;
import com.dalnonix.feedlyreader.app.loader.TagLoader;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.event.ArticlePositionEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.Marker;
import com.dalnonix.feedlyreader.app.model.Feed;
import com.dalnonix.feedlyreader.app.model.FeedRequest;
import com.dalnonix.feedlyreader.app.ui.adapter.CategoryAdapter;
import com.dalnonix.feedlyreader.app.ui.adapter.ContextMenuAdapter;
import com.dalnonix.feedlyreader.app.ui.adapter.ResolveInfoAdapter;
import com.dalnonix.feedlyreader.app.ui.adapter.TagAdapter;
import com.dalnonix.feedlyreader.app.ui.dialog.ListDialog;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;
import com.dalnonix.feedlyreader.app.ui.drawer.item.FolderItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.drawer.item.StarItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.SubscriptionItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.TagItem;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Utilities for managing dialogs.
 */
public class DialogUtils {

    // ********************************************************************************************
    // **** SPINNERS **
    public static ProgressDialog createWaitDialog(final Context context) {
        // The dialog is returned without being shown. Callers show it themselves, in most places
        // from the request handler's onStart.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.please_wait));

        return progress;
    }

    /**
     * Works like createWaitDialog, but the message is a caller-chosen string resource id, resolved
     * here. The dialog is not shown.
     */
    public static ProgressDialog createProgressDialog(final Context context, final int message) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(message));

        return progress;
    }

    /**
     * Title and confirm label are resource ids. The builder takes the current theme and a platform
     * cancel label, and callers can override either.
     */
    public static ThemedDialog.ThemedDialogBuilder createTitledDialog(final Context context, final int title, final int confirmText) {
        ThemedDialog.ThemedDialogBuilder builder = new ThemedDialog.ThemedDialogBuilder(context, title, confirmText);
        builder.setDarkTheme(ThemeUtils.isDarkTheme(context))
                .setCancelTextRes(android.R.string.cancel);

        return builder;
    }

    /**
     * Same as createTitledDialog but with literal strings.
     */
    public static ThemedDialog.ThemedDialogBuilder createTextDialog(final Context context, final String title, final String confirmText) {
        ThemedDialog.ThemedDialogBuilder builder = new ThemedDialog.ThemedDialogBuilder(context, title, confirmText);
        builder.setDarkTheme(ThemeUtils.isDarkTheme(context))
                .setCancelTextRes(android.R.string.cancel);

        return builder;
    }

    /**
     * List dialogs get the theme but no cancel label, unlike the two builders above. The title and
     * items are passed through as given.
     */
    public static ListDialog.Builder createListDialog(final Context context, final String title, final String[] items) {
        ListDialog.Builder builder = new ListDialog.Builder(context, title, items);
        builder.setDarkTheme(ThemeUtils.isDarkTheme(context));

        return builder;
    }

    /**
     * Runs two loaders in a chain. Loader 10009 loads the full tag list, and only when it finishes
     * does loader 10010 load the tags already on this article. The picker opens once both lists
     * are filled.
     */
    public static void showArticleTagDialog(final FragmentActivity activity, final Article article) throws SQLException {
        // Holds every tag. It is filled by the first loader, and the picker later appends to it
        // when the user adds a new tag.
        final List<Tag> tags = Lists.newArrayList();
        // Holds the ids of the tags the article has before the dialog opens. The list is left
        // unchanged so the save step can compare the old and new sets.
        final List<String> articleTagIds = Lists.newArrayList();

        activity.getSupportLoaderManager().restartLoader(10009, null, new LoaderManager.LoaderCallbacks<List<Tag>>() {
            @Override
            public Loader<List<Tag>> onCreateLoader(int i, Bundle bundle) {
                // This loader is created with a null second argument, while the second loader
                // below passes the article's id.
                return new TagLoader(activity, null);
            }

            @Override
            public void onLoadFinished(Loader<List<Tag>> loader, List<Tag> data) {
                onTagsLoaded(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<List<Tag>> loader) {

            }

            // The second loader is started from inside the first one's result, so the article's
            // tags are always read after the full tag list is in place.
            public void onTagsLoaded(Loader<List<Tag>> loader, List<Tag> data) {
                tags.addAll(data);

                activity.getSupportLoaderManager().restartLoader(10010, null, new LoaderManager.LoaderCallbacks<List<Tag>>() {
                    @Override
                    public Loader<List<Tag>> onCreateLoader(int i, Bundle bundle) {
                        return new TagLoader(activity, article.id);
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Tag>> loader, List<Tag> data) {
                        onTagsLoaded(loader, data);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Tag>> loader) {

                    }

                    public void onTagsLoaded(Loader<List<Tag>> loader, List<Tag> data) {
                        for (Tag tag : data) {
                            // Null entries in the article's result are skipped, so articleTagIds
                            // holds only real ids.
                            if (tag != null) {
                                articleTagIds.add(tag.id);
                            }
                        }

                        // The picker receives the same lists and marks each tag checked when its
                        // id appears in articleTagIds.
                        showTagPicker(activity, tags, articleTagIds, article);

                        // Each loader is destroyed right after its result is used. A loader left
                        // alive could call onLoadFinished again on a later data change and open a
                        // second picker.
                        activity.getSupportLoaderManager().destroyLoader(10010);
                    }
                });

                // The first loader is destroyed as soon as the second has been started, because
                // its data is already copied into tags.
                activity.getSupportLoaderManager().destroyLoader(10009);
            }
        });
    }

    // ********************************************************************************************
    // **** TAG **
    private static void showTagPicker(
            final Activity activity,
            final List<Tag> tags,
            final List<String> articleTagIds,
            final Article article) {
        // Each tag's checked flag is overwritten rather than only set, so a flag left on a Tag
        // object from earlier is cleared when the article lacks that tag.
        for (Tag tag : tags) {
            tag.checked = articleTagIds.contains(tag.id);
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_listview, null);
        final ListView tagListView = (ListView) dialogView.findViewById(R.id.list);
        final TextView empty = (TextView) dialogView.findViewById(R.id.empty);

        // The empty label shows only when there are no tags at all. The same check runs again
        // after a tag is added.
        if (tags.size() > 0) {
            empty.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.VISIBLE);
        }

        // The adapter is built on the tags list itself. The add handler below appends to that list
        // and calls notifyDataSetChanged to refresh the rows.
        final TagAdapter adapter = new TagAdapter(activity, tags);
        tagListView.setAdapter(adapter);

        // Save confirms the selection, and the neutral Add button opens a second dialog where a
        // new tag name is typed.
        final ThemedDialog dialog = createTitledDialog(activity, R.string.add_tag, R.string.save)
                .setNeutralText(R.string.add)
                .build();
        dialog.setCustomView(dialogView);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                try {
                    // Builds the new state from the checked flags: the checked ids go into
                    // finalArticleTagIds, and one ArticleTag is made per checked tag, in tag-list
                    // order.
                    List<String> finalArticleTagIds = Lists.newArrayList();
                    List<ArticleTag> newArticleTags = Lists.newArrayList();

                    for (Tag tag : tags) {
                        if (tag.checked) {
                            ArticleTag articleTag = new ArticleTag(article, tag);
                            newArticleTags.add(articleTag);

                            finalArticleTagIds.add(tag.id);
                        }
                    }

                    // TagUtils receives the ids from before the dialog opened, the ids after it,
                    // and the ArticleTag rows for the checked tags.
                    TagUtils.syncArticleTags(activity, article.id, articleTagIds, finalArticleTagIds, newArticleTags);
                } catch (Exception e) {
                    // Any failure while saving is only logged, and the user sees no message.
                    LogUtils.logErrorWithException("DialogUtils", e.getMessage(), e);
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                // The new-tag dialog reuses the picker's inflater. Its EditText is captured by the
                // callback, so the name is read only when Add is pressed.
                final FrameLayout frameView = (FrameLayout) inflater.inflate(R.layout.dialog_edit_text, null);
                final EditText editText = (EditText) frameView.findViewById(R.id.title);
                editText.setHint(R.string.enter_new_tag);

                final ThemedDialog newDialog = createTitledDialog(activity, R.string.new_tag, R.string.add).build();
                newDialog.setCustomView(frameView);
                newDialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
                    @Override
                    public void onPositive() {
                        // A blank name adds nothing, but the empty-label check below still runs.
                        if (!TextUtils.isEmpty(editText.getText())) {
                            // The id joins the account id and the typed name. With account id abc
                            // and name news it is user/abc/tag/news. The name is used as typed,
                            // with no trimming or encoding.
                            final String id = String.format("user/%1$s/tag/%2$s", AccountUtils.getAccount(activity).id, editText.getText().toString());
                            final Tag tag = new Tag(id, editText.getText().toString());
                            // A new tag starts checked, so it is attached to the article if the
                            // user then presses Save. Up to that point it exists only in the tags
                            // list.
                            tag.checked = true;
                            tags.add(tag);

                            adapter.notifyDataSetChanged();
                        }

                        // The empty label is rechecked because the list may have just gone from
                        // empty to one tag.
                        if (tags.size() > 0) {
                            empty.setVisibility(View.GONE);
                        } else {
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onNeutral() {

                    }
                });

                newDialog.show();
            }
        });

        dialog.show();
    }

    // ********************************************************************************************
    // **** SUBSCRIPTION CATEGORIES **
    public static void showSubscriptionCategoryDialog(final FragmentActivity activity, final Subscription subscription) {
        // categories holds every category and becomes the chooser's model. subscriptionCategories
        // is used only to set the checked flags.
        final List<Category> categories = Lists.newArrayList();
        final List<Category> subscriptionCategories = Lists.newArrayList();

        // Uses the same two-step loading as the tag dialog. Loader 10011 loads every category,
        // then loader 10012 loads the categories this subscription belongs to.
        activity.getSupportLoaderManager().restartLoader(10011, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
            @Override
            public Loader<List<Category>> onCreateLoader(int i, Bundle bundle) {
                return new CategoryLoader(activity);
            }

            @Override
            public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
                onCategoriesLoaded(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<List<Category>> loader) {

            }

            public void onCategoriesLoaded(Loader<List<Category>> categoryLoader, List<Category> data) {
                // The list is cleared before it is filled, so a repeat delivery to this callback
                // replaces the data instead of doubling it.
                categories.clear();
                categories.addAll(data);

                activity.getSupportLoaderManager().restartLoader(10012, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
                    @Override
                    public Loader<List<Category>> onCreateLoader(int i, Bundle bundle) {
                        // Unlike the first loader, this one is given the subscription.
                        return new CategoryLoader(activity, subscription);
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
                        onCategoriesLoaded(loader, data);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Category>> loader) {

                    }

                    public void onCategoriesLoaded(Loader<List<Category>> loader, List<Category> data) {
                        subscriptionCategories.clear();
                        subscriptionCategories.addAll(data);

                        for (Category category : categories) {
                            // Membership is decided by the list's contains, which uses Category's
                            // equals. This loop only sets flags and never clears them.
                            if (subscriptionCategories.contains(category)) {
                                category.checked = true;
                            }
                        }

                        // The chooser opens only after both loads have finished. Loader 10011 was
                        // already destroyed once this second loader had been started.
                        showCategoryChooser(activity, categories, subscription);

                        activity.getSupportLoaderManager().destroyLoader(10012);
                    }
                });

                activity.getSupportLoaderManager().destroyLoader(10011);
            }
        });
    }

    // ********************************************************************************************
    // **** CATEGORY PROFILING **
    private static void showCategoryChooser(
            final Activity activity,
            final List<Category> categories,
            final Subscription subscription) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_listview, null);
        final ListView categoryListView = (ListView) dialogView.findViewById(R.id.list);
        final TextView empty = (TextView) dialogView.findViewById(R.id.empty);

        if (categories.size() > 0) {
            empty.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.VISIBLE);
        }

        // New categories from the neutral button are appended to this same list before the adapter
        // is told to refresh.
        final CategoryAdapter adapter = new CategoryAdapter(activity, categories);
        categoryListView.setAdapter(adapter);

        // The dialog title is the subscription's own title, passed as a literal string.
        final ThemedDialog dialog = createTextDialog(activity, subscription.title, activity.getString(R.string.save))
                .setNeutralText(R.string.new_string)
                .build();
        dialog.setCustomView(dialogView);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                try {
                    // The request carries every checked category as a label and id pair, together
                    // with the subscription's id and current title. If nothing is checked, an
                    // empty list is sent.
                    final List<FeedRequest.Category> cats = Lists.newArrayList();
                    for (Category category : categories) {
                        if (category.checked) {
                            final FeedRequest.Category cat = new FeedRequest.Category(category.label, category.id);
                            cats.add(cat);
                        }
                    }

                    final FeedRequest request = new FeedRequest(subscription.id, subscription.title, cats);
                    // CategoryUtils.subscribeFeed sends the request built above. Any exception
                    // from it is shown as a toast.
                    CategoryUtils.subscribeFeed(activity, request);
                } catch (Exception e) {
                    ToastUtils.showToast(activity, e.getMessage());
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                final FrameLayout frameView = (FrameLayout) inflater.inflate(R.layout.dialog_edit_text, null);
                final EditText editText = (EditText) frameView.findViewById(R.id.title);
                editText.setHint(R.string.enter_new_category);

                final ThemedDialog newDialog = createTitledDialog(activity, R.string.create_new_category, R.string.add).build();
                newDialog.setCustomView(frameView);
                newDialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
                    @Override
                    public void onPositive() {
                        if (!TextUtils.isEmpty(editText.getText())) {
                            // New category ids follow the tag pattern. With account id abc and
                            // name Tech the id is user/abc/category/Tech.
                            final String id = String.format("user/%1$s/category/%2$s", AccountUtils.getAccount(activity).id, editText.getText().toString());
                            final Category category = new Category(id, editText.getText().toString(), true, false);
                            // The new category lives only in the shared list and the adapter. It
                            // reaches the server only if it is checked when Save builds the
                            // request.
                            categories.add(category);

                            adapter.notifyDataSetChanged();
                        }

                        if (categories.size() > 0) {
                            empty.setVisibility(View.GONE);
                        } else {
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onNeutral() {

                    }
                });

                newDialog.show();
            }
        });

        dialog.show();
    }

    // ********************************************************************************************
    // **** PREFERENCES **
    public static void showCategoryPreferences(final FragmentActivity activity, final Category category) {
        // Edits a category's label and its sync exclusion. The exclusion is saved locally, and the
        // label is sent only to the server.
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_preference_category, null);
        final EditText titleEdit = (EditText) view.findViewById(R.id.title);
        titleEdit.setText(category.label);

        final CheckBox syncExcluded = (CheckBox) view.findViewById(R.id.sync_excluded);
        syncExcluded.setChecked(category.syncExcluded);

        final ThemedDialog dialog = DialogUtils.createTitledDialog(activity, R.string.preference, android.R.string.ok)
                .build();
        dialog.setCustomView(view);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                // An empty title blocks the whole save, including the sync-exclusion change.
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    ToastUtils.showToast(activity, R.string.title_is_required);
                } else {
                    try {
                        // The exclusion is written and saved before the request, so it is kept
                        // even if the server request fails.
                        category.syncExcluded = syncExcluded.isChecked();
                        CategoryUtils.saveCategory(activity, category);

                        final ProgressDialog progressDialog = createWaitDialog(activity);

                        // JSONObject.quote wraps the title in quotes and escapes it. A title like
                        // Tech "news" becomes {"label":"Tech \"news\""}.
                        final StringEntity post = new StringEntity("{\"label\":" + JSONObject.quote(titleEdit.getText().toString()) + "}", "utf-8");
                        // The category id is URL-encoded as one path segment. For example,
                        // user/abc/category/Tech becomes user%2Fabc%2Fcategory%2FTech, so its
                        // slashes stay inside that segment.
                        ApiClient.post(
                                activity,
                                ApiUrls.categoriesUrl + "/" + URLEncoder.encode(category.id, "utf-8"),
                                ApiClient.getAuthHeaders(activity),
                                post,
                                null,
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                        // A successful rename is followed by a full subscription
                                        // sync.
                                        SubscriptionUtils.syncSubscriptions(activity);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                                        ToastUtils.showToast(activity, error.getMessage());
                                    }

                                    // The wait dialog is tied to the request's lifetime. It is
                                    // shown in onStart and dismissed in onFinish, which the
                                    // handler calls after both success and failure.
                                    @Override
                                    public void onStart() {
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onFinish() {
                                        progressDialog.dismiss();
                                    }
                                });
                    } catch (UnsupportedEncodingException e) {
                        // This catches an encoding error from URLEncoder.encode or the
                        // StringEntity constructor, and the message is shown as a toast.
                        ToastUtils.showToast(activity, e.getMessage());
                    }
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });

        dialog.show();
    }

    /**
     * Loads the subscription's categories with loader 10012 and opens the preferences dialog with
     * them. The categories are used only to resend the subscription when its title changes.
     */
    public static void loadSubscriptionPreferences(final FragmentActivity activity, final Subscription subscription) {
        activity.getSupportLoaderManager().restartLoader(10012, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
            @Override
            public Loader<List<Category>> onCreateLoader(int i, Bundle bundle) {
                return new CategoryLoader(activity, subscription);
            }

            @Override
            public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
                onCategoriesLoaded(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<List<Category>> loader) {

            }

            public void onCategoriesLoaded(Loader<List<Category>> loader, List<Category> data) {
                showSubscriptionPreferences(activity, subscription, data);

                // The loader is destroyed after one use, so a later data change cannot open the
                // dialog a second time.
                activity.getSupportLoaderManager().destroyLoader(10012);
            }
        });
    }

    private static void showSubscriptionPreferences(
            final FragmentActivity activity,
            final Subscription subscription,
            final List<Category> categories) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_preference_subscription, null);
        final EditText titleEdit = (EditText) view.findViewById(R.id.title);
        final CheckBox syncExcluded = (CheckBox) view.findViewById(R.id.sync_excluded);
        final Spinner loadContent = (Spinner) view.findViewById(R.id.load_content);
        final Spinner offlineContent = (Spinner) view.findViewById(R.id.save_article_content);

        titleEdit.setText(subscription.title);
        syncExcluded.setChecked(subscription.syncExcluded);

        // The load spinner lists a Default entry followed by the resource array, so a position
        // maps straight to load_content. Position 0 is Default, and position 1 is the array's
        // first entry.
        final String[] loadContents = activity.getResources().getStringArray(R.array.load_article_titles);
        final List<String> loadList = Lists.newArrayList(activity.getString(R.string.Default));
        loadList.addAll(Arrays.asList(loadContents));

        final ArrayAdapter<String> loadAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, loadList);
        loadContent.setAdapter(loadAdapter);
        loadContent.setSelection(subscription.load_content);

        final String[] offlineContents = activity.getResources().getStringArray(R.array.save_article_content_titles);
        // The offline spinner has two fixed entries, exclude and Default, before the array.
        // offline_content is stored as the position minus one, so -1 is exclude, 0 is Default and
        // 1 is the array's first entry.
        final List<String> offlineList = Lists.newArrayList(activity.getString(R.string.exclude), activity.getString(R.string.Default));
        offlineList.addAll(Arrays.asList(offlineContents));

        final ArrayAdapter<String> offlineAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, offlineList);
        offlineContent.setAdapter(offlineAdapter);
        // Example: offline_content 0 selects position 1, the Default entry. Saving reverses this
        // with getSelectedItemPosition() - 1.
        offlineContent.setSelection(subscription.offline_content + 1);

        final ThemedDialog dialog = createTitledDialog(activity, R.string.preference, android.R.string.ok)
                .build();
        dialog.setCustomView(view);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                // An empty title blocks saving every field in the dialog.
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    ToastUtils.showToast(activity, R.string.title_is_required);
                } else {
                    try {
                        final ProgressDialog progressDialog = createWaitDialog(activity);
                        // This comparison runs before subscription.title is overwritten on the
                        // next line; after that assignment the old title is gone.
                        final boolean titleChanged = !subscription.title.equals(titleEdit.getText().toString());
                        subscription.title = titleEdit.getText().toString();
                        subscription.syncExcluded = syncExcluded.isChecked();
                        // This compares against the old stored values, so it has to run before
                        // the assignments below set the new ones. Articles in App's collection may hold
                        // their own subscription object, and those copies are brought in line
                        // here. Only articles whose subscription id matches are touched.
                        if (subscription.load_content != loadContent.getSelectedItemPosition() ||
                                subscription.offline_content != offlineContent.getSelectedItemPosition() - 1) {
                            final Collection<Article> articles = ((App) activity.getApplication()).getArticles();
                            for (Article article : articles) {
                                if (article.subscription != null && article.subscription.id.equals(subscription.id)) {
                                    article.subscription.load_content = loadContent.getSelectedItemPosition();
                                    article.subscription.offline_content = offlineContent.getSelectedItemPosition() - 1;
                                }
                            }
                        }

                        // The new values are stored only after the change check above, which needs
                        // the old ones.
                        subscription.load_content = loadContent.getSelectedItemPosition();
                        subscription.offline_content = offlineContent.getSelectedItemPosition() - 1;

                        // The title, exclusion and both content modes are saved locally. Only a
                        // title change goes on to the server below.
                        SubscriptionUtils.saveSubscription(activity, subscription);

                        if (titleChanged) {
                            // The request resends every category the subscription belongs to, as
                            // loaded before the dialog opened, together with the new title.
                            final List<FeedRequest.Category> cats = Lists.newArrayList();
                            for (Category category : categories) {
                                final FeedRequest.Category cat = new FeedRequest.Category(category.label, category.id);
                                cats.add(cat);
                            }

                            // The title is read from the field again here. It equals the value
                            // just assigned to subscription.title.
                            final FeedRequest request = new FeedRequest(subscription.id, titleEdit.getText().toString(), cats);

                            final StringEntity post = new StringEntity(request.toJson(), "utf-8");
                            ApiClient.post(
                                    activity,
                                    ApiUrls.subscriptionsUrl,
                                    ApiClient.getAuthHeaders(activity),
                                    post,
                                    null,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                            // A successful update is followed by a full
                                            // subscription sync, and the wait dialog follows the
                                            // request's onStart and onFinish.
                                            SubscriptionUtils.syncSubscriptions(activity);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                                            ToastUtils.showToast(activity, error.getMessage());
                                        }

                                        @Override
                                        public void onStart() {
                                            progressDialog.show();
                                        }

                                        @Override
                                        public void onFinish() {
                                            progressDialog.dismiss();
                                        }
                                    });
                        }
                    } catch (UnsupportedCharsetException e) {
                        // This covers the charset check in the StringEntity constructor, and its
                        // message is shown as a toast.
                        ToastUtils.showToast(activity, e.getMessage());
                    }
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });

        dialog.show();
    }

    public static void confirmDeleteCategory(final FragmentActivity activity, final Category category) {
        // The title is the Delete label followed by the category label, for example Delete Tech,
        // with a fixed message below it.
        final ThemedDialog dialog = createTextDialog(activity, activity.getString(R.string.delete) + " " + category.label, activity.getString(android.R.string.ok))
                .setContent(activity.getString(R.string.delete_message))
                .build();

        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                try {
                    final ProgressDialog progressDialog = createWaitDialog(activity);

                    // Sends a DELETE to the category path, with the id URL-encoded as in the
                    // rename request. On success the subscriptions are synced from the server.
                    ApiClient.delete(
                            activity,
                            ApiUrls.categoriesUrl + "/" + URLEncoder.encode(category.id, "utf-8"),
                            ApiClient.getAuthHeaders(activity),
                            null,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                    SubscriptionUtils.syncSubscriptions(activity);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                                    ToastUtils.showToast(activity, error.getMessage());
                                }

                                @Override
                                public void onStart() {
                                    progressDialog.show();
                                }

                                @Override
                                public void onFinish() {
                                    progressDialog.dismiss();
                                }
                            });
                } catch (UnsupportedEncodingException e) {
                    ToastUtils.showToast(activity, e.getMessage());
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });

        dialog.show();
    }

    public static void showArticleContextMenu(final Context context, final Article article, final int position) {
        // Both button labels are set to empty strings. Picking a row posts the action and
        // dismisses the dialog.
        final ThemedDialog dialog = createTextDialog(context, article.title, "")
                .setCancelText("")
                .build();
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_listview, null);
        dialogView.findViewById(R.id.empty).setVisibility(View.GONE);
        final ListView listView = (ListView) dialogView.findViewById(R.id.list);

        // The eleven theme attributes must stay in the same order as the entries of
        // stream_context_menu_labels. Icons and labels are paired by index and later removed by
        // index.
        final TypedArray icons = context.obtainStyledAttributes(
                new int[]{
                        R.attr.context_keep_unread_icon,
                        R.attr.context_mark_read_icon,
                        R.attr.context_up_icon,
                        R.attr.context_share_icon,
                        R.attr.action_save_icon,
                        R.attr.action_delete_icon,
                        R.attr.action_downloads_icon,
                        R.attr.context_star_icon,
                        R.attr.context_unstar_icon,
                        R.attr.context_tag_icon,
                        R.attr.context_browser_icon
                });
        // getResourceId falls back to 0 when the theme does not define an attribute.
        final List<Integer> iconResIds = Lists.newArrayList(
                icons.getResourceId(0, 0),
                icons.getResourceId(1, 0),
                icons.getResourceId(2, 0),
                icons.getResourceId(3, 0),
                icons.getResourceId(4, 0),
                icons.getResourceId(5, 0),
                icons.getResourceId(6, 0),
                icons.getResourceId(7, 0),
                icons.getResourceId(8, 0),
                icons.getResourceId(9, 0),
                icons.getResourceId(10, 0));
        // The TypedArray is recycled once the ids have been copied out, so it must not be read
        // after this.
        icons.recycle();
        final List<String> labels = Lists.newArrayList(context.getResources().getStringArray(R.array.stream_context_menu_labels));

        // Keep only the star or the unstar entry, depending on the article state
        if (article.star) {
            // iconResIds is a List<Integer>, but remove(7) picks the int overload, so it removes
            // by position instead of looking for the value 7.
            iconResIds.remove(7);
            labels.remove(7);
        } else {
            iconResIds.remove(8);
            labels.remove(8);
        }

        // One of the save and delete entries is then removed: save at 4 for cached articles,
        // delete at 5 otherwise. Indices 4 and 5 are below 7 and 8, so the first removal has not
        // shifted them. A starred, cached article drops entries 7 and then 4, leaving nine rows.
        if (article.cached != 0) {
            iconResIds.remove(4);
            labels.remove(4);
        } else {
            iconResIds.remove(5);
            labels.remove(5);
        }

        final ContextMenuAdapter adapter = new ContextMenuAdapter(context, iconResIds, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int actionId, long id) {
                // actionId is the row's position in the shortened nine-row list, not in the
                // original eleven. Its meaning therefore depends on the article's star and cached
                // state.
                BusProvider.getBus().post(new ArticlePositionEvent(article, actionId, position));

                dialog.dismiss();
            }
        });

        dialog.setCustomView(dialogView);
        dialog.show();
    }

    // ********************************************************************************************
    // **** FEED DIALOG **
    public static void showAddFeedDialog(final Context context, final Feed feed, final List<Category> categories) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_feed, null);
        final EditText titleEdit = (EditText) view.findViewById(R.id.title);
        final ListView listView = (ListView) view.findViewById(R.id.categorie_list_view);

        // The categories list belongs to the caller. The adapter shows it, and new categories from
        // the neutral button are appended to it.
        titleEdit.setText(feed.title);
        final CategoryAdapter adapter = new CategoryAdapter(context, categories);
        listView.setAdapter(adapter);

        final ThemedDialog dialog = createTitledDialog(context, R.string.add_feed, R.string.add)
                .setNeutralText(R.string.new_string)
                .build();
        dialog.setCustomView(view);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    ToastUtils.showToast(context, R.string.title_is_required);
                } else {
                    final ProgressDialog progressDialog = createWaitDialog(context);
                    // The wait dialog is shown before the request is sent and is dismissed when the
                    // answer comes, whatever it is.
                    progressDialog.show();

                    // Only checked categories go into the request, along with the feed's id and
                    // the edited title.
                    final List<FeedRequest.Category> cats = Lists.newArrayList();
                    for (Category category : categories) {
                        if (category.checked) {
                            final FeedRequest.Category cat = new FeedRequest.Category(category.label, category.id);
                            cats.add(cat);
                        }
                    }

                    final FeedRequest request = new FeedRequest(feed.feedId, titleEdit.getText().toString(), cats);

                    try {
                        final StringEntity post = new StringEntity(request.toJson(), "utf-8");
                        ApiClient.post(
                                context,
                                ApiUrls.subscriptionsUrl,
                                ApiClient.getAuthHeaders(context),
                                post,
                                null,
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                        // No onFinish is overridden, because the wait dialog was
                                        // shown directly above. Each of the two handlers dismisses
                                        // it itself.
                                        progressDialog.dismiss();
                                        // Only a 200 response counts as success. Then the feed is
                                        // marked subscribed, a Marker event is posted on the bus
                                        // and the subscriptions are synced. Any other success code
                                        // only closes the wait dialog.
                                        if (statusCode == HttpStatus.SC_OK) {
                                            feed.subscribed = true;
                                            BusProvider.getBus().post(new Marker());

                                            SubscriptionUtils.syncSubscriptions(context);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int i, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {
                                        progressDialog.dismiss();
                                        // Failures are only logged, and only when the error
                                        // carries a message. The user sees no toast here.
                                        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                                            LogUtils.logErrorWithException("DialogUtils", throwable.getMessage(), throwable);
                                        }
                                    }
                                });
                    } catch (UnsupportedCharsetException e) {
                        LogUtils.logErrorWithException("DialogUtils", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                final FrameLayout frameView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
                final EditText editText = (EditText) frameView.findViewById(R.id.title);
                editText.setHint(R.string.enter_new_category);

                final ThemedDialog newDialog = createTitledDialog(context, R.string.create_new_category, R.string.add).build();
                newDialog.setCustomView(frameView);
                newDialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
                    @Override
                    public void onPositive() {
                        if (!TextUtils.isEmpty(editText.getText())) {
                            final String id = String.format("user/%1$s/category/%2$s", AccountUtils.getAccount(context).id, editText.getText().toString());
                            final Category category = new Category(id, editText.getText().toString(), true, false);
                            // The new category is checked at once and appended to the caller's
                            // list, so it is included in the request if the user then presses Add.
                            category.checked = true;
                            categories.add(category);

                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onNeutral() {

                    }
                });

                newDialog.show();
            }
        });

        dialog.show();
    }

    // ********************************************************************************************
    // **** CONTEXT MENU FOR DRAWER **
    public static void showDrawerContextMenu(final FragmentActivity activity, final Item item) {
        // The item type picks the label array. Any other item type leaves options null, and no
        // menu is shown.
        String[] options = null;
        if (item instanceof TagItem) {
            options = activity.getResources().getStringArray(R.array.drawer_tag_context_menu_labels);
        } else if (item instanceof StarItem) {
            options = activity.getResources().getStringArray(R.array.drawer_star_context_menu_labels);
        } else if (item instanceof FolderItem) {
            options = activity.getResources().getStringArray(R.array.drawer_category_context_menu_labels);
        } else if (item instanceof SubscriptionItem) {
            options = activity.getResources().getStringArray(R.array.drawer_subscription_context_menu_labels);
        }

        if (options != null) {
            final ListDialog dlg = createListDialog(activity, item.getTitle(), options).build();
            dlg.setItemClickListener(new ListDialog.OnItemSelectedListener() {
                // selectedIndex is the position in the chosen label array, so each switch's case
                // numbers must match the entry order of the matching array resource.
                @Override
                public void onItemSelected(int selectedIndex, String[] options, String selection) {
                    if (item != null && item instanceof TagItem) {
                        TagItem tagItem = (TagItem) item;
                        switch (selectedIndex) {
                            case 0:
                                // delete tag
                                TagUtils.confirmDeleteTag(activity, tagItem.getTag());
                                break;
                            case 1:
                                // mark as read
                                TagUtils.markTagRead(activity, tagItem.getTag().id);
                                break;
                        }
                    } else if (item instanceof StarItem) {
                        // The star menu acts only on its first entry.
                        switch (selectedIndex) {
                            case 0:
                                ArticleUtils.markStarredArticlesRead(activity);
                                break;
                        }
                    } else if (item instanceof FolderItem) {
                        FolderItem folderItem = (FolderItem) item;
                        switch (selectedIndex) {
                            // Both folder actions build a new Category from the drawer item's id,
                            // title and sync-exclusion flag instead of reading it from storage.
                            case 0:
                                // show category preference
                                showCategoryPreferences(activity, new Category(folderItem.getId(), folderItem.getTitle(), false, folderItem.isSyncExcluded()));

                                break;
                            case 1:
                                // confirm delete
                                confirmDeleteCategory(activity, new Category(folderItem.getId(), folderItem.getTitle(), false, folderItem.isSyncExcluded()));

                                break;
                            case 2:
                                // mark as read
                                CategoryUtils.markCategoryRead(activity, folderItem.getId());
                                break;
                        }
                    } else if (item instanceof SubscriptionItem) {
                        SubscriptionItem subscriptionItem = (SubscriptionItem) item;
                        switch (selectedIndex) {
                            case 0:
                                // view site
                                AndroidUtils.openUrl(activity, subscriptionItem.getSubscription().website);
                                break;
                            case 1:
                                // show preferences
                                loadSubscriptionPreferences(activity, subscriptionItem.getSubscription());

                                break;
                            case 2:
                                // choose categories
                                showSubscriptionCategoryDialog(activity, subscriptionItem.getSubscription());

                                break;
                            case 3:
                                // unsubscribe
                                SubscriptionUtils.unsubscribe(activity, subscriptionItem.getSubscription());

                                break;
                            case 4:
                                // mark as read
                                SubscriptionUtils.markFeedAsRead(activity, subscriptionItem.getSubscription().id);
                                break;
                        }
                    }
                }
            });
            dlg.show();
        }
    }

    // ********************************************************************************************
    // **** LOGIN FORM FOR READABILITY **
    public static void showReadabilityLogin(final Activity activity) {
        final ThemedDialog dialog = createTitledDialog(activity, R.string.readability, R.string.save)
                .setDarkTheme(ThemeUtils.isDarkTheme(activity))
                .build();
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_pwd, null);
        dialog.setCustomView(view);
        final EditText usernameEdit = (EditText) view.findViewById(R.id.username);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.password);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                try {
                    // Both fields must be non-empty. Otherwise a toast asks for them and nothing
                    // is sent.
                    if (TextUtils.isEmpty(usernameEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())) {
                        ToastUtils.showToast(activity, activity.getString(R.string.user_pwd_required));
                    } else {
                        // The typed credentials are passed straight to ReadabilityApi.login. An
                        // UnsupportedEncodingException from it is only logged.
                        ReadabilityApi.login(activity, usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("DialogUtils", e.getMessage(), e);
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    // ********************************************************************************************
    // **** LOGIN FORM FOR INSTAPAPER **
    public static void showInstapaperLogin(final Activity activity, final Preference preference) {
        final ThemedDialog dialog = createTitledDialog(activity, R.string.instapaper, R.string.save)
                .setDarkTheme(ThemeUtils.isDarkTheme(activity))
                .build();
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_pwd, null);
        dialog.setCustomView(view);
        final EditText usernameEdit = (EditText) view.findViewById(R.id.username);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.password);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                if (TextUtils.isEmpty(usernameEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())) {
                    ToastUtils.showToast(activity, activity.getString(R.string.user_pwd_required));
                } else {
                    // The credentials are saved through InstapaperApi with no login check here.
                    // The preference summary then shows the trimmed username.
                    InstapaperApi.saveCredentials(activity, usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    preference.setSummary(usernameEdit.getText().toString().trim());
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    // ********************************************************************************************
    // **** DIALOG FOR SHARE **
    public static void showShareDialog(final Activity activity, final Article article) {
        // Both button labels are blank. Tapping a share target closes the dialog.
        final ThemedDialog dialog = createTextDialog(activity, activity.getString(R.string.share_to), "")
                .setCancelText("")
                .setDarkTheme(ThemeUtils.isDarkTheme(activity))
                .build();

        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
        final GridView shareList = (GridView) view.findViewById(R.id.share_list);
        final CheckBox setDefault = (CheckBox) view.findViewById(R.id.set_share_default);
        dialog.setCustomView(view);

        // Lists every activity that accepts a plain-text ACTION_SEND. The grid's positions index
        // straight into this list.
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        final List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(share, 0);
        // With no matching activities the grid gets no adapter, but the dialog is still shown.
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            shareList.setAdapter(new ResolveInfoAdapter(activity, resolveInfos));
            shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final ResolveInfo resolveInfo = resolveInfos.get(i);
                    // When the checkbox is ticked, the chosen package and activity class are
                    // stored as the default before sharing.
                    if (setDefault.isChecked()) {
                        ShareUtils.setDefaultShareTarget(activity, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    }

                    // The article is sent to the exact activity picked, by package and class name,
                    // and the chooser then closes.
                    ShareUtils.shareToActivity(activity, article, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

}
