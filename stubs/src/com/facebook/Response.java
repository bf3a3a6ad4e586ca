// Stand-in for the Facebook SDK 3.x Response (Facebook can't be reached from here): the app only passes
// it along.
package com.facebook;

public class Response {

    Response() {
    }
}
