/*
 * Reuses YXPayCallbackActivity unchanged, as a class in this app's wxapi package.
 */
package com.solvavio.audiocut.wxapi;

import com.yx.activitys.YXPayCallbackActivity;

public class WXPayEntryActivity extends YXPayCallbackActivity {}
