/*
 * Names the request methods: AUTO and the HTTP verbs GET, PUT, POST, DELETE.
 */
package com.torlator.http;

public enum BRHttpMethod {
    AUTO, GET, PUT, POST, DELETE
}
