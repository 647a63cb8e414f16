/*
 * Base fragment that swaps between three views, a progress indicator, a content container and a
 * network-error view, based on three flags. The setters change the flags and call updateViews,
 * which does nothing until onCreateView has found the views. So state set early, such as from
 * refresh() in onCreate, is applied when the views appear. onDestroyView detaches the content and
 * drops the view references so a later onCreateView starts from fresh views with the kept flags.
 */
package com.valteza.comm.test.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valteza.mlearning.R;

/**
 * A fragment that shows a loading indicator until its content is shown, and a network error
 * view that refreshes when tapped. Subclasses inflate their content in onCreateView, return
 * super.onCreateView(...), and hand the content to setContentView in onActivityCreated.
 * <p>Every method may be called before the views exist (refresh() runs from onCreate); the
 * state is then kept and applied once they do.</p>
 */
public class ProgressFragment extends Fragment {

	private View progressContainer;

	private ViewGroup contentContainer;

	private View networkErrorContainer;

	private View contentView;

	/**
	 * The three flags outlive the views; only the view fields are cleared in onDestroyView.
	 */
	private boolean contentShown;

	private boolean contentEmpty;

	private boolean networkError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.comm_fragment_progress, container, false);
		progressContainer = root.findViewById(R.id.comm_progress_container);
		contentContainer = (ViewGroup) root.findViewById(R.id.comm_content_container);
		networkErrorContainer = root.findViewById(R.id.comm_network_error_container);
		networkErrorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// The first view starts with the progress indicator; a view made again shows the state
		// the fragment was left in.
		updateViews();
		return root;
	}

	/**
	 * May run twice (some subclasses also call it from onViewCreated); it only applies the
	 * current state to the views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateViews();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the content so the same view can be added to a new container if the fragment's
		// view is made again.
		if (contentView != null && contentView.getParent() == contentContainer) {
			contentContainer.removeView(contentView);
		}
		// With progressContainer null, updateViews stops early until the next onCreateView.
		progressContainer = null;
		contentContainer = null;
		networkErrorContainer = null;
		contentView = null;
	}

	/**
	 * Sets the content, replacing the one set before.
	 */
	public void setContentView(View view) {
		// Only the old content that is actually in this container is removed.
		if (contentContainer != null && contentView != null
				&& contentView.getParent() == contentContainer) {
			contentContainer.removeView(contentView);
		}
		contentView = view;
		if (view == null || contentContainer == null) {
			return;
		}
		ViewParent parent = view.getParent();
		// A view still attached elsewhere is detached first, since adding a view that has a parent
		// throws.
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		contentContainer.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * true shows the content, false the progress indicator; either way the network error view
	 * is hidden.
	 */
	public void setContentShown(boolean shown) {
		contentShown = shown;
		// Showing either content or progress clears the error state.
		networkError = false;
		updateViews();
	}

	/**
	 * An empty content is not shown.
	 */
	public void setContentEmpty(boolean empty) {
		contentEmpty = empty;
		updateViews();
	}

	/**
	 * true shows only the network error view; tapping it calls refresh().
	 */
	public void setNetworkError(boolean error) {
		networkError = error;
		if (error) {
			// An error also clears contentShown, so setNetworkError(false) alone leaves the
			// progress indicator visible.
			contentShown = false;
		}
		updateViews();
	}

	/**
	 * Reloads the data; subclasses call super first. Hides the network error view, so the
	 * progress indicator shows while nothing is loaded.
	 */
	public void refresh() {
		// Only leaves the error state; it does not touch contentShown or contentEmpty.
		if (networkError) {
			setNetworkError(false);
		}
	}

	private void updateViews() {
		if (progressContainer == null) {
			return;
		}
		// The error view wins over everything. Without it, progress shows while contentShown is
		// false, and content shows when shown and not empty. So contentShown true with
		// contentEmpty true leaves all three hidden.
		networkErrorContainer.setVisibility(networkError ? View.VISIBLE : View.GONE);
		progressContainer.setVisibility(!networkError && !contentShown ? View.VISIBLE : View.GONE);
		contentContainer.setVisibility(!networkError && contentShown && !contentEmpty ? View.VISIBLE
				: View.GONE);
	}
}
