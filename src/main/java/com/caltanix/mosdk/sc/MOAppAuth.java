/*
 * Records one app authorisation: ids tying it to an inst and a client, modifier flags, a use
 * count, a code and secret, and created, modified, accessed and expired times. The copy
 * constructor copies every field, sharing the String references. refresh, reachable from the
 * package and subclasses, updates only the access and expiry times. The class has getters matching
 * MOSyncable and MOExpirable but declares neither interface.
 */
package com.caltanix.mosdk.sc;

public class MOAppAuth {
	/**
	 * Only the lowest bit has a name here; isFirewallEnabled tests it, so modifiers 3 reports true
	 * and modifiers 2 reports false.
	 */
	public static final int MODIFIER_FIREWALL = 1;

	protected long id;
	protected long inst;
	protected long client;
	protected int modifiers;
	protected int times;
	protected String code;
	protected String secret;
	protected String remark;
	protected long created;
	protected long modified;
	protected long accessed;
	protected long expired;
	
	public MOAppAuth(MOAppAuth that) {
		id = that.id;
		inst = that.inst;
		client = that.client;
		modifiers = that.modifiers;
		times = that.times;
		code = that.code;
		secret = that.secret;
		remark = that.remark;
		created = that.created;
		modified = that.modified;
		accessed = that.accessed;
		expired = that.expired;
	}
	public MOAppAuth(
			long id, long inst, long client, int mod, int times,
			String code, String secret, String remark, 
			long create, long modify, long access, long expire) {
		this.id = id;
		this.inst = inst;
		this.client = client;
		this.modifiers = mod;
		this.times = times;
		this.code = code;
		this.secret = secret;
		this.remark = remark;
		this.created = create;
		this.modified = modify;
		this.accessed = access;
		this.expired = expire;
	}
	public long getId() {
		return id;
	}
	public long getInst() {
		return inst;
	}
	public long getClient() {
		return client;
	}
	public int getModifiers() {
		return modifiers;
	}
	public boolean isFirewallEnabled() {
		return (modifiers & MODIFIER_FIREWALL) != 0;
	}
	public int getTimes() {
		return times;
	}
	public String getCode() {
		return code;
	}
	public String getSecret() {
		return secret;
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
	public long getExpired() {
		return expired;
	}
	/**
	 * Only these two times change; id, code, secret and the created and modified times stay as
	 * they were.
	 */
	protected void refresh(long accessed, long expired) {
		this.accessed = accessed;
		this.expired = expired;
	}
}
