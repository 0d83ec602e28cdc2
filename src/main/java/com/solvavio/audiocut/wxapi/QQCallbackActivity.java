/*
 * Reuses YXQQCallbackActivity unchanged, as a class in this app's wxapi package.
 */
package com.solvavio.audiocut.wxapi;

import com.yx.activitys.YXQQCallbackActivity;

public class QQCallbackActivity extends YXQQCallbackActivity{}
