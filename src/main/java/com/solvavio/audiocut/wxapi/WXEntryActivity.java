/*
 * Reuses YXLoginCallbackActivity unchanged, as a class in this app's wxapi package.
 */
package com.solvavio.audiocut.wxapi;

import com.yx.activitys.YXLoginCallbackActivity;

public class WXEntryActivity extends YXLoginCallbackActivity{}
