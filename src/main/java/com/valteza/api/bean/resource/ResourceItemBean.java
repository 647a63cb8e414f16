/*
 * A plain serializable record with no logic; eduData holds the courseware's CategoryBean.
 */
package com.valteza.api.bean.resource;

import java.io.Serializable;

/**
 * One courseware with its category.
 */
public class ResourceItemBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public CategoryBean eduData;
	public String imgUrl;
	public String name;
	public String memo;
	public int downloadCount;
}
