/*
 * Holds the fixed description of an ad: display duration, image, link, title and text, size,
 * background colour and digest. A bit mask of modifiers is decoded by the is getters.
 */
package com.caltanix.mosdk.sc;

public class MOAdInfo {
	/**
	 * Each flag is a separate bit combined with OR; modifiers 5 is CLOSABLE plus EMBEDDED, so
	 * isClosable and isEmbedded are true and isRedirect and isResizable are false.
	 */
	public static final int CLOSABLE = 1;
	public static final int REDIRECT = 2;
	public static final int EMBEDDED = 4;
	public static final int RESIZABLE = 8;

	private int modifiers;
	private int duration;
	private String image;
	private String link;
	private String title;
	private String desc;
	private int width;
	private int height;
	private int bgcolor;
	private String digest;
	
	public MOAdInfo(
			int modifiers, int duration, 
			String image, String link, String title, String desc,
			int width, int height, int bgcolor, String digest) {
		this.modifiers = modifiers;
		this.duration = duration;
		this.image = image;
		this.link = link;
		this.title = title;
		this.desc = desc;
		this.width = width;
		this.height = height;
		this.bgcolor = bgcolor;
		this.digest = digest;
	}
	public int getModifiers() {
		return modifiers;
	}
	public boolean isClosable() {
		return (modifiers & CLOSABLE) != 0;
	}
	public boolean isRedirect() {
		return (modifiers & REDIRECT) != 0;
	}
	public boolean isEmbedded() {
		return (modifiers & EMBEDDED) != 0;
	}
	public boolean isResizable() {
		return (modifiers & RESIZABLE) != 0;
	}
	public int getDuration() {
		return duration;
	}
	public String getImage() {
		return image;
	}
	public String getLink() {
		return link;
	}
	public String getTitle() {
		return title;
	}
	public String getDesc() {
		return desc;
	}
	public int getWidth() {
		return width;
	}
	/**
	 * Returns the height field passed to the constructor.
	 */
	public int getHeigth() {
		return height;
	}
	public int getBackgroundColor() {
		return bgcolor;
	}
	public String getDigest() {
		return digest;
	}
}
