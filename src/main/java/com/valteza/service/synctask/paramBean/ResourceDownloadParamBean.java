/*
 * The parameters of a courseware download task, the source URL and the local destination, with all
 * behaviour inherited from DownloadParamBean.
 */
package com.valteza.service.synctask.paramBean;

import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;

/**
 * The download of a courseware. It is a plain download; its own class name keeps
 * DownloadReceiver from treating the file as an app to install.
 */
public class ResourceDownloadParamBean extends DownloadParamBean {

	/**
	 * The empty form is filled in later by parse, as getResParamBean does.
	 */
	public ResourceDownloadParamBean() {
		super();
	}

	public ResourceDownloadParamBean(String url, String destPath) {
		super(url, destPath);
	}
}
