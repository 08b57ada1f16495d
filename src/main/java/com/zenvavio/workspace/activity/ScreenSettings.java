package com.zenvavio.workspace.activity;

/**
 * The settings list as the lock screen opens it, so that the status bar option can be set.
 */
public class ScreenSettings extends MainActivity {
}
