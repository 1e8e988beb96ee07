/*
 * Holds a user's id, token and account details, either parsed from an account name by the
 * three-argument constructor or given field by field by the full one. The getters answer from
 * those fields, and isQuickAccount combines them.
 */
package com.caltanix.mosdk;

public class MOUser
{

	//	Member

	private String	mID			= "";
	private String	mName		= "";
	private String 	mToken		= "";
	private String 	mDevice		= "";
	private boolean mIsGuest;
	private String 	mFacebook	= "";
	private String 	mGoogle		= "";
	private String 	mAccount;
	private int		mModifiers;

	//	Life Cycle

	public MOUser(final String aID, final String aName, final String aToken)
	{
		// If any argument is null, every field keeps its empty default.
		this.mAccount = "";
		if (aID != null && aName != null && aToken != null) {

			this.mID 		= aID;
			this.mToken 	= aToken;
			this.mAccount 	= aName;
			// A name ending in "@yk" is a guest and the rest is the device. Otherwise an "@google"
			// suffix leaves the Google id, a name with '@' splits at the first one into device and
			// Facebook id, and anything else is the plain name; "d9@f42" gives device d9 and
			// Facebook id f42.
			this.mIsGuest	= (aName.endsWith("@yk"));

			if (this.mIsGuest) {
				this.mDevice = aName.substring(0, aName.length() - 3);
			} else if (aName.endsWith("@google")) {
				this.mGoogle = aName.substring(0, aName.length() - 7);
			} else {
				int aIndex = aName.indexOf('@');
				if (aIndex > -1) {
					this.mDevice	= aName.substring(0, aIndex);
					this.mFacebook	= aName.substring(aIndex + 1);
				} else {
					this.mName = aName;
				}
			}
		}
	}

	public MOUser(final String aID, final String aName, final String aToken,	// id,name,access_token
				  final String aDevice, final boolean aIsGuest,
				  final String aFacebook, final String aGoogle,
				  final int aModifiers)
	{	this.mID		= aID;
		this.mName		= aName;
		this.mToken		= aToken;
		this.mDevice	= aDevice;
		this.mIsGuest	= aIsGuest;
		this.mFacebook	= aFacebook;
		this.mGoogle	= aGoogle;
		this.mModifiers	= aModifiers;
	}

	//	Detail

	public String getID()		{
		return this.mID;
	}

	public String getName()		{
		return this.mName;
	}

	public String getToken()	{
		return this.mToken;
	}

	public String getDevice()	{
		return this.mDevice;
	}

	public boolean isGuestAccount()	{
		return this.mIsGuest;
	}

	public boolean isQuickAccount()	{
		return this.mIsGuest == false && this.mName.isEmpty() &&
			(this.mFacebook.isEmpty() == false || this.mGoogle.isEmpty() == false);
	}

	public boolean isFacebookBound() {
		return this.mFacebook.isEmpty() == false;
	}

	public String getFacebookID() {
		return this.mFacebook;
	}

	public boolean isGoogleBound() {
		return this.mGoogle.isEmpty() == false;
	}

	public String getGoogleID() {
		return this.mGoogle;
	}

	public String getAccount()	{
		return this.mAccount;
	}

	public void setModifiers(int aModifiers) {
		this.mModifiers = aModifiers;
	}

	public int getModifiers() {
		return mModifiers;
	}
}
