package com.adventnet.sym.adsm.common.server.util;

/**
 * The older name of the captcha utilities; it answers with the self-service part's.
 */
public class CaptchaUtil extends com.calvodex.adssp.server.util.CaptchaUtil {
}
