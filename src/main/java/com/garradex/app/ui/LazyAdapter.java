package com.garradex.app.ui;

/** Only the type of an unused field in CallLogs_historyActivity. */
public class LazyAdapter {
}
