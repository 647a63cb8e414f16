/*
 * Serializable category node referencing its parent by parentId, with a leaf flag stored as an
 * int.
 */
package com.valteza.api.bean.resource;

import java.io.Serializable;

public class CategoryBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String imgUrl;
	public int parentId;
	public String memo;
	public int isLeaf;
	public String name;
	public int id;
	public int examPaperCnt;
}
