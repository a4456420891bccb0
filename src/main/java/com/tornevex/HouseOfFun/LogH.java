package com.tornevex.HouseOfFun;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The forms without a tag log under the calling class's name,
 * and the forms without arguments log the calling method's name. A null message is logged as
 * "null" instead of making Log throw.
 */
public class LogH
{
	public static void d()
	{
		StackTraceElement caller = getCaller();
		Log.d(getTag(caller), getMethod(caller));
	}

	public static void d(String msg)
	{
		Log.d(getTag(getCaller()), String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg)
	{
		Log.i(getTag(getCaller()), String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
	}

	public static void w()
	{
		StackTraceElement caller = getCaller();
		Log.w(getTag(caller), getMethod(caller));
	}

	public static void w(String msg)
	{
		Log.w(getTag(getCaller()), String.valueOf(msg));
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * The first frame outside this class is the code that called LogH.
	 */
	private static StackTraceElement getCaller()
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement element : stack)
		{
			if (!element.getClassName().equals(LogH.class.getName()))
				return element;
		}
		return null;
	}

	/**
	 * The simple name of the outer class, so anonymous classes and lambdas log under the class
	 * that holds them. For example com.tornevex.HouseOfFun.HOFActivity$1 gives "HOFActivity".
	 */
	private static String getTag(StackTraceElement caller)
	{
		if (caller == null)
			return "LogH";
		String name = caller.getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		int inner = name.indexOf('$');
		return inner > 0 ? name.substring(0, inner) : name;
	}

	private static String getMethod(StackTraceElement caller)
	{
		if (caller == null)
			return "unknown()";
		return caller.getMethodName() + "() line " + caller.getLineNumber();
	}
}
