/*
 * Carries one image download through the pipeline: the requested type and URL, then the decoded
 * bitmap, the accumulated error text and the HTTP status code, which stays -1 when no response
 * code was read.
 */
package com.tornevex.HouseOfFun;

import android.graphics.Bitmap;

public class DownloadData {

	private Bitmap m_picture;
	private int m_type;
	private String m_url;
	private String m_error;
	private int m_statusCode;
	
	public DownloadData(int type, String url){
		m_picture = null;
		m_type = type;
		m_url = url;
		m_error = "";
		m_statusCode = -1;
	}
	
	public int getType(){
		return m_type;
	}
	
	public String getUrl(){
		return m_url;
	}
	
	public Bitmap getPicture(){
		return m_picture;
	}
	
	public void setPicture(Bitmap picture){
		m_picture = picture;
	}
	
	public String getError(){
		return m_error;
	}
	
	public int getStatusCode(){
		return m_statusCode;
	}
	
	public void setError(String error){
		m_error = error;
	}
	
	public void setStatusCode(int code){
		m_statusCode = code;
	}
	
}
