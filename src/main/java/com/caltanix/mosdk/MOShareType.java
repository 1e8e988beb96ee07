/*
 * Names the share providers Facebook and kakao.
 */
package com.caltanix.mosdk;

public enum  MOShareType {
    Facebook,
    kakao,

}
