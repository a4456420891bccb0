package com.tornevex.HouseOfFun.Jni;

/**
 * Error ids reported to native code through JniCommon.nativeReportETSError*Typed. Native code binds
 * the enum by class and constant name, so the names must stay as they are.
 */
public enum eErrorIds
{
	error_1084,
	error_1085,
	error_1310,
	error_1314,
	error_1315,
	error_1316,
	error_1452,
	error_1453,
	error_1454,
	error_1455,
	error_1456,
	error_1457,
	error_1458,
	error_1459,
	error_1460,
	error_1461,
	error_1462,
	error_1463,
	error_1464,
	error_2030,
	error_2031,
	error_2032,
	error_2033,
	error_2034,
	error_2035,
	error_6600,
	error_6601
}
