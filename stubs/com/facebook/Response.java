package com.facebook;

/**
 * Stand-in for a Facebook graph response; the app only receives it and reads nothing from it.
 */
public class Response {
}
