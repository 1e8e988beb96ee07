/*
 * Records an inst that belongs to an app and a platform, with a name, a remark and the created,
 * modified and accessed times required by MOSyncable. One constructor copies another inst and the
 * other sets each field. refresh later overwrites every field from another instance.
 */
package com.caltanix.mosdk.sc;

public class MOInst implements MOSyncable {
	protected long id;
	protected long app;
	protected short platform;
	protected String name;
	protected String remark;
	protected long created;
	protected long modified;
	protected long accessed;
	
	public MOInst(MOInst that) {
		id = that.id;
		app = that.app;
		platform = that.platform;
		name = that.name;
		remark = that.remark;
		created = that.created;
		modified = that.modified;
		accessed = that.accessed;
	}
	public MOInst(long id, long app, short platform, String name, String remark, long create, long modify, long access) {
		this.id = id;
		this.app = app;
		this.platform = platform;
		this.name = name;
		this.remark = remark;
		this.created = create;
		this.modified = modify;
		this.accessed = access;
	}
	public long getId() {
		return id;
	}
	public long getApp() {
		return app;
	}
	public short getPlatform() {
		return platform;
	}
	public String getName() {
		return name;
	}
	public String getRemark() {
		return remark;
	}
	public long getCreated() {
		return created;
	}
	public long getModified() {
		return modified;
	}
	public long getAccessed() {
		return accessed;
	}
	/**
	 * Unlike MOAppAuth.refresh, this also replaces id, app and platform; fields added by
	 * subclasses, such as MOWebInst's link, are left alone.
	 */
	protected void refresh(MOInst that) {
		// A null source leaves this object unchanged instead of throwing.
		if (null == that) return;
		this.id = that.id;
		this.app = that.app;
		this.platform = that.platform;
		this.name = that.name;
		this.remark = that.remark;
		this.created = that.created;
		this.modified = that.modified;
		this.accessed = that.accessed;
	}
}
