/*
 * Keeps article tags in step across three places: the server through ApiClient, the local database
 * through TagDao, and the article list held by App. syncArticleTags and confirmDeleteTag call the
 * server first and change local data only in success callbacks, while markTagRead changes local
 * data first and tells the server afterward. After a local change, the methods post ArticleEvent
 * and RefreshDrawerEvent on the bus, and most also refresh widgets. syncArticleTags trims the
 * delete and add lists against each other, sends a delete request, and chains into postArticleTags
 * for additions once the delete succeeds.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.database.TagDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.MarkReadFinishedEvent;
import com.dalnonix.feedlyreader.app.event.RefreshDrawerEvent;
import com.dalnonix.feedlyreader.app.model.MarkEntriesRequest;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Tag帮助工具类
 */
public class TagUtils {

    public static void saveTag(Context context, Tag tag) {
        TagDao.getInstance(context).saveTag(tag);
    }

    public static void saveTags(Context context, Tag[] tags) {
        TagDao.getInstance(context).saveTags(tags);
    }

    public static void saveArticleTag(Context context, ArticleTag articleTag) throws SQLException {
        TagDao.getInstance(context).addArticleTag(articleTag);
    }

    /**
     * Passes the article id and the tag ids straight to TagDao.removeArticleTags. syncArticleTags
     * passes the deleted ids here.
     */
    public static void removeArticleTags(Context context, String articleId, List<String> tagIds) {
        new TagDao(context).removeArticleTags(articleId, tagIds);
    }

    public static void removeTag(Context context, Tag tag) throws SQLException {
        // Deletes the tag row first, then its links to articles.
        TagDao tagDao = new TagDao(context);
        tagDao.deleteTag(tag);
        tagDao.deleteArticleTagsForTag(tag);
    }

    public static void markTagArticlesRead(Context context, String tagId) {
        new TagDao(context).markTagArticlesRead(tagId);
    }

    /**
     * Returns 0 both on SQLException and when nothing is unread, so callers can't tell the two
     * apart.
     */
    public static int getUnreadCount(Context context, String tag) {
        int count = 0;
        try {
            count = TagDao.getInstance(context).countUnreadArticles(tag);
        } catch (SQLException e) {
            LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
        }
        return count;
    }

    /**
     * 同步文章Tag
     * @param itemId 文章item
     * @param deleted 要删除的Tag列表
     * @param added 要添加的Tag列表
     * @param addedTags 要添加的ArticleTag列表
     * @throws UnsupportedEncodingException
     */
    public static void syncArticleTags(final Context context, final String itemId, final List<String> deleted,
                                       final List<String> added, final List<ArticleTag> addedTags)
            throws UnsupportedEncodingException {
        // The three lists are changed in place, so callers see the trimmed lists after this
        // returns.
        boolean isUpdate = true;
        final Dialog dialog = DialogUtils.createWaitDialog(context);//等待提示中
        // Example: added [a,b,c] and deleted [a] leaves added [b,c], drops addedTags whose tag id
        // is a, and empties deleted, so only a PUT is sent. Equal lists such as [a] and [a] send
        // nothing. When neither list contains the other, both stay whole and a delete is followed
        // by an add.
        if (added.containsAll(deleted)) {//added中包含deleted,若相等,则不需要更新
            if (added.size() == deleted.size()) {// added和deleted完全相等,则不需要更新
                isUpdate = false;
            } else if (added.size() > deleted.size()) {// added比deleted多,只需添加多出来的部分
                added.removeAll(deleted);//剔除added中也在deleted中的元素
                Iterator<ArticleTag> iterator = addedTags.iterator();
                while(iterator.hasNext()) {
                    ArticleTag articleTag = iterator.next();

                    // Trims addedTags to match the ids just removed from added.
                    if (deleted.contains(articleTag.tag.id)) {
                        iterator.remove();//删除deleted中包含的元素
                    }
                }
                // Must run after the loop above, which still reads deleted.
                deleted.clear();//deleted集合清空,只剩下要增加的集合
            }
        } else {
            // 若deleted包含added,则剪掉重复的元素,再提交服务器进行更新
            if (deleted.containsAll(added)) {
                deleted.removeAll(added);
                added.clear();
                addedTags.clear();
            }
        }

        // When there is nothing to update, the wait dialog is created but never shown.
        if (isUpdate) {
            if (deleted.size() > 0) {
                String ids = "";
                // Each id is URL-encoded, so a comma inside an id becomes %2C and the joining
                // commas stay unambiguous. For example, ids x and y give "x,y".
                for (int i = 0; i < deleted.size(); i++) {//遍历删除列表deleted
                    ids += URLEncoder.encode(deleted.get(i), "utf-8");
                    //多个id用,分割
                    if (i < deleted.size() - 1) {
                        ids += ",";
                    }
                }
                // The URL is the prefix, the comma-joined tag ids, "/", and the encoded article
                // id.
                String url = ApiUrls.tagsPrefixUrl + ids + "/" + URLEncoder.encode(itemId, "utf-8");
                //删除文章的tag
                ApiClient.delete(context, url, ApiClient.getAuthHeaders(context), null, new AsyncHttpResponseHandler() {

                    // This handler has no onFinish, so the dialog stays up on success until the
                    // chained PUT in postArticleTags dismisses it.
                    @Override
                    public void onStart() {
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // 本地删除文章Tag 的 关联信息
                        removeArticleTags(context, itemId, deleted);
                        // 直接删除Article下的Tag
                        App apCtx = (App) context.getApplicationContext();
                        List<Article> articles = apCtx.getArticles();

                        // Only the first article whose id matches is changed.
                        loopArticles:
                        for (Article article : articles) {
                            if (!article.id.equals(itemId)) {//跳过id不同的文章
                                continue;
                            }
                            //删除此文章item中的tag标签
                            if (article.tags != null) {
                                Iterator<Tag> iterator = article.tags.iterator();
                                while(iterator.hasNext()) {
                                    Tag tag = iterator.next();
                                    //删除此文章下的tag标签
                                    if (deleted.contains(tag.id)) {
                                        iterator.remove();
                                    }
                                }
                            }

                            break loopArticles;//结束循环
                        }

                        // With additions left, the dialog is handed on. postArticleTags shows it
                        // again and dismisses it in its own onFinish, and posts the events itself.
                        if (added.size() > 0) {//postArticleTags
                            postArticleTags(context, dialog, itemId, added, addedTags);
                        } else {
                            //刷新widget
                            WidgetUtils.refreshWidgets(context);
                            //发出变化
                            BusProvider.getBus().post(new ArticleEvent());
                            BusProvider.getBus().post(new RefreshDrawerEvent());
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure nothing changes locally and no additions are attempted.
                        ToastUtils.showToast(context, R.string.get_data_fail);
                        dialog.dismiss();
                    }

                });
            } else if (added.size() > 0) {
                // 更新文章Tag
                postArticleTags(context, dialog, itemId, added, addedTags);
            }
        }
    }

    /**
     * 更新文章的Tag
     * @param dialog
     * @param itemId 文章itemId
     * @param added 添加的文章Tag标签list
     * @param addedTags 要添加的文章tag
     */
    private static void postArticleTags(final Context context, final Dialog dialog, final String itemId,
                                        final List<String> added, final List<ArticleTag> addedTags) {
        // Any exception here, including from encoding or the entity, is logged. No request is sent
        // and the dialog is not shown.
        try {
            String ids = "";
            for (int i = 0; i < added.size(); i++) {//遍历要添加的Tag标签
                //转换称为url编码
                ids += URLEncoder.encode(added.get(i), "utf-8");
                if (i < added.size() - 1) {
                    ids += ",";// 多个id用逗号分割
                }
            }

            String url = ApiUrls.tagsPrefixUrl + ids;
            // The body names the single article, e.g. {"entryId":"abc"} for item id abc.
            StringEntity entity = new StringEntity("{\"entryId\":\"" + itemId + "\"}");
            ApiClient.put(context, url, ApiClient.getAuthHeaders(context), entity, null, new AsyncHttpResponseHandler() {

                // Runs after both success and failure, so the dialog always closes once a request
                // has started.
                @Override
                public void onFinish() {
                    dialog.dismiss();
                }

                @Override
                public void onStart() {
                    dialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The tag objects come from addedTags, not from the added id strings, which is
                    // why syncArticleTags trims both lists together.
                    List<Tag> tags = Lists.newArrayList();//得到一个tag list
                    for(ArticleTag articleTag : addedTags) {//遍历要添加的标签
                        tags.add(articleTag.tag);
                        //将此tag保存到数据库中
                        saveTag(context, articleTag.tag);
                        // A failed link is logged and the loop moves on to the other tags.
                        try {
                            //数据库中加入此tag对象
                            saveArticleTag(context, articleTag);
                        } catch (SQLException e) {
                            LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
                        }
                    }
                    //将新增的tag加入到对应的文章中
                    App apCtx = (App) context.getApplicationContext();
                    List<Article> articles = apCtx.getArticles();

                    loopArticles:
                    for (Article article : articles) {
                        if (!article.id.equals(itemId)) {
                            continue;
                        }
                        // The new tags are appended to the article's list, or become its list if
                        // it has none. addAll does not check for tags the article already has.
                        if (article.tags != null) {
                            article.tags.addAll(tags);
                        } else {
                            article.tags = tags;
                        }
                        break loopArticles;//结束循环
                    }

                    //刷新widgets
                    WidgetUtils.refreshWidgets(context);
                    //发出变化
                    BusProvider.getBus().post(new ArticleEvent());
                    BusProvider.getBus().post(new RefreshDrawerEvent());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Nothing changes locally here. A delete from syncArticleTags that succeeded
                    // earlier stays applied on both sides.
                    ToastUtils.showToast(context, R.string.get_data_fail);
                }
            });
        } catch (Exception e) {
            LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
        }
    }

    /**
     * 确认删除Tag 弹出对话框
     * @param tag
     */
    public static void confirmDeleteTag(final Context context, final Tag tag) {
        // The title is the delete label followed by the tag's label, and the positive button reads
        // OK.
        ThemedDialog dialog = DialogUtils.createTextDialog(context,
                context.getString(R.string.delete) + " " + tag.label,
                context.getString(android.R.string.ok)
        ).setContent(context.getString(R.string.delete_message)).build();

        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {

            @Override
            public void onPositive() {
                // The wait dialog is created only after the user confirms.
                final Dialog dialog = DialogUtils.createWaitDialog(context);
                try {
                    // The tag id is URL-encoded and appended directly to the tags prefix.
                    String url = ApiUrls.tagsPrefixUrl + URLEncoder.encode(tag.id, "utf-8");

                    ApiClient.delete(context, url, ApiClient.getAuthHeaders(context),
                            null, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            dialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                // Updates the database first, then the in-memory articles.
                                // Matching relies on Tag.equals through contains and remove.
                                removeTag(context, tag);
                                App apCtx = (App) context.getApplicationContext();
                                List<Article> articles = apCtx.getArticles();
                                for (Article article : articles) {//循环所有文章的标签
                                    //如果文章包含此标签,则将此标签删除
                                    if (article.tags != null && article.tags.contains(tag)) {
                                        article.tags.remove(tag);
                                    }
                                }
                                //发送变化的广播
                                BusProvider.getBus().post(new ArticleEvent());
                                BusProvider.getBus().post(new RefreshDrawerEvent());
                            } catch (SQLException e) {
                                LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ToastUtils.showToast(context, R.string.get_data_fail);
                        }

                        @Override
                        public void onFinish() {
                            // Runs after both success and failure.
                            dialog.dismiss();
                        }

                    });
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
                }
            }

            @Override
            public void onNegative() {

            }//删除对话框取消,无需实现

            @Override
            public void onNeutral() {

            }//无需实现

        });

        // Nothing is sent until the user picks the positive button.
        dialog.show();
    }

    /**
     * 将某标签下的文章标为已读状态
     * @param tag
     */
    public static void markTagRead(final Context context, String tag) {
        try {
            // A null or empty tag id returns without changing anything.
            if (TextUtils.isEmpty(tag)) {
                return;
            }

            // Local state and events are updated before the server call. A server failure only
            // shows a toast, and the articles stay read locally.
            // The unread ids of the articles that carry the tag.
            final List<String> itemIds = ArticleUtils.getUnreadArticleIdsByTag(context, tag);
            // Runs after the unread ids are collected into itemIds, which the server request below
            // sends.
            markTagArticlesRead(context, tag);//更新数据库
            App apCtx = (App) context.getApplicationContext();
            List<Article> articles = apCtx.getArticles();//得到文章列表
            for (Article article : articles) {//遍历所有文章
                if (article.tags != null && article.tags.size() > 0) {//如果文章存在标签对象
                    for (Tag t : article.tags) {//遍历文章的所有Tag
                        // Each matching article is set to read once, and the loop moves to the
                        // next article after the first matching tag.
                        if (t != null && t.id.equals(tag)) {//如果找到此Tag
                            article.unread = false;//此文章置为已读
                            break;//跳出遍历文章的Tag的循环
                        }
                    }
                }
            }

            BusProvider.getBus().post(new ArticleEvent());//post变化
            BusProvider.getBus().post(new RefreshDrawerEvent());
            WidgetUtils.refreshWidgets(context);//刷新Widgets

            // Sends the collected ids with action "markAsRead" on type "entries". If the list is
            // empty, the request still goes out.
            MarkEntriesRequest markEntriesRequest = new MarkEntriesRequest(itemIds, "markAsRead", "entries");
            StringEntity entity = new StringEntity(markEntriesRequest.toJson(), "utf-8");
            ApiClient.post(context, ApiUrls.markersUrl, ApiClient.getAuthHeaders(context),
                    entity, null, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {
                    // Posted after both success and failure so that listeners learn the request
                    // has ended.
                    BusProvider.getBus().post(new MarkReadFinishedEvent());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.showToast(context, R.string.get_data_fail);
                }

            });
        } catch (Exception e) {
            // An exception logged here, for example from building the entity, leaves any local
            // changes already made in place, and no request is sent.
            LogUtils.logErrorWithException("TagUtils", e.getMessage(), e);
        }
    }
}
