/*
 * Feeds a StickyListHeaders list with a post's attachments followed by its replies, drawing each
 * row as a chat-style bubble and playing voice attachments through the AudioPlay service taken
 * from the context. Positions below getCount1 are attachments under header 0, and the rest are
 * replies under header 1, read from the reply list in reverse. Callers set the post and reply
 * results and then refresh the list. Voice rows take two passes: binding asks AudioPlay to prepare
 * the file, progress hands the path to handler, and handler caches the duration and rebinds, after
 * which a tap can play it. playingPath marks the clip whose icon animates.
 */
package com.valteza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.api.bean.bbs.PostResult;
import com.valteza.api.bean.bbs.ReplyBean;
import com.valteza.api.bean.bbs.ReplyListResult;
import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.mlearning.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.ExpressionUtil;
import com.valteza.tools.FaceTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * One adapter instance handles clicks on every voice bubble and receives the prepare progress and
 * stop events from AudioPlay, so playback state lives in fields rather than in rows.
 */
public class PostReplyAdapter extends BaseAdapter implements StickyListHeadersAdapter, AudioPlay.PrepareListener, View.OnClickListener, AudioPlay.StopListener {
    private final Context mContext;
    private AudioPlay audioPlay;
    private LayoutInflater mInflater;
    private AbstractUserService userService;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private SimpleDateFormat simpleDateFormat;

    private PostResult postResult;
    private ReplyListResult replyListResult;

    private DisplayImageOptions options;
    private DisplayImageOptions myImageOptions;
    private DisplayImageOptions otherImageOptions;

    public PostReplyAdapter(Context context) {
        mContext = context;
        // The context has to return an AudioPlay for this name, because prepare, play, stop and
        // getDuration are all later called on it.
        this.audioPlay = (AudioPlay) context.getSystemService("audioplay_service");
        mInflater = LayoutInflater.from(context);
        userService = AbstractUserService.newInstance(context);
        // Used for every reply time; note the two spaces between the date part and the time part.
        simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
        // Avatar style: the picture is cut round, padded by 2 px on each side and then combined
        // with the face3_border drawable by BitmapUtils.createBitmap. face3 is shown for an empty
        // or failed url, and nothing is drawn once the wrapped view is no longer available.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.face3).showImageOnFail(R.drawable.face3).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(false)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        View view = imageAware.getWrappedView();
                        if (view != null) {
                            imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils
                                    .addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2, 2, 2, 2}),
                                    BitmapFactory.decodeResource(
                                            view.getResources(), R.drawable.face3_border
                                    )));
                        }
                    }
                }).build();
        // Image style for the current user's picture attachments, with a corner radius of 10. It
        // differs from otherImageOptions only in its placeholder drawable.
        myImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_img1)
                .showImageForEmptyUri(R.drawable.default_img1).showImageOnFail(R.drawable.default_img1).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(false)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        View view = imageAware.getWrappedView();
                        if (view != null) {
                            imageAware.setImageBitmap(BitmapUtils.toRoundCorner(bitmap, 10));
                        }
                    }
                }).build();
        otherImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_img2)
                .showImageForEmptyUri(R.drawable.default_img2).showImageOnFail(R.drawable.default_img2).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(false)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        View view = imageAware.getWrappedView();
                        if (view != null) {
                            imageAware.setImageBitmap(BitmapUtils.toRoundCorner(bitmap, 10));
                        }
                    }
                }).build();
    }

    /**
     * Number of post attachments, or 0 while the post, its data or its attachment list is null, so
     * the list can bind before the post has loaded.
     */
    public int getCount1() {
        return postResult == null || postResult.data == null || postResult.data.attachList == null ? 0 : postResult.data.attachList.size();
    }

    /**
     * Number of replies, with the same null guard for a reply result that has not loaded yet.
     */
    public int getCount2() {
        return replyListResult == null || replyListResult.data == null ? 0 : replyListResult.data.size();
    }

    @Override
    public int getCount() {
        return getCount1()  + getCount2();
    }

    @Override
    public ReplyBean getItem(int position) {
        ReplyBean replyBean;
        // An attachment position gets a fresh ReplyBean that wraps that one attachment and carries
        // the post author's icon, so getView can draw it like a reply. Reply positions count back
        // from the end: with 2 attachments and 3 replies, position 2 reads data index 2 and
        // position 4 reads index 0.
        if (getHeaderId(position) == 0) {
            replyBean = new ReplyBean();
            replyBean.attachList.add(postResult.data.attachList.get(position));
            replyBean.replyPeopleIcon = postResult.data.userIcon;
        } else {
            replyBean = replyListResult.data.get(getCount() - position - 1);
        }
        return replyBean;
    }

    @Override
    public long getItemId(int position) {
        // Uses the same reversed index as replies: with a count of 5, position 0 gets id 4 and
        // position 4 gets id 0.
        return getCount() - position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReplyBean item = getItem(position);

        final ViewHolder holder;
        // The audio bubble's click listener is attached only when a row is inflated; recycled rows
        // reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.news_item_reply, parent, false);
            holder = new ViewHolder();
            holder.iv_me = (ImageView) convertView.findViewById(R.id.iv_me);
            holder.iv_other = (ImageView) convertView.findViewById(R.id.iv_other);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);

            holder.llyt_audio = convertView.findViewById(R.id.llyt_audio);
            holder.iv_audio = (ImageView) convertView.findViewById(R.id.iv_audio);
            holder.tv_audio = (TextView) convertView.findViewById(R.id.tv_audio);
            holder.llyt_audio.setOnClickListener(this);

            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_reply_content);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_reply_date);
            holder.view_me = convertView.findViewById(R.id.view_me);
            holder.llyt_content = (LinearLayout) convertView.findViewById(R.id.llyt_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UserBean me = userService.getCurrentUser();
        // This is -1 when nobody is signed in, and then the own-bubble style below applies only to
        // rows whose replyPeople is -1.
        int myId = me == null ? -1 : me.userId;
        // Own rows show iv_me, view_me and the green bubble with white text, while other rows show
        // iv_other and the gray bubble with text_black3. Attachment rows (header 0) hide the
        // avatar in both cases.
        if (item.replyPeople == myId) {
            holder.iv_me.setVisibility(getHeaderId(position) == 0 ? View.GONE : View.VISIBLE);
            holder.iv_other.setVisibility(View.GONE);
            holder.view_me.setVisibility(View.VISIBLE);

            imageLoader.displayImage(item.replyPeopleIcon, holder.iv_me, options);

            holder.llyt_content.setBackgroundResource(R.drawable.new_comment_green_bg);
            holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.text_white));
            holder.tv_audio.setTextColor(mContext.getResources().getColor(R.color.text_white));
            holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.text_white));
        } else {
            holder.iv_me.setVisibility(View.GONE);
            holder.iv_other.setVisibility(getHeaderId(position) == 0 ? View.GONE : View.VISIBLE);
            holder.view_me.setVisibility(View.GONE);

            imageLoader.displayImage(item.replyPeopleIcon, holder.iv_other, options);
            holder.llyt_content.setBackgroundResource(R.drawable.new_comment_gray_bg);
            holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.text_black3));
            holder.tv_audio.setTextColor(mContext.getResources().getColor(R.color.text_black3));
            holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.text_black3));
        }
        {
            // A recycled row may still hold another clip's running animation, so it is rewound to
            // frame 0 and stopped before rebinding. The cast expects iv_audio to hold an
            // AnimationDrawable or nothing.
            AnimationDrawable ad = (AnimationDrawable) holder.iv_audio.getDrawable();
            if(ad != null) {
                ad.selectDrawable(0);
                ad.stop();
            }
        }
        // Only the first attachment is drawn, and any attachment hides the text view.
        if (item.attachList.size() > 0) {
            holder.tv_content.setVisibility(View.GONE);
            if ("image".equals(item.attachList.get(0).type)) {
                holder.llyt_audio.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                // The picture style follows the replier: myImageOptions for the user's own rows
                // and otherImageOptions for everyone else.
                imageLoader.displayImage(item.attachList.get(0).url, holder.iv_image, item.replyPeople == myId ? myImageOptions : otherImageOptions);
            } else if ("3gp".equals(item.attachList.get(0).type)) {
                holder.iv_image.setVisibility(View.GONE);
                holder.llyt_audio.setVisibility(View.VISIBLE);
                // The animation drawable is set again on each bind and is started only for the
                // clip whose url equals playingPath, which onClick sets.
                holder.iv_audio.setImageResource(item.replyPeople == myId ? R.drawable.commu_speakleft_anim : R.drawable.commu_speakright_anim);
                AnimationDrawable ad = (AnimationDrawable) holder.iv_audio.getDrawable();
                if(item.attachList.get(0).url != null && item.attachList.get(0).url.equals(playingPath))
                    ad.start();

                // The tag holds the url only once the duration is cached, and onClick plays it.
                // Until then, each bind asks the player to prepare the file again and leaves the
                // tag empty, which onClick ignores.
                if (getAudioTime(item.attachList.get(0).url) != null) {
                    // Shows whole seconds followed by ″, so a cached "7" becomes 7″.
                    holder.tv_audio.setText(getAudioTime(item.attachList.get(0).url) + "″");
                    holder.llyt_audio.setTag(item.attachList.get(0).url);
                } else {
                    prepareAudio(item.attachList.get(0).url);
                    // This label has no number while the duration is still unknown.
                    holder.tv_audio.setText("″");
                    holder.llyt_audio.setTag("");
                }
            }
        } else {
            holder.llyt_audio.setVisibility(View.GONE);
            holder.iv_image.setVisibility(View.GONE);
            holder.tv_content.setVisibility(View.VISIBLE);
            // Rows without attachments show replyContent as text, run through ExpressionUtil with
            // the FaceTools.zhengze pattern.
            holder.tv_content.setText(ExpressionUtil.getExpressionString(mContext, item.replyContent, FaceTools.zhengze));
        }

        // Date(long) reads replyTime as milliseconds since the epoch.
        holder.tv_date.setText(simpleDateFormat.format(new Date(item.replyTime)));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.community_reply_head, null);
        }
        // Header id 0 is titled postAttach and id 1 is titled user_comment. A recycled header view
        // only has its title replaced.
        if (getHeaderId(position) == 0) {
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(R.string.postAttach);
        } else {
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(R.string.user_comment);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Attachments come first and share header 0, and every later position is a reply under
        // header 1. With 2 attachments, positions 0 and 1 get 0 and position 2 onward gets 1.
        return position < getCount1() ? 0 : 1;
    }

    /**
     * Holds the views of one news_item_reply row, looked up once and kept in the row's tag.
     */
    class ViewHolder {
        ImageView iv_me;
        ImageView iv_other;
        ImageView iv_image;
        View llyt_audio;
        ImageView iv_audio;
        TextView tv_audio;
        LinearLayout llyt_content;
        TextView tv_content;
        TextView tv_date;
        View view_me;
    }

    public ReplyListResult getReplyListResult() {
        return replyListResult;
    }

    /**
     * Does not refresh the list, so the caller has to call notifyDataSetChanged afterwards.
     */
    public void setReplyListResult(ReplyListResult replyListResult) {
        this.replyListResult = replyListResult;
    }

    public PostResult getPostResult() {
        return postResult;
    }

    /**
     * As with setReplyListResult, the attachment section and the header split change only after
     * the caller refreshes.
     */
    public void setPostResult(PostResult postResult) {
        this.postResult = postResult;
    }

    /**
     * Holds the durations of prepared voice clips, keyed by url, as whole seconds in strings.
     * handler writes to it and getAudioTime reads from it.
     */
    Map<String, String> audioTimeMap = new HashMap<String, String>();

    private String getAudioTime(String path) {
        return audioTimeMap.get(path);
    }

    /**
     * Asks AudioPlay to load the clip with this adapter as listener, and progress then reports how
     * far loading has got.
     */
    private void prepareAudio(String path) {
        audioPlay.prepare(path, this);
    }

    @Override
    public void progress(String path, int total) {
        // Only a total of 100 or more counts as ready. Posting to handler moves the caching and
        // list refresh onto the thread that created the adapter.
        if(total >= 100) {

            Message msg = new Message();
            msg.obj = path;
            handler.sendMessage(msg);
        }
    }
    /**
     * Url of the clip now playing, or null. onClick sets it and stop clears it.
     */
    String playingPath = null;
    @Override
    public void onClick(View v) {
        // An empty or missing tag means the duration is not known yet, so the tap does nothing.
        if(v.getTag() == null || "".equals(v.getTag()))
            return;

        // A tap on the playing clip asks AudioPlay to stop and leaves playingPath unchanged here;
        // stop() is where it becomes null.
        if(playingPath != null && playingPath.equals(v.getTag().toString())) {
            audioPlay.stop(null);
            return;
        }

        // Otherwise the tapped clip becomes the playing one, and the refresh starts its icon
        // animation while the rebind rewinds all the others.
        playingPath = v.getTag().toString();
        audioPlay.play(playingPath, this);
        notifyDataSetChanged();
    }
    /**
     * Handler() binds to the looper of the thread that creates the adapter. Each message carries a
     * path, and its duration in ms is divided by 1000 with integer division, so 7500 ms is cached
     * as "7" before the rows rebind to show it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String path = msg.obj.toString();
            audioTimeMap.put(path, (audioPlay.getDuration(path) / 1000L) + "");
            notifyDataSetChanged();
        }
    };

    @Override
    public void stop() {
        // AudioPlay calls this when playback stops. With playingPath null, the url comparison in
        // getView fails for every row, so no animation restarts on rebind.
        playingPath = null;
        notifyDataSetChanged();
    }
}
