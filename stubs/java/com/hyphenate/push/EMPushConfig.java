package com.hyphenate.push;

/** Part of the IM SDK stand-in (push): the push settings; the stand-in configures no push service. */
public class EMPushConfig {
}
