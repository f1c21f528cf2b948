package com.calvodex.ads.fw.appspane;

/**
 * The base of the API that serves a product's home pane (its apps and the user's details); the
 * product's class adds the requests.
 */
public class AppsPaneAPI {
}
