/*
 * SyncTaskManager's Run builds a bean through its no-arg constructor, fills it through parse and
 * then calls execute with a copy of the task. The manager copies that copy's progress back to the
 * stored task.
 */
package com.valteza.comm.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

/**
 * The parameters and the work of a sync task. SyncTaskInfo.setParamBean stores the bean's class
 * name and its Gson form (transient fields, such as a Context, are left out); the task runner
 * re-creates the bean with its no-arg constructor and parse(param), then calls execute.
 */
public abstract class ParamBean {

	/**
	 * Fills this bean's fields from the Gson form that SyncTaskInfo.setParamBean stored. Fields
	 * missing from param keep their values.
	 */
	public void parse(String param) {
		if (param == null) {
			return;
		}
		// The InstanceCreator hands Gson this object instead of a new one, so fromJson writes into
		// the current bean. It is registered for the exact runtime class, which is also the class
		// passed to fromJson.
		Gson gson = new GsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<ParamBean>() {
			@Override
			public ParamBean createInstance(Type type) {
				return ParamBean.this;
			}
		}).create();
		// The returned object is this bean, so the return value is not needed.
		gson.fromJson(param, getClass());
	}

	/**
	 * Does the task's work; it runs on a worker thread, which is interrupted when the task is
	 * stopped.
	 * 
	 * @param context the application context
	 * @param info the task; a download sets info.progress (0..100) as it goes
	 * @param onProgress to be run after every change of info.progress
	 * @return true when the work is done, false when it was not (stopped or failed)
	 */
	public abstract boolean execute(Context context, SyncTaskInfo info, Runnable onProgress) throws Exception;
}
