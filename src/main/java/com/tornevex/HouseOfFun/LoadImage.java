/*
 * Holds an image URL together with an integer type, both set at construction.
 */
package com.tornevex.HouseOfFun;

class LoadImage {
	public int type;
	public String url;

	public LoadImage(int type_local, String url_local)
	{
		type=type_local;
		url=url_local;
	}
}
