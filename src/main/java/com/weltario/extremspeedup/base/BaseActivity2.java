package com.weltario.extremspeedup.base;

/**
 * Base of the full-screen overlay screens (SmartLineActivity, OverseasSecondActivity): the same
 * window setup, language and layout handling as BaseActivity.
 */
public abstract class BaseActivity2 extends BaseActivity {
}
