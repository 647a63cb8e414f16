/*
 * Lets the current user view and edit profile fields. onViewCreated wires the menu rows to onClick
 * and calls updateView, which fills the avatar, username, name, sex and unit from the user
 * service's current user. Sex is picked in a dialog, saved with updateUserData on a background
 * call, and the label is rewritten on success. The avatar path runs from the picker dialog to the
 * camera or album, then into timestamped cache files for crop, optional compression and upload,
 * and finally back to updateView. Renaming opens RenameFragment in ContainerActivity and reads the
 * new name back in onActivityResult under RENAME_CODE.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.Result;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.mlearning.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractUserService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class EditUserInfoFragment extends Fragment implements View.OnClickListener{
	AbstractUserService userService;
	Camera camera;
	/**
	 * Set in onViewCreated; updateView does nothing while it is false, so getView() is only
	 * searched once the layout exists.
	 */
	private boolean createView = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar options: the face drawable is shown for a missing or failed URL. The custom displayer
	 * rounds each loaded bitmap, pads it by 2 pixels on every side and passes it with the decoded
	 * face_border bitmap to BitmapUtils.createBitmap.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.face)
	.showImageOnFail(R.drawable.face)
	.displayer(new BitmapDisplayer() {	
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			// The wrapped view supplies the Resources needed to decode the border, so a null view
			// skips display entirely.
			View view = imageAware.getWrappedView();
			if(view != null){
				imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap),new int[]{2,2,2,2}), BitmapFactory.decodeResource(view.getResources(), R.drawable.face_border)));			
			}		
		}
	})
	.build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both collaborators come from the host activity; the cast below requires that
		// getSystemService("camera_service") on that activity returns a Camera.
		userService = AbstractUserService.newInstance(getActivity());
		camera = (Camera) getActivity().getSystemService("camera_service");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_userinfo, container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.menu_face).setOnClickListener(this);
		view.findViewById(R.id.menu_name).setOnClickListener(this);
		view.findViewById(R.id.menu_sex).setOnClickListener(this);
		view.findViewById(R.id.menu_area).setOnClickListener(this);
		// Must be set before updateView runs, or the first fill would be skipped.
		createView = true;
		updateView();
	}
	
	/**
	 * With no current user, only the default face is set and the text fields keep their layout
	 * values. Sex code 1 maps to man, 2 to woman and any other value to notFilled. A null or empty
	 * unit shows notFilled, while a null username or name shows an empty string.
	 */
	private void updateView() {
		if(createView){
			View view = getView();
			UserBean userBean = userService.getCurrentUser();
			ImageView iv_face = (ImageView)view.findViewById(R.id.iv_face);
			if(userBean == null){
				iv_face.setImageResource(R.drawable.face);
				return;
			}else{
				imageLoader.displayImage(userBean.picUrl, iv_face, options);
			}
			((TextView)view.findViewById(R.id.tv_username)).setText(userBean.userName == null ? "":userBean.userName);
			((TextView)view.findViewById(R.id.tv_name)).setText(userBean.name == null ? "":userBean.name);
			((TextView)view.findViewById(R.id.tv_sex)).setText(userBean.sex == 1?R.string.man:(userBean.sex == 2?R.string.woman:R.string.notFilled));
			((TextView)view.findViewById(R.id.tv_area)).setText((userBean.unit == null || "".equals(userBean.unit))?getString(R.string.notFilled):userBean.unit);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_face:
			uploadFace();
			break;
		case R.id.menu_name:
			Intent intent = new Intent(getActivity(),ContainerActivity.class);
			intent.putExtra("title", getString(R.string.rename));
			intent.putExtra("className", RenameFragment.class.getName());
			// The result returns through onActivityResult with RENAME_CODE.
			startActivityForResult(intent, RENAME_CODE);
			break;
		case R.id.menu_sex:
			chooseSex();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a sex picker on the shared activity_dialog2 frame. The choosesex content is inflated
	 * into its content container, the box matching the current label is pre-checked, and the
	 * cancel control and llyt_panel are hidden. Touching outside does not close it.
	 */
	private void chooseSex(){
		new Dialog(getActivity(),R.style.MyTransparent){
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()){
				case R.id.dialog_top_cance:
					dismiss();
					break;
				case R.id.man:
					// Choices 1 and 2 go to the int overload, which saves them in the background;
					// the dialog closes at once without waiting for the result.
					chooseSex(1);
					dismiss();
					break;
				case R.id.woman:
					chooseSex(2);
					dismiss();
					break;
				}
				}
			};
			public void show() {
				setCanceledOnTouchOutside(false);
				setContentView(R.layout.activity_dialog2);
				getLayoutInflater().inflate(R.layout.dialog_content_choosesex, (ViewGroup)findViewById(R.id.content),true);
				((TextView)findViewById(R.id.dialog_title)).setText(R.string.sex);
				findViewById(R.id.man).setOnClickListener(onClickListener);
				findViewById(R.id.woman).setOnClickListener(onClickListener);
				// Pre-selection compares the displayed tv_sex text with the man and woman strings,
				// so it reflects whatever updateView or the last successful save wrote there.
				String sex = ((TextView)getView().findViewById(R.id.tv_sex)).getText().toString();
				if(getString(R.string.man).equals(sex)){
					((CheckBox)findViewById(R.id.cbox_man)).setChecked(true);
				}else if(getString(R.string.woman).equals(sex)){
					((CheckBox)findViewById(R.id.cbox_woman)).setChecked(true);
				}
				
				findViewById(R.id.dialog_top_cance).setOnClickListener(onClickListener);
				findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
				findViewById(R.id.llyt_panel).setVisibility(View.GONE);
				super.show();
			};
		}.show();
	}
	
	/**
	 * Sends only the sex field to updateUserData, with every other argument null, on a background
	 * call. onPreExecute shows a non-cancelable progress dialog, and run dismisses it on the UI
	 * side. A null result or nonzero resultCode counts as failure and leaves the label unchanged.
	 * Success rewrites tv_sex with the same 1/2 mapping as updateView.
	 */
	private void chooseSex(final int sex){
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return userService.updateUserData(null, null, null, null, sex);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			ProgressDialog progressDialog = new ProgressDialog(getActivity()){
				public void show() {
					setCancelable(false);
					setMessage("更新中...");
					super.show();
				};
			};
			@Override
			public void run(Result t) {
				progressDialog.dismiss();
				if(t == null || t.resultCode != 0){
					Toast.makeText(getActivity(), "更新失败", Toast.LENGTH_LONG).show();				
				}else {
					Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_LONG).show();
					((TextView)getView().findViewById(R.id.tv_sex)).setText(sex == 1?R.string.man:(sex == 2?R.string.woman:R.string.notFilled));
				}
			}

			public void onPreExecute() {
				progressDialog.show();
			}
		});
	}
	
	/**
	 * Same dialog frame as the sex picker, but touching outside closes it. Take-picture passes 0
	 * and album passes 1 to uploadFace(int).
	 */
	private void uploadFace(){
		new Dialog(getActivity(),R.style.MyTransparent){
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()){
				case R.id.dialog_top_cance:
					dismiss();
					break;
				case R.id.tv_takePicture:
					uploadFace(0);
					dismiss();
					break;
				case R.id.tv_photoAlbum:
					uploadFace(1);
					dismiss();
					break;
				}
				}
			};
			public void show() {
				setCanceledOnTouchOutside(true);
				setContentView(R.layout.activity_dialog2);
				getLayoutInflater().inflate(R.layout.dialog_content_choosepic, (ViewGroup)findViewById(R.id.content),true);
				((TextView)findViewById(R.id.dialog_title)).setText(R.string.modifyFace);
				findViewById(R.id.tv_takePicture).setOnClickListener(onClickListener);
				findViewById(R.id.tv_photoAlbum).setOnClickListener(onClickListener);
				
				findViewById(R.id.dialog_top_cance).setOnClickListener(onClickListener);
				findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
				findViewById(R.id.llyt_panel).setVisibility(View.GONE);
				super.show();
			};
		}.show();
	}
	
	/**
	 * All three files share one timestamp T with second resolution in the configured cache
	 * directory: IMG_T.jpg receives the picked photo, IMG_WS_T.jpg the crop, and IMG_WS_YS_T.jpg
	 * the compressed copy. The runnable chains crop, size check and upload.
	 */
	private void uploadFace(final int form) {
		File mediaStorageDir = new File(ValtezaConfig.getInstance().getCachePath());
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		final File photoFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");  
		final File croppedFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_WS_"+ timeStamp + ".jpg");
		final File compressedFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_WS_YS_"+ timeStamp + ".jpg");
		final Runnable runnable = new Runnable() {
			// Uploads the given path in the background behind a non-cancelable progress dialog. On
			// success, updateView reloads the avatar from the current user's picUrl. A null result
			// or nonzero resultCode only shows a failure toast.
			private void _upload(final String filePath){
				AsyncHelper.getInstance().async(new Callable<Result>() {
					@Override
					public Result call() throws Exception {
						return userService.uploadFace(filePath);
					}
				}, new AsyncHelper.UIRunnable<Result>() {
					ProgressDialog progressDialog = new ProgressDialog(getActivity()){
						public void show() {
							setCancelable(false);
							setMessage("上传头像中...");
							super.show();
						};
					};
					@Override
					public void run(Result t) {
						progressDialog.dismiss();
						if(t == null || t.resultCode != 0){
							Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_LONG).show();				
						}else {
							Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_LONG).show();
							updateView();
						}
					}
	
					public void onPreExecute() {
						progressDialog.show();
					}
				});
			}
			@Override
			public void run() {
				// Runs after the photo is saved to photoFile; the crop is written to croppedFile.
				camera.crop(photoFile.getPath(), croppedFile.getPath(), 1, 1, 0, 0, new Runnable() {					
					@Override
					public void run() {
						// cropped images over 256 KB are compressed before upload
						if(croppedFile.length()>256 * 1024){
							// The compressed copy in compressedFile is uploaded instead of the crop.
							camera.compress(croppedFile.getPath(), compressedFile.getPath(), 50, new Runnable() {								
								@Override
								public void run() {
									_upload(compressedFile.getPath());
								}
							}, null);	
						}else{
							_upload(croppedFile.getPath());
						}
					}
				}, null);
			}
		};
		// Form 0 reads from the camera and any other value from the album; both calls receive the
		// same runnable and photoFile path.
		if(form == 0){
			camera.getPhotoFromCamera(photoFile.getPath(), runnable, null);			
		}else{
			camera.choosePhotoFromAlbum(photoFile.getPath(), runnable, null);			
		}
	}
	
	/**
	 * Request code shared by startActivityForResult in onClick and the switch in onActivityResult.
	 */
	final static int RENAME_CODE = 111;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case RENAME_CODE:
			// Only RESULT_OK updates the label, and the new text is read from the name extra, so
			// the rename screen has to return it under that key.
			if(resultCode == Activity.RESULT_OK){
				((TextView)getView().findViewById(R.id.tv_name)).setText(data.getStringExtra("name"));
			}
			break;
		}
	}
	
}
