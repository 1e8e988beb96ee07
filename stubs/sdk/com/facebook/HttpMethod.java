// Stand-in for the Facebook SDK: HttpMethod of a graph request.
package com.facebook;

public enum HttpMethod {
    GET
}
