/*
 * Holds one sync task both as an ORMLite row and as a Parcelable. SyncTaskManager keeps one
 * instance per task and copies it through writeToParcel and CREATOR whenever a task is broadcast
 * or handed out; the same parcel form carries it in intents. setParamBean fills className and
 * param, from which the manager's worker re-creates the task's ParamBean.
 */
package com.valteza.comm.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One sync task, a row of the table SyncTaskInfo. It travels in the "data" extra of
 * DownloadReceiver.ACTION_DOWNLOAD_STATE_CHANGE.
 */
@DatabaseTable(tableName = "SyncTaskInfo")
public class SyncTaskInfo implements Parcelable {

	/** The row id, given when the task is first started; also the task's notification id. */
	@DatabaseField(columnName = "_id", generatedId = true)
	public int _id;

	/** The caller's key of the task (the service layer stores a TaskInfo in Gson form). */
	@DatabaseField(columnName = "id")
	public String id;

	/** The name shown to the user. */
	@DatabaseField(columnName = "name")
	public String name;

	/** A SyncTask.State value. */
	@DatabaseField(columnName = "state")
	public int state;

	/** Percent done, 0..100. */
	@DatabaseField(columnName = "progress")
	public int progress;

	/** The runtime class name of the task's ParamBean. */
	@DatabaseField(columnName = "className")
	public String className;

	/** The Gson form of the task's ParamBean, read back with ParamBean.parse. */
	@DatabaseField(columnName = "param")
	public String param;

	/**
	 * Milliseconds since the epoch, set once when SyncTaskManager first stores the task.
	 */
	@DatabaseField(columnName = "createTime")
	public long createTime;

	/**
	 * Set in milliseconds on every state or progress change.
	 */
	@DatabaseField(columnName = "updateTime")
	public long updateTime;

	public SyncTaskInfo() {
	}

	/**
	 * Stores the bean's runtime class name and its Gson form.
	 */
	public void setParamBean(ParamBean bean) {
		className = bean.getClass().getName();
		// Gson serializes the runtime class, so the subclass's fields are included.
		param = new Gson().toJson(bean);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel; SyncTaskManager.copy
		// depends on the two matching field for field.
		dest.writeInt(_id);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(state);
		dest.writeInt(progress);
		dest.writeString(className);
		dest.writeString(param);
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
	}

	public static final Parcelable.Creator<SyncTaskInfo> CREATOR = new Parcelable.Creator<SyncTaskInfo>() {
		@Override
		public SyncTaskInfo createFromParcel(Parcel source) {
			// Each read follows the order of writeToParcel; a field added to one side only would
			// shift every later value.
			SyncTaskInfo info = new SyncTaskInfo();
			info._id = source.readInt();
			info.id = source.readString();
			info.name = source.readString();
			info.state = source.readInt();
			info.progress = source.readInt();
			info.className = source.readString();
			info.param = source.readString();
			info.createTime = source.readLong();
			info.updateTime = source.readLong();
			return info;
		}

		@Override
		public SyncTaskInfo[] newArray(int size) {
			return new SyncTaskInfo[size];
		}
	};
}
