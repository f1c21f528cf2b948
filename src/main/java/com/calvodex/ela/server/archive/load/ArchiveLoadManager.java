package com.calvodex.ela.server.archive.load;

public class ArchiveLoadManager {
}
