package com.tornevex.HouseOfFun;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Surface and pause flags shared between the UI thread (GameSurfaceView) and the render thread
 * (GameRenderer). All start false.
 */
public class AtomicState
{
	/** Set from surfaceCreated until surfaceDestroyed. */
	public static final AtomicBoolean surfaceCreated = new AtomicBoolean(false);
	/** Set from the first surfaceChanged until surfaceDestroyed. */
	public static final AtomicBoolean surfaceReady = new AtomicBoolean(false);
	/** Set while the game is paused; the render loop stops reposting frames. */
	public static final AtomicBoolean paused = new AtomicBoolean(false);
}
