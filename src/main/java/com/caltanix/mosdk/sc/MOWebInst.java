/*
 * Extends MOInst with a link. An instance can be copied from another MOWebInst, built from a plain
 * MOInst plus a link, or set field by field.
 */
package com.caltanix.mosdk.sc;

public class MOWebInst extends MOInst {
	private String link;

	public MOWebInst(MOWebInst that) {
		super(that);
		link = that.link;
	}
	/**
	 * The MOInst fields are copied, and the link is supplied separately.
	 */
	public MOWebInst(MOInst that, String link) {
		super(that);
		this.link = link;
	}
	public MOWebInst(long id, long app, short platform, String name, String remark, long create, long modify, long access, String link) {
		super(id, app, platform, name, remark, create, modify, access);
		this.link = link;
	}
	public String getLink() {
		return link;
	}
}
