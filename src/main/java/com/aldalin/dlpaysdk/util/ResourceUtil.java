/*
 * Each lookup asks the app's own Resources for a name of the given type within the host package.
 * getIdentifier returns 0 when no such resource exists, so a missing name gives 0 rather than an
 * exception.
 */
package com.aldalin.dlpaysdk.util;

import android.content.Context;

/**
 * 按名称查找资源 id，SDK 以源码或 jar 形式集成时不依赖 R 类
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
