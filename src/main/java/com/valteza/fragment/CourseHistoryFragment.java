/*
 * Shows download records as an expandable list of groups and children, with an edit mode for
 * deleting several items and a per-group "download all" action. onCreate builds the adapter and a
 * download observer, then starts an asynchronous fetch through refresh; updateView draws the
 * result only while the view exists, which createView tracks. The title-bar edit button switches
 * the list between CHOICE_MODE_NONE, where a child click opens the detail screen, and
 * CHOICE_MODE_MULTIPLE, where a lazily inflated bottom panel offers delete. The delete and
 * download-all confirmations go through DialogActivity and come back to onActivityResult, told
 * apart by request code.
 */
package com.valteza.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.DialogActivity;
import com.valteza.adapter.CoursewareHistoryAdapter;
import com.valteza.api.bean.resource.DownRecordListResult;
import com.valteza.callback.CourseCallBack;
import com.valteza.callback.MenuCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;
import com.valteza.tools.OpenActivityHelper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 课件列表
 * 
 */
public class CourseHistoryFragment extends ProgressFragment implements ExpandableListView.OnChildClickListener, MenuCallBack, View.OnClickListener {
	/**
	 * Result of the last getDownRecord call. It is null until the first fetch returns, and hasData
	 * treats null as "not loaded".
	 */
	private DownRecordListResult recordListResult;
	private ExpandableListView eplv_history;
	private CoursewareHistoryAdapter myAdapter;
	private View rightMenu;
	private View panelView;
	private SyncTaskHelper syncTaskHelper;
	/**
	 * Taken from the parent fragment first, then from the host activity. It stays null if neither
	 * implements the interface.
	 */
	private CourseCallBack.IsCanDelete isCanDelete;
	private ResourceService resourceService;
	private View contentView;
	/**
	 * True only between onActivityCreated and onDestroyView. refresh and updateView check it so
	 * they never touch ProgressFragment's content views before they exist or after they are gone.
	 */
	private boolean createView=false;
	/**
	 * Request code for the download-all confirmation. The delete confirmation uses 1001, so
	 * onActivityResult can tell the two dialogs apart.
	 */
	private final int DOWNLOAD_REQUEST_CODE=1111;
	private TitleBar titleBar;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Fragment fragment=getParentFragment();
		// The parent fragment wins when both it and the activity implement IsCanDelete, because
		// the activity is checked only while isCanDelete is still null.
		if(fragment!=null && fragment instanceof CourseCallBack.IsCanDelete){
			isCanDelete=(CourseCallBack.IsCanDelete) fragment;
		}
		if(isCanDelete==null && activity instanceof CourseCallBack.IsCanDelete){
			isCanDelete=(CourseCallBack.IsCanDelete) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained by a custom service name through the activity's getSystemService and cast to
		// SyncTaskHelper.
		syncTaskHelper=(SyncTaskHelper) getActivity().getSystemService("synctask_service");
		resourceService=AbstractResourceService.newInstance(getActivity());
		// The adapter callbacks read this fragment's panelView, rightMenu and titleBar, so those
		// fields must be set before the callbacks that use them run.
		myAdapter = new CoursewareHistoryAdapter(getActivity(),true) {
			@Override
			public void startActivity(SyncTaskInfo syncTaskInfo,int groupPosition,int childPosition) {
				// Plays the child's file from the destination path that the resource service
				// records for its sync task.
				OpenActivityHelper.playVideo(getActivity(), getChild(groupPosition, childPosition).fileName,
						resourceService.getResParamBean(syncTaskInfo).getDestPath(),
						getChild(groupPosition, childPosition).id);
			}

			@Override
			public void download(int groupPosition, int childPosition) {
				// The destination is the configured courseware folder plus "{resName}." and the
				// video suffix string. The placeholder is handed to resourceService.download
				// unchanged.
				resourceService.download(getId(groupPosition, childPosition),1,ValtezaConfig.getInstance().getCoursewareDownloadPath()+"{resName}."+getString(R.string.VideoSuffix),
						getChild(groupPosition, childPosition).fileName);
			}

			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				super.onCheckedChanged(buttonView, isChecked);
				// Runs after super has updated the selection, and keeps the delete button enabled
				// exactly while at least one id is marked for deletion.
				if (myAdapter.getDeleteIds().size() > 0) {
					panelView.findViewById(R.id.tv_book_delete).setEnabled(true);
				} else {
					panelView.findViewById(R.id.tv_book_delete).setEnabled(false);
				}
			}

			@Override
			public void deleteSuccess() {
				// Leaves edit mode after a delete: it hides the panel, resets the button label to
				// edit and returns the list to plain click mode.
				panelView.setVisibility(View.GONE);
				((TextView) rightMenu.findViewById(R.id.tv_book_history_edit)).setText(getResources().getString(R.string.edit));
				eplv_history.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
				myAdapter.notifyDataSetChanged();
			}

			@Override
			public void setTitleDeleteState(String title) {
				if(titleBar!=null){
					titleBar.setTitle(title);
				}
			}
			/**
			 * 是否下载整个课程列表
			 * @param groupPosition
			 */
			@Override
			public void downloadAllTip(int groupPosition){
				// Stores the group so onActivityResult knows which group to download, because the
				// dialog result carries only the pressed button.
				CourseHistoryFragment.this.groupPosition=groupPosition;
				DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
				dialog.title = getString(R.string.alert);
				dialog.content = getString(R.string.you_ensure_download)+getString(R.string.all_courseware);
				dialog.positive = getString(R.string.ensure);
				dialog.negative = getString(R.string.cance);
				Intent intent = new Intent(getActivity(), DialogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("dialogStringBean", dialog);
				intent.putExtra("showDialogIcon", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, DOWNLOAD_REQUEST_CODE);
			}
		};
		
		 // On every download change this re-reads sync info for the adapter's item ids. The data
		 // is always updated, but the redraw is skipped while the fragment is not added.
		 syncTaskHelper.registerDownloadObserver(new DataSetObserver() {
			 @Override
			public void onChanged() {
				 myAdapter.setSyncTaskInfos(resourceService.getSyncTaskInfo(myAdapter.getItemIds()));
				 if(isAdded()){
					 myAdapter.notifyDataSetChanged();
				 }
			}
		 });
		 // Starts loading in onCreate, before any view exists. If the result arrives while
		 // createView is false, updateView does nothing with it.
		 refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// contentView is kept for later setContentView calls. super.onCreateView returns
		// ProgressFragment's own layout, which hosts it.
		contentView=inflater.inflate(R.layout.fragment_book_history, container, false);
		eplv_history = (ExpandableListView) contentView.findViewById(R.id.eplv_book_history);
		eplv_history.setAdapter(myAdapter);
		eplv_history.setOnChildClickListener(this);
		eplv_history.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
		// Inflated without a parent because createMenu attaches it to the title bar, not to this
		// fragment's view.
		rightMenu = inflater.inflate(R.layout.book_history_right_menu, null);
		rightMenu.findViewById(R.id.tv_book_history_edit).setOnClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Installs the list layout in the progress container. createView is set only after this,
		// so updateView can assume the container exists.
		setContentView(contentView);
		createView=true;
	}
	
	private boolean hasData(){
		return recordListResult!=null;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Shows the loading state only when nothing has been loaded yet. When older data is
		// already shown, a refresh replaces it without a spinner.
		if(createView && !hasData()){
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<DownRecordListResult>() {
			@Override
			public DownRecordListResult call() throws Exception {
				// Requests page 1 with Integer.MAX_VALUE as the page size, so the whole record
				// list comes back in one call.
				return resourceService.getDownRecord(1,1, Integer.MAX_VALUE);
			}
		}, new AsyncHelper.UIRunnable<DownRecordListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(DownRecordListResult result) {
				// Stored even when no view exists, so the data survives view recreation.
				recordListResult=result;
				updateView();
			}
		});
	}
	
	private void updateView(){
		if(createView){
			if(hasData()){
				// Null or empty data replaces the content with the "no downloads" view, and the
				// adapter keeps whatever rows it had before; data puts the list back.
				if(recordListResult.data==null || recordListResult.data.size()<=0){
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_category_null, null);
        			((TextView) view.findViewById(R.id.tv_null_content)).setText(R.string.you_have_no_download_any_courseware);
					setContentView(view);
				}else{
					setContentView(contentView);
					myAdapter.setRecordListResult(recordListResult);
					myAdapter.setSyncTaskInfos(resourceService.getSyncTaskInfo(myAdapter.getItemIds()));
					myAdapter.notifyDataSetChanged();
				}
				setContentEmpty(false);
				setContentShown(true);
			}else{
				// A null result from the fetch is shown as a network error.
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		createView=false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// 是否在编辑状态
		if (eplv_history.getChoiceMode() == ExpandableListView.CHOICE_MODE_NONE) {
			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			intent.putExtra("className", CoursewareDetailFragment.class.getName());
			intent.putExtra("showHomeBtn", true);
			intent.putExtra("title", getString(R.string.courseware_detail));
			
			Bundle bundle = new Bundle();
			// The adapter's long child id is narrowed to int, which is the type of the
			// coursewareId extra.
			bundle.putInt("coursewareId", (int) myAdapter.getChildId(groupPosition, childPosition));
			intent.putExtra("bundleExtra1", bundle);
			startActivity(intent);
		} else {
			if (myAdapter.getDeleteIds().size() > 0) {
				panelView.findViewById(R.id.tv_book_delete).setEnabled(true);
			} else {
				panelView.findViewById(R.id.tv_book_delete).setEnabled(false);
			}
		}
		// The click is always reported as handled.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_book_history_edit: // 编辑
			String text = ((TextView) v).getText().toString();
			// Edit mode is detected by comparing the button's label with the edit string, so the
			// label itself holds the mode.
			if (text.equals(getString(R.string.edit))) {
				((TextView) v).setText(R.string.cance);
				// The bottom panel is a ViewStub inflated on first use. Later entries into edit
				// mode only make it visible again.
				if (panelView == null) {
					ViewStub vStub = (ViewStub) contentView.findViewById(R.id.vs_bottom);
					panelView = vStub.inflate();
					panelView.findViewById(R.id.tv_book_delete).setOnClickListener(this);
				} else {
					panelView.setVisibility(View.VISIBLE);
				}
				// The delete button starts disabled each time edit mode begins, because nothing is
				// checked yet.
				panelView.findViewById(R.id.tv_book_delete).setEnabled(false);
				eplv_history.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
			} else {
				((TextView) v).setText(R.string.edit);
				if (panelView != null)
					panelView.setVisibility(View.GONE);
				// Choices are cleared before leaving multi-choice mode so no check state carries
				// into the next edit session.
				eplv_history.clearChoices();
				eplv_history.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
			}
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_book_delete: // 删除
			DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
			dialog.title = getString(R.string.delete_courseware);
			dialog.content = getString(R.string.you_want_delete_courseware_really);
			dialog.positive = getString(R.string.delete);
			dialog.negative = getString(R.string.cance);
			Intent intent = new Intent(getActivity(), DialogActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("dialogStringBean", dialog);
			intent.putExtras(bundle);
			// Request code 1001 marks the delete confirmation in onActivityResult.
			startActivityForResult(intent, 1001);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (1001 == requestCode && DialogActivity.RESULT_CODE == resultCode) {
			// Button 0 is the positive button. A missing extra gives -1, which falls to default
			// and does nothing.
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0: // 点击了确定按钮
				myAdapter.delete();
				break;
			default:
				break;
			}
		}
		// Download-all uses the group position that downloadAllTip stored before opening the
		// dialog.
		if (DOWNLOAD_REQUEST_CODE == requestCode && DialogActivity.RESULT_CODE == resultCode) {
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0: // 点击了确定按钮
				startDownload(groupPosition);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Stays -1 until downloadAllTip records a group.
	 */
	private int groupPosition=-1;
	private void startDownload(int groupPosition){
		this.groupPosition=groupPosition;
		// Returns early if the records were never loaded.
		if(recordListResult==null){
			return;
		}
		List<DownRecordListResult.Resource> list=recordListResult.data.get(groupPosition).list;
		DownRecordListResult.Resource resource=null;
		// For each resource in the group, an existing sync task is stopped and deleted before a
		// new download is queued. A group of three resources, one half-downloaded, therefore
		// yields three fresh downloads.
		for(int i=0;i<list.size();i++){
			resource=list.get(i);
			@SuppressWarnings("rawtypes")
			SyncTaskInfo syncTaskInfo=resourceService.getSyncTaskInfo(resource.id).get(resource.id);
			if(syncTaskInfo!=null){
				syncTaskHelper.stopTask(syncTaskInfo);
				syncTaskHelper.deleteTask(syncTaskInfo);
			}
			resourceService.download(resource.id, 1, ValtezaConfig.getInstance().getCoursewareDownloadPath()+"{resName}."+getString(R.string.VideoSuffix),
					resource.fileName);
		}
	}

	@Override
	public void createMenu(TitleBar titleBar) {
		// Kept so the adapter's setTitleDeleteState can change the title while deleting.
		this.titleBar=titleBar;
		titleBar.addRightMenu(rightMenu);
	}


	@Override
	public void destroyMenu(TitleBar titleBar) {
		titleBar.removeRightMenu(rightMenu);
	}
}
