/*
 * Adds an expiry time, read through getExpired, to the MOSyncable timestamps.
 */
package com.caltanix.mosdk.sc;

public interface MOExpirable extends MOSyncable {
	public long getExpired();
}
