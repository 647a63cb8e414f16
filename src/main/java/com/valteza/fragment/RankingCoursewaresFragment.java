/*
 * Splits the courseware download ranking into pages for the inherited list: each load asks the
 * server for the top list up to the end of the wanted page and keeps only the entries past the
 * earlier pages.
 */
package com.valteza.fragment;

import com.valteza.api.bean.resource.ResourceItemBean;
import com.valteza.api.bean.resource.ResourceListResult;

import java.util.ArrayList;

/**
 * 课件排行（课程中心的第三个标签页）：按下载次数排列，每行显示所属分类
 */
public class RankingCoursewaresFragment extends ChoiceCoursewaresFragment {

	@Override
	protected boolean isRank() {
		return true;
	}

	/**
	 * getHotResources has no page parameter, only the number of top entries: a page is the part of
	 * the longer top list past the entries already shown.
	 */
	@Override
	protected ResourceListResult load(int page) {
		ResourceListResult result = resourceService.getHotResources(TYPE_COURSEWARE, page * PAGE_SIZE);
		if (result != null && result.data != null) {
			// Example with PAGE_SIZE 10 and page 2: 20 entries are asked for and indices 10 on are
			// kept; if only 15 come back, 5 remain, and with fewer than 10 the min makes from
			// equal the size, giving an empty page instead of an exception.
			int from = Math.min((page - 1) * PAGE_SIZE, result.data.size());
			result.data = new ArrayList<ResourceItemBean>(result.data.subList(from, result.data.size()));
		}
		return result;
	}

	/**
	 * The top list has no page figures: a full list means more may follow.
	 */
	@Override
	protected boolean hasMore() {
		// Example: on page 2 with PAGE_SIZE 10, more is reported only while the held list has at
		// least 20 entries.
		return resourceListResult != null && resourceListResult.data.size() >= page * PAGE_SIZE;
	}
}
