/*
 * Shows a ranked list of exam results, with one row per entry holding a round avatar, a name, a
 * score and a rank. On every bind, each entry's userId is compared with the signed-in user's id:
 * the user's own row is drawn in text_orange4 and all other rows in text_black. Data comes from
 * setResultRankListResult, after which the caller refreshes the list.
 */
package com.valteza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.bean.exam.ResultRankListResult.ResultRank;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.mlearning.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractUserService;

public class ResultRankingAdapter extends BaseAdapter{

	private Context context;
	private AbstractUserService userService;
	private ResultRankListResult resultRankListResult;

    /**
     * Both colors are resolved once in the constructor, so each bind only compares ids.
     */
    int otherColor;
    int myColor;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar style: cut round by BitmapUtils.toRoundBitmap, with face3 shown when the url is empty
	 * or the load fails.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.face3).showImageOnFail(R.drawable.face3).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(false)
			.displayer(new BitmapDisplayer() {
				@Override
				public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
					View view = imageAware.getWrappedView();
					if (view != null) {
                        imageAware.setImageBitmap(BitmapUtils.toRoundBitmap(bitmap));
					}

				}
			}).build();

	public ResultRankingAdapter(Context context) {
        this.context = context;
        this.userService = AbstractUserService.newInstance(context);
        
        otherColor = context.getResources().getColor(R.color.text_black);
        myColor = context.getResources().getColor(R.color.text_orange4);
	}
	
    
    @Override
    public int getCount() {
        // This is 0 until a result with data has been set.
        return resultRankListResult == null || resultRankListResult.data == null ? 0 : resultRankListResult.data.size();
    }
   
    @Override
    public ResultRank getItem(int position) {
    	// This needs data to be set, and the list asks only for positions below getCount, which is
    	// 0 otherwise.
    	return resultRankListResult.data.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ResultRank resultRank = getItem(position);
		
        ViewHolder viewHolder;
        if(convertView == null){
        	convertView = LayoutInflater.from(context).inflate(R.layout.exam_result_ranking_item, parent, false);
        	viewHolder = new ViewHolder();
        	viewHolder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
        	viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
        	viewHolder.tv_result = (TextView) convertView.findViewById(R.id.tv_result);
        	viewHolder.tv_ranking = (TextView) convertView.findViewById(R.id.tv_ranking);
        	convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        UserBean currentUser = userService.getCurrentUser();
		// This is -1 when nobody is signed in, and then only an entry whose userId is -1 would be
		// highlighted.
		int userId = currentUser == null ? -1 : currentUser.userId;
		
		int color;
        if(userId == resultRank.userId){
        	color = myColor;
        }else{
        	color = otherColor;
        }
		
		// The color is set on every bind because a recycled row may still carry the other color.
		viewHolder.tv_nickname.setTextColor(color);
        viewHolder.tv_result.setTextColor(color);
        viewHolder.tv_ranking.setTextColor(color);
        
        imageLoader.displayImage(resultRank.userPic, viewHolder.iv_face, options);
        // A null name shows as empty text instead of "null".
        viewHolder.tv_nickname.setText(resultRank.userName == null ? "" : resultRank.userName);
        // scorePercent is shown with the 分 suffix, and denseRank is shown as a bare number.
        viewHolder.tv_result.setText(resultRank.scorePercent + "分");
        viewHolder.tv_ranking.setText(resultRank.denseRank + "");
        return convertView;
    }

    class ViewHolder{
        ImageView iv_face;
        TextView tv_nickname;
        TextView tv_ranking;
        TextView tv_result; 
    }


	public ResultRankListResult getResultRankListResult() {
		return resultRankListResult;
	}


	/**
	 * Does not refresh the list, so the caller has to call notifyDataSetChanged afterwards.
	 */
	public void setResultRankListResult(ResultRankListResult resultRankListResult) {
		this.resultRankListResult = resultRankListResult;
	}
}
