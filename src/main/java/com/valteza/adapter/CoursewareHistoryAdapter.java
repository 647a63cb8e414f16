/*
 * Drives an expandable list of downloaded coursewares: groups come from recordListResult.data,
 * child rows from each group's list, and each row's download state from syncTaskInfos, keyed by
 * the courseware id. Every getGroupView and getChildView first reads the parent list's choice mode
 * through followMode, so entering or leaving the edit state takes effect as rows are drawn. In the
 * edit state the row checkboxes fill deleteIds through onCheckedChanged, and delete() acts on that
 * set before calling deleteSuccess. Neither setter calls notifyDataSetChanged, so the list redraws
 * only when the caller asks.
 */
package com.valteza.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valteza.api.bean.resource.DownRecordListResult;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 课件下载记录：分组为课程，子项为课件，显示下载状态，可下载、播放、全部下载，编辑（多选）状态下可勾选删除。
 * The list's CHOICE_MODE_MULTIPLE is the edit state; the rows read it from their parent.
 * Members a subclass inside a fragment may call unqualified are kept private (see the hooks below).
 */
public abstract class CoursewareHistoryAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener {
	private final Context mContext;
	private final LayoutInflater inflater;
	private final ResourceService resService;
	/**
	 * Whether rows offer download and play, and groups "download all".
	 */
	private final boolean showDownload;
	private DownRecordListResult recordListResult;
	/**
	 * Keyed by courseware id and empty at first, so every row reads as not downloaded until
	 * setSyncTaskInfos. The caller's array is stored as given, so delete() also removes entries
	 * from it.
	 */
	private SparseArray<SyncTaskInfo> syncTaskInfos = new SparseArray<SyncTaskInfo>();
	/**
	 * Ids of the checked coursewares.
	 */
	private final Set<Integer> deleteIds = new HashSet<Integer>();
	/**
	 * The edit state the rows were last drawn in.
	 */
	private boolean multipleMode = false;

	/**
	 * One listener serves all groups. The group position comes from the button's tag, which
	 * getGroupView resets on every bind because group views are recycled.
	 */
	private final View.OnClickListener downloadAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			downloadAllTip((Integer) v.getTag());
		}
	};

	/**
	 * The tag is the {group, child} pair set in getChildView. The button is hidden while a task
	 * waits or runs, so a click finds either no task, a finished one, or a stopped or failed one.
	 */
	private final View.OnClickListener childActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int[] position = (int[]) v.getTag();
			SyncTaskInfo info = syncTaskInfos.get(getId(position[0], position[1]));
			// Finished means STOP with progress of at least 100 (see isFinished). Anything else
			// falls through to a fresh download.
			if (info != null && isFinished(info)) {
				startActivity(info, position[0], position[1]);
			} else {
				// A stopped or failed task is replaced by a new download.
				SyncTaskHelper helper = (SyncTaskHelper) mContext.getSystemService("synctask_service");
				if (info != null) {
					// Stop first, then remove the task, the same order delete() uses.
					helper.stopTask(info);
					helper.deleteTask(info);
				}
				download(position[0], position[1]);
			}
		}
	};

	public CoursewareHistoryAdapter(Context context, boolean showDownload) {
		this.mContext = context;
		this.showDownload = showDownload;
		inflater = LayoutInflater.from(context);
		// resService is used only by delete(), to look up current task records and their file
		// paths.
		resService = AbstractResourceService.newInstance(context);
	}

	/**
	 * A finished courseware was chosen: play it.
	 */
	public abstract void startActivity(SyncTaskInfo syncTaskInfo, int groupPosition, int childPosition);

	/**
	 * Start downloading the courseware of the row.
	 */
	public abstract void download(int groupPosition, int childPosition);

	/**
	 * delete() has removed the checked downloads.
	 */
	public abstract void deleteSuccess();

	/**
	 * The title for the edit state (the number checked), or the screen's own title when the edit ends.
	 */
	public abstract void setTitleDeleteState(String title);

	/**
	 * The "download all" button of a group was pressed.
	 */
	public abstract void downloadAllTip(int groupPosition);

	public void setRecordListResult(DownRecordListResult recordListResult) {
		this.recordListResult = recordListResult;
		List<Integer> ids = new ArrayList<Integer>();
		for (int id : getItemIds()) {
			ids.add(id);
		}
		// Drops checks for coursewares no longer listed: with deleteIds {3, 7} and new ids {3, 5},
		// deleteIds becomes {3}. This relies on the assignment above, since getItemIds walks the
		// new data.
		deleteIds.retainAll(ids);
	}

	public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
		this.syncTaskInfos = syncTaskInfos;
	}

	/**
	 * The ids of all coursewares in the list.
	 */
	public int[] getItemIds() {
		// Walks groups in order, then their children in order. An id listed in two groups appears
		// twice, and with no data the array is empty.
		List<Integer> ids = new ArrayList<Integer>();
		for (int g = 0; g < getGroupCount(); g++) {
			for (int c = 0; c < getChildrenCount(g); c++) {
				ids.add(getId(g, c));
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	public Collection<Integer> getDeleteIds() {
		// Returns the live set, not a copy: later checks, unchecks and delete() show through it,
		// and changes made by the caller reach the adapter.
		return deleteIds;
	}

	/**
	 * Stops and removes the download tasks of the checked coursewares and deletes their files.
	 */
	public void delete() {
		SyncTaskHelper helper = (SyncTaskHelper) mContext.getSystemService("synctask_service");
		// The set is copied to an array because getSyncTaskInfo takes int[]. Task records are read
		// fresh from resService, not from syncTaskInfos.
		int[] ids = new int[deleteIds.size()];
		int i = 0;
		for (Integer id : deleteIds) {
			ids[i++] = id;
		}
		SparseArray<SyncTaskInfo> infos = resService.getSyncTaskInfo(ids);
		for (int id : ids) {
			SyncTaskInfo info = infos.get(id);
			if (info != null) {
				// The path is read while the task still exists, before stopTask and deleteTask. A
				// null path skips the file removal, and the result of File.delete is ignored.
				String path = resService.getResParamBean(info).getDestPath();
				helper.stopTask(info);
				helper.deleteTask(info);
				if (path != null) {
					new File(path).delete();
				}
			}
			// Runs even when no task was found, so the row redraws as not downloaded.
			syncTaskInfos.remove(id);
		}
		// Clearing before deleteSuccess means the callback sees an empty selection. With nothing
		// checked, the callback still runs.
		deleteIds.clear();
		deleteSuccess();
	}

	/**
	 * The resource id of a row, the id the download is made for.
	 */
	public int getId(int groupPosition, int childPosition) {
		// Same value as getChildId, but as an int; it is the key into syncTaskInfos and deleteIds.
		return getChild(groupPosition, childPosition).id;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the courseware id set in getChildView; a box without one is ignored.
		Integer id = (Integer) buttonView.getTag();
		if (id == null) {
			return;
		}
		// Because deleteIds is a set, a repeated check or uncheck is harmless. The title then
		// shows the new size; with two rows checked it shows the count 2.
		if (isChecked) {
			deleteIds.add(id);
		} else {
			deleteIds.remove(id);
		}
		setTitleDeleteState(mContext.getString(R.string.course_selected_count, deleteIds.size()));
	}

	@Override
	public int getGroupCount() {
		// Zero when nothing has been set yet or the data list is null. The other accessors assume
		// positions below these counts.
		return recordListResult == null || recordListResult.data == null ? 0 : recordListResult.data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<DownRecordListResult.Resource> list = getGroup(groupPosition).list;
		// A group with a null list has no child rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public DownRecordListResult.Data getGroup(int groupPosition) {
		return recordListResult.data.get(groupPosition);
	}

	@Override
	public DownRecordListResult.Resource getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroup(groupPosition).id;
	}

	/**
	 * The courseware id of a row.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static boolean isFinished(SyncTaskInfo info) {
		// A STOP task counts as finished only at progress 100 or more. STOP at 100 shows as
		// downloaded and plays; STOP at 40 shows as stopped at 40 and offers download again.
		return info.state == SyncTask.State.STOP.getValue() && info.progress >= 100;
	}

	/**
	 * Follows the list's edit state: entering or leaving it clears the checks and sets the title.
	 */
	private void followMode(ViewGroup parent) {
		// A parent that is not an AbsListView, or a list in any other choice mode, means the
		// normal state.
		boolean multiple = parent instanceof AbsListView
				&& ((AbsListView) parent).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;
		// Acts only on a change, so drawing many rows in one mode clears the checks once. The
		// title becomes the count 0 on entry and the screen title on exit.
		if (multiple != multipleMode) {
			multipleMode = multiple;
			deleteIds.clear();
			setTitleDeleteState(multiple ? mContext.getString(R.string.course_selected_count, 0) : screenTitle());
		}
	}

	/**
	 * The title the screen was opened with (ContainerActivity's "title" extra).
	 */
	private String screenTitle() {
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			String title = activity.getIntent().getStringExtra("title");
			// Without the extra, the activity's own title is used; a Context that is not an
			// Activity gives an empty title.
			return title != null ? title : String.valueOf(activity.getTitle());
		}
		return "";
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Must come first so the visibility below uses the current mode.
		followMode(parent);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.course_history_group, parent, false);
		}
		DownRecordListResult.Data group = getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.course_tv_group_name)).setText(
				mContext.getString(R.string.course_group_name, group.name, getChildrenCount(groupPosition)));
		View downloadAll = convertView.findViewById(R.id.course_btn_download_all);
		// Download all shows only when downloads are offered, the list is not in the edit state
		// and the group has at least one row.
		downloadAll.setVisibility(showDownload && !multipleMode && getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
		downloadAll.setTag(groupPosition);
		downloadAll.setOnClickListener(downloadAllListener);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		followMode(parent);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.course_history_child, parent, false);
		}
		DownRecordListResult.Resource resource = getChild(groupPosition, childPosition);
		SyncTaskInfo info = syncTaskInfos.get(resource.id);

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.course_cb_child);
		// The listener is removed before restoring the checked state of a recycled box. Otherwise
		// setChecked would fire onCheckedChanged, changing deleteIds under the previous row's tag
		// and rewriting the title.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setTag(resource.id);
		checkBox.setChecked(deleteIds.contains(resource.id));
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setVisibility(multipleMode ? View.VISIBLE : View.GONE);

		((TextView) convertView.findViewById(R.id.course_tv_child_name)).setText(resource.fileName);

		TextView state = (TextView) convertView.findViewById(R.id.course_tv_child_state);
		TextView action = (TextView) convertView.findViewById(R.id.course_btn_child_action);
		boolean running = false;
		// No task, or an INVALID one, reads as not downloaded. The finished test must come before
		// the plain STOP branch, since a finished task is also in STOP state; any state not
		// matched below counts as failed.
		if (info == null || info.state == SyncTask.State.INVALID.getValue()) {
			info = null;
			state.setText(R.string.course_not_downloaded);
			action.setText(R.string.course_download);
		} else if (isFinished(info)) {
			state.setText(R.string.course_downloaded);
			action.setText(R.string.course_play);
		} else if (info.state == SyncTask.State.WAIT.getValue() || info.state == SyncTask.State.RUNNING.getValue()) {
			// Waiting and running rows show progress only, and their action stays hidden.
			running = true;
			state.setText(mContext.getString(R.string.course_downloading, info.progress));
		} else if (info.state == SyncTask.State.STOP.getValue()) {
			state.setText(mContext.getString(R.string.course_download_stopped, info.progress));
			action.setText(R.string.course_download_again);
		} else {
			state.setText(R.string.course_download_failed);
			action.setText(R.string.course_download_again);
		}
		action.setVisibility(showDownload && !multipleMode && !running ? View.VISIBLE : View.GONE);
		// A new pair is made on every bind, since a recycled row takes a new position.
		action.setTag(new int[] { groupPosition, childPosition });
		action.setOnClickListener(childActionListener);
		return convertView;
	}
}
