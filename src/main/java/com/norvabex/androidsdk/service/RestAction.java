/*
 * HTTP methods a REST request can use, one constant each.
 */
package com.norvabex.androidsdk.service;

public enum RestAction {
    GET,
    POST,
    DELETE,
    PUT
}
