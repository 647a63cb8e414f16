/*
 * Shows every reply to one news item. onCreate reads the item passed under
 * NewDetailActivity.NEWBEAN, connects the list to CommentAdapter with tv_empty as its empty view,
 * and calls load once. load asks NewsService for all replies off the UI thread and, on success,
 * replaces items before notifying the adapter. tv_empty serves as either the failure message or
 * the no-comment message, depending on which text load set last.
 */
package com.valteza.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.api.bean.news.NewsReplyListResult;
import com.valteza.api.bean.news.TitleBarItemListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.mlearning.R;
import com.valteza.service.NewsService;
import com.valteza.service.impl.AbstractNewsService;
import com.valteza.tools.ExpressionUtil;
import com.valteza.tools.FaceTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 评论列表：列出"newBean"新闻的全部回复。
 */
public class NewCommentActivity extends BaseFragmentActivity {
    private NewsService newsService;
    private TitleBarItemListResult.Data data;
    /**
     * Starts as an empty list, so the adapter reports 0 rows before load answers. load swaps in
     * the server's list instead of copying into this one.
     */
    private List<NewsReplyListResult.Item> items = new ArrayList<NewsReplyListResult.Item>();
    /**
     * The adapter reads items through the outer instance on every call, so the swap in load is
     * seen after notifyDataSetChanged.
     */
    private CommentAdapter myAdapter = new CommentAdapter();
    private TextView tv_empty;
    /**
     * Replies with no picture, or whose download fails, show face3; no memory or disk caching is
     * requested.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.face3)
            .showImageOnFail(R.drawable.face3)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_comment_list);
        ((TitleBar) getSystemService("titlebar_service")).setTitle(getString(R.string.news_comment_title));
        newsService = AbstractNewsService.newInstance(this);
        data = (TitleBarItemListResult.Data) getIntent().getSerializableExtra(NewDetailActivity.NEWBEAN);

        ListView listView = (ListView) findViewById(R.id.listView);
        tv_empty = (TextView) findViewById(R.id.news_comment_empty);
        // The empty view shows whenever items is empty, which covers the wait as well as failure
        // and a reply list with nothing in it.
        listView.setEmptyView(tv_empty);
        listView.setAdapter(myAdapter);
        load();
    }

    private void load() {
        AsyncHelper.getInstance().async(new Callable<NewsReplyListResult>() {
            @Override
            public NewsReplyListResult call() throws Exception {
                // One page holding every reply, as ExchageStroreFragment loads its categories.
                return newsService.getNewsReplyList(data.id, 1, Integer.MAX_VALUE);
            }
        }, new AsyncHelper.UIRunnable<NewsReplyListResult>() {
            @Override
            public void run(NewsReplyListResult t) {
                // On failure items stays as it was (empty on the first load), and the empty view
                // shows the failure text.
                if (t == null || t.resultCode != 0 || t.data == null) {
                    tv_empty.setText(R.string.news_comment_fail);
                } else {
                    items = t.data;
                    tv_empty.setText(R.string.course_no_comment);
                }
                // Called on both paths, so the list reads items again and the empty view's
                // visibility is updated.
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPreExecute() {
            }
        });
    }

    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public NewsReplyListResult.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // getItem has no bounds check; positions come only from the ListView, which stays
            // within getCount.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the inflated row is reused; the child views are looked up again on every call,
            // unlike the ViewHolder in CategoryExamsAdapter.
            if (convertView == null) {
                convertView = LayoutInflater.from(NewCommentActivity.this).inflate(
                        R.layout.news_comment_item, parent, false);
            }
            NewsReplyListResult.Item item = getItem(position);
            // Every call, including on a recycled row, asks for the current reply's picture, so
            // the image follows the row's new content.
            ImageLoader.getInstance().displayImage(item.userPic,
                    (ImageView) convertView.findViewById(R.id.news_comment_face), options);
            ((TextView) convertView.findViewById(R.id.news_comment_name)).setText(item.userName);
            ((TextView) convertView.findViewById(R.id.news_comment_time)).setText(
                    item.createTime == null ? "" : item.createTime.getTimeStr());
            // Replies written with the emoticon panel hold face codes such as f_static_012.
            ((TextView) convertView.findViewById(R.id.news_comment_content)).setText(
                    ExpressionUtil.getExpressionString(NewCommentActivity.this,
                            item.content == null ? "" : item.content, FaceTools.zhengze));
            return convertView;
        }
    }
}
