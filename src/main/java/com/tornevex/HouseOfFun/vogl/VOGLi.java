package com.tornevex.HouseOfFun.vogl;

import android.graphics.Canvas;
import android.view.SurfaceView;

/**
 * A view that VOGLManager drives and whose content a VOGL mirrors into a texture.
 * The renderer forwards its surface and frame events, the activity its pause and resume; VOGL
 * calls back into SuperOnDraw and SuperSizeChanged to reach the view's own drawing and sizing.
 */
public interface VOGLi
{
	enum eTYPE
	{
		eT_WEBVIEW,
		eT_VIDEOVIEW
	}

	eTYPE GetType();

	void onDrawFrameVOGL(SurfaceView _surfaceView);

	void onSurfaceCreatedVOGL();

	void onSurfaceChangedVOGL(int _w, int _h);

	void onSurfaceDestroyedVOGL();

	void onPause();

	void onResume();

	void Refresh();

	void Delete();

	void SuperOnDraw(Canvas _canvas);

	void SuperSizeChanged(int w, int h, int oldw, int oldh);
}
