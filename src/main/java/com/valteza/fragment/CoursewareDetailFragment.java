/*
 * Shows the courseware named by the coursewareId argument: its details, collect and download
 * buttons, and a paged list of comments below a header view. refresh fetches the courseware, the
 * first comment page and the collect state in one background call and applies them together;
 * moreComments appends further comment pages. The download button follows the tasks of a sync
 * helper, whose observer calls updateDownloadButton on every change. collect and comment send
 * their requests in the background, then update the view or show a toast when the answer comes,
 * checking first that the views or the activity still exist.
 */
package com.valteza.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.ValtezaConfig;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.ResourceItemBean;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractResourceService;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.OpenActivityHelper;

import java.util.concurrent.Callable;

/**
 * 课件详情：课件信息、收藏、下载或播放、评论列表与评论框。参数 "coursewareId"。
 */
public class CoursewareDetailFragment extends ProgressFragment
		implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * The courseware sourceType, as getCollects sends its third argument.
	 */
	private static final int TYPE_COURSEWARE = 1;
	/**
	 * Page size for comments.
	 */
	private static final int PAGE_SIZE = 10;

	private ResourceService resourceService;
	private AbstractUserService userService;
	private SyncTaskHelper syncTaskHelper;
	private CommentAdapter commentAdapter;

	private View contentView;
	private PullToRefreshListView pullToRefreshListView;
	private ImageView iv_icon;
	private TextView tv_name;
	private TextView tv_category;
	private TextView tv_download_count;
	private TextView tv_memo;
	private TextView tv_no_comment;
	private Button btn_collect;
	private Button btn_download;
	private RatingBar rb_grade;
	private EditText et_comment;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.courseware).showImageOnFail(R.drawable.courseware)
			.cacheInMemory(true).cacheOnDisc(true).build();

	/**
	 * The loaded courseware. Null means no successful load, and onClick then ignores every button.
	 */
	private ResourceItemBean resource;
	/**
	 * Comments loaded so far; a failed comment load keeps the previous list.
	 */
	private CommentListResult commentListResult;
	/**
	 * Whether the current user has collected this courseware; collect flips it only after the
	 * server accepts.
	 */
	private boolean collected;
	/**
	 * A download was asked for and its task does not exist yet (the service looks up the path first).
	 */
	private boolean downloadRequested;
	/**
	 * Last comment page held; moreComments asks for commentPage + 1.
	 */
	private int commentPage = 1;
	private boolean createView = false;

	private int getCoursewareId() {
		// Without arguments the id is 0.
		return getArguments() != null ? getArguments().getInt("coursewareId") : 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		userService = AbstractUserService.newInstance(getActivity());
		// The helper is looked up from the activity under the service name "synctask_service" and
		// cast, so the hosting activity must answer to that name.
		syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
		commentAdapter = new CommentAdapter(getActivity());
		// Download changes update the button only while the fragment is attached, its views exist
		// and the courseware is loaded.
		syncTaskHelper.registerDownloadObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (isAdded() && createView && hasData()) {
					updateDownloadButton();
				}
			}
		});
		// Starts loading before views exist; onActivityCreated draws whatever has already arrived.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.course_detail, container, false);
		pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
		View header = inflater.inflate(R.layout.course_detail_header, null);
		iv_icon = (ImageView) header.findViewById(R.id.course_iv_detail_icon);
		tv_name = (TextView) header.findViewById(R.id.course_tv_detail_name);
		tv_category = (TextView) header.findViewById(R.id.course_tv_detail_category);
		tv_download_count = (TextView) header.findViewById(R.id.course_tv_detail_download_count);
		tv_memo = (TextView) header.findViewById(R.id.course_tv_detail_memo);
		tv_no_comment = (TextView) header.findViewById(R.id.course_tv_no_comment);
		btn_collect = (Button) header.findViewById(R.id.course_btn_collect);
		btn_collect.setOnClickListener(this);
		btn_download = (Button) header.findViewById(R.id.course_btn_download);
		btn_download.setOnClickListener(this);
		rb_grade = (RatingBar) contentView.findViewById(R.id.course_rb_grade);
		et_comment = (EditText) contentView.findViewById(R.id.course_et_comment);
		contentView.findViewById(R.id.course_btn_comment_send).setOnClickListener(this);
		// The header scrolls with the comments and, being added as not selectable, takes no taps.
		pullToRefreshListView.getRefreshableView().addHeaderView(header, null, false);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(commentAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		return resource != null;
	}

	private boolean hasMoreComments() {
		// Example: dataCount 23 with 10 comments held gives true, enabling pull-up for page 2.
		return commentListResult != null && commentListResult.dataCount > commentListResult.data.size();
	}

	/**
	 * What one load brings: the courseware, the first comment page and whether the user collected it.
	 */
	private static class Detail {
		ResourceResult resourceResult;
		CommentListResult comments;
		boolean collected;
	}

	@Override
	public void refresh() {
		super.refresh();
		// Only a first or failed load hides the content; a pull refresh leaves the details
		// showing.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		// The id is read on the UI thread before the background call starts.
		final int coursewareId = getCoursewareId();
		AsyncHelper.getInstance().async(new Callable<Detail>() {
			@Override
			public Detail call() throws Exception {
				Detail detail = new Detail();
				UserBean user = userService.getCurrentUser();
				// -1 is sent as the user id when nobody is logged in.
				detail.resourceResult = resourceService.getResource(user == null ? -1 : user.userId, coursewareId);
				// Comments and collects are fetched only after the courseware load succeeded;
				// otherwise they stay null and false.
				if (detail.resourceResult != null && detail.resourceResult.resultCode == 0) {
					detail.comments = resourceService.getComments(coursewareId, 1, PAGE_SIZE);
					if (user != null) {
						// All collects are requested as one page of Integer.MAX_VALUE rows, and
						// the loop sets collected if any row has this id; further matches leave it
						// true.
						ResourceListResult collects = resourceService.getCollects(1, Integer.MAX_VALUE, TYPE_COURSEWARE);
						if (collects != null && collects.data != null) {
							for (ResourceItemBean item : collects.data) {
								detail.collected |= item.id == coursewareId;
							}
						}
					}
				}
				return detail;
			}
		}, new AsyncHelper.UIRunnable<Detail>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(Detail t) {
				// Success needs a non-null result, resultCode 0 and data; anything else clears
				// resource, and updateView then shows the network error.
				if (t != null && t.resourceResult != null && t.resourceResult.resultCode == 0 && t.resourceResult.data != null) {
					resource = t.resourceResult.data;
					collected = t.collected;
					// A failed comment load keeps the comments and commentPage held before, so the
					// page count still matches the rows.
					if (t.comments != null && t.comments.resultCode == 0 && t.comments.data != null) {
						commentListResult = t.comments;
						commentPage = 1;
					}
				} else {
					resource = null;
				}
				// Cleared on every reload, so updateDownloadButton reads the task state fresh.
				downloadRequested = false;
				updateView();
			}
		});
	}

	private void moreComments() {
		// Without comments there is nothing to extend, but updateView still ends the pull-up
		// spinner.
		if (commentListResult == null) {
			updateView();
			return;
		}
		final int coursewareId = getCoursewareId();
		AsyncHelper.getInstance().async(new Callable<CommentListResult>() {
			@Override
			public CommentListResult call() throws Exception {
				return resourceService.getComments(coursewareId, commentPage + 1, PAGE_SIZE);
			}
		}, new AsyncHelper.UIRunnable<CommentListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(CommentListResult t) {
				// A failed page leaves commentPage alone, so the next pull-up asks for the same
				// page again.
				if (t != null && t.resultCode == 0 && t.data != null && commentListResult != null) {
					commentPage++;
					commentListResult.data.addAll(t.data);
					commentListResult.dataCount = t.dataCount;
				}
				updateView();
			}
		});
	}

	private void updateView() {
		if (!createView) {
			return;
		}
		// Runs first so a spinner stops on every outcome.
		pullToRefreshListView.onRefreshComplete();
		if (hasData()) {
			ImageLoader.getInstance().displayImage(resource.imgUrl, iv_icon, options);
			tv_name.setText(resource.name);
			// The category line falls back to the temporary_none text when the courseware has no
			// eduData.
			tv_category.setText(getString(R.string.belong_to_category)
					+ (resource.eduData == null ? getString(R.string.temporary_none) : resource.eduData.name));
			tv_download_count.setText(getString(R.string.course_download_count, resource.downloadCount));
			tv_memo.setText(resource.memo);
			btn_collect.setText(collected ? R.string.exam_cancelCollect : R.string.exam_collect);
			updateDownloadButton();
			commentAdapter.commentListResult = commentListResult;
			commentAdapter.notifyDataSetChanged();
			// The no-comment note lives in the header, so it stays visible when the list has no
			// rows.
			tv_no_comment.setVisibility(commentAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			// Pull-up is allowed only while the server reports more comments than are held.
			pullToRefreshListView.setMode(hasMoreComments() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			setContentEmpty(false);
			setContentShown(true);
		} else {
			setContentEmpty(true);
			setNetworkError(true);
		}
	}

	/**
	 * The download task of this courseware, or null.
	 */
	private SyncTaskInfo getDownloadTask() {
		// Asks the service for task info for this id and takes the entry for the same id; a task
		// in state INVALID counts as none.
		SyncTaskInfo info = resourceService.getSyncTaskInfo(getCoursewareId()).get(getCoursewareId());
		return info == null || info.state == SyncTask.State.INVALID.getValue() ? null : info;
	}

	private static boolean isFinished(SyncTaskInfo info) {
		// Finished means stopped with progress of 100 or more; a task stopped earlier is not
		// finished.
		return info.state == SyncTask.State.STOP.getValue() && info.progress >= 100;
	}

	private static boolean isRunning(SyncTaskInfo info) {
		// Waiting tasks count as running, so the button stays disabled from queueing until the
		// end.
		return info.state == SyncTask.State.WAIT.getValue() || info.state == SyncTask.State.RUNNING.getValue();
	}

	private void updateDownloadButton() {
		SyncTaskInfo info = getDownloadTask();
		if (info != null) {
			// Once the task exists, its state takes over from the waiting flag, which is cleared.
			downloadRequested = false;
		}
		if (info == null) {
			// Between the click and the task appearing, the button shows the waiting text and
			// stays disabled, blocking a second request.
			btn_download.setText(downloadRequested ? R.string.course_download_waiting : R.string.course_download);
			btn_download.setEnabled(!downloadRequested);
		} else if (isFinished(info)) {
			btn_download.setText(R.string.course_play);
			btn_download.setEnabled(true);
		} else if (isRunning(info)) {
			btn_download.setText(getString(R.string.course_downloading, info.progress));
			btn_download.setEnabled(false);
		} else {
			// Stopped before the end, or failed.
			btn_download.setText(R.string.course_download_again);
			btn_download.setEnabled(true);
		}
	}

	/**
	 * Shows the login screen when nobody is logged in.
	 */
	private boolean checkLogin() {
		// Returns false after opening login, and callers then skip their action.
		if (userService.getCurrentUser() == null) {
			Toast.makeText(getActivity(), R.string.course_login_first, Toast.LENGTH_SHORT).show();
			OpenActivityHelper.login(getActivity());
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Taps before a successful load are ignored, since every action needs resource.
		if (!hasData()) {
			return;
		}
		switch (v.getId()) {
		case R.id.course_btn_collect:
			if (checkLogin()) {
				collect();
			}
			break;
		case R.id.course_btn_download:
			SyncTaskInfo info = getDownloadTask();
			// A finished download plays from its task's destination path, with no login check.
			if (info != null && isFinished(info)) {
				OpenActivityHelper.playVideo(getActivity(), resource.name,
						resourceService.getResParamBean(info).getDestPath(), resource.id);
			} else if (checkLogin()) {
				// A stopped or failed task is replaced by a new one.
				if (info != null) {
					// The old task is stopped before it is deleted, and only then is the new
					// download requested.
					syncTaskHelper.stopTask(info);
					syncTaskHelper.deleteTask(info);
				}
				// The destination is the configured courseware folder, then a {resName}
				// placeholder, then the VideoSuffix text.
				resourceService.download(resource.id, 1, ValtezaConfig.getInstance().getCoursewareDownloadPath()
						+ "{resName}." + getString(R.string.VideoSuffix), resource.name);
				// The button stays in its waiting state until the observer reports the new task.
				downloadRequested = true;
				updateDownloadButton();
			}
			break;
		case R.id.course_btn_comment_send:
			comment();
			break;
		default:
			break;
		}
	}

	private void collect() {
		// The state at click time decides between collect and cancel; on success the field takes
		// the opposite value.
		final boolean cancel = collected;
		final int coursewareId = resource.id;
		// Disabled during the request, so a second tap cannot send another request based on the
		// same old state.
		btn_collect.setEnabled(false);
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return cancel ? resourceService.cancelCollect(coursewareId) : resourceService.collect(coursewareId);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(Result t) {
				boolean ok = t != null && t.resultCode == 0;
				if (ok) {
					collected = !cancel;
				}
				// The button is touched only while the views exist, and the toast is shown only
				// while the fragment is attached.
				if (createView) {
					btn_collect.setEnabled(true);
					btn_collect.setText(collected ? R.string.exam_cancelCollect : R.string.exam_collect);
				}
				if (getActivity() != null) {
					Toast.makeText(getActivity(), !ok ? R.string.course_collect_fail
							: cancel ? R.string.course_cancel_collect_success : R.string.course_collect_success,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void comment() {
		final String content = et_comment.getText().toString().trim();
		// The rating is cut to an int, so 0.5 stars becomes 0 and is rejected below.
		final int grade = (int) rb_grade.getRating();
		if (content.length() == 0) {
			Toast.makeText(getActivity(), R.string.course_comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (grade < 1) {
			Toast.makeText(getActivity(), R.string.course_comment_grade, Toast.LENGTH_SHORT).show();
			return;
		}
		final int coursewareId = resource.id;
		// The dialog cannot be cancelled; onPreExecute shows it and run dismisses it first,
		// whatever the answer.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.comment_summbit));
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// Without a logged-in user the comment is sent anonymously.
				return userService.getCurrentUser() == null ? resourceService.anonymousComment(coursewareId, content, grade)
						: resourceService.comment(coursewareId, content, grade);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			@Override
			public void onPreExecute() {
				progressDialog.show();
			}

			@Override
			public void run(Result t) {
				progressDialog.dismiss();
				// Once detached, nothing more is shown.
				if (getActivity() == null) {
					return;
				}
				if (t != null && t.resultCode == 0) {
					Toast.makeText(getActivity(), R.string.comment_summbit_success, Toast.LENGTH_SHORT).show();
					if (createView) {
						et_comment.setText("");
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
					}
					// Reloads the courseware and the first comment page, replacing any comment
					// pages appended before.
					refresh();
				} else {
					Toast.makeText(getActivity(), R.string.comment_summbit_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		moreComments();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Answers arriving after this are stored but not drawn until views exist again.
		createView = false;
	}

	/**
	 * Rows of the comment list: the commenter's picture and name, the time, the grade and the text.
	 */
	private static class CommentAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final DisplayImageOptions faceOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.face3).showImageOnFail(R.drawable.face3)
				.cacheInMemory(true).cacheOnDisc(true).build();
		private CommentListResult commentListResult;

		CommentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows while nothing is loaded.
			return commentListResult != null && commentListResult.data != null ? commentListResult.data.size() : 0;
		}

		@Override
		public CommentListResult.Item getItem(int position) {
			return commentListResult.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Comments have no id here, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.course_comment_item, parent, false);
			}
			// Every field is set on each bind because rows are reused; a missing name shows the
			// anonymous text and a missing time shows an empty string.
			CommentListResult.Item item = getItem(position);
			ImageLoader.getInstance().displayImage(item.userPic,
					(ImageView) convertView.findViewById(R.id.course_iv_comment_face), faceOptions);
			((TextView) convertView.findViewById(R.id.course_tv_comment_user)).setText(
					item.userName == null || item.userName.length() == 0
							? inflater.getContext().getString(R.string.course_anonymous) : item.userName);
			((TextView) convertView.findViewById(R.id.course_tv_comment_time)).setText(
					item.createTime == null ? "" : item.createTime.getTimeStr());
			((RatingBar) convertView.findViewById(R.id.course_rb_comment_score)).setRating(item.score);
			((TextView) convertView.findViewById(R.id.course_tv_comment_content)).setText(item.content);
			return convertView;
		}
	}
}
