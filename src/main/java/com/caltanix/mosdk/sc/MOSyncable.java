/*
 * Lists the three timestamps a synced record reports: creation, last change and last access.
 */
package com.caltanix.mosdk.sc;

public interface MOSyncable {
	public long getCreated();
	public long getModified();
	public long getAccessed();
}
