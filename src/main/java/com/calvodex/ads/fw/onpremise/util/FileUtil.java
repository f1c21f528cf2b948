package com.calvodex.ads.fw.onpremise.util;

public class FileUtil {
}
