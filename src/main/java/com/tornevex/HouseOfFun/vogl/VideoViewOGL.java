/*
 * Plays a video through an Android MediaPlayer inside a FrameLayout and renders the decoded frames
 * through a VOGL helper, which supplies the Surface the player decodes into. Each setDataSource
 * overload resets the player, sets the source and calls prepare(). prepare() installs listeners
 * and starts asynchronous preparation, and those listeners report size, completion, readiness and
 * errors to native code through JniCommon using m_nativeViewID. play(), pause() and stop() track
 * progress in mState plus the mPaused and mIsPlayCalled flags, so a play() request made before
 * preparation finishes is carried out in onPrepared. Surface swaps and Delete() share
 * m_surfaceLock and mDeleted, so no Surface is attached once the player has been released.
 */
package com.tornevex.HouseOfFun.vogl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.eErrorIds;

import java.io.IOException;

public class VideoViewOGL extends FrameLayout implements VOGLi
{
	private int 			m_ID = -1;
	/**
	 * Passed with every JniCommon notification. The three view-style constructors leave it at -1.
	 */
	private int 			m_nativeViewID = -1;
	private VOGL 			m_VOGL = null;
	private final static String TAG = VideoViewOGL.class.getCanonicalName();
	/**
	 * Guards mDeleted, the mMediaPlayer hand-off in Delete(), mCurrentSurface and the producer
	 * size when surface callbacks run at the same time as Delete().
	 */
	private final Object 	m_surfaceLock = new Object();
	private MediaPlayer 	mMediaPlayer;
	private State  			mState;
	private Surface 		mCurrentSurface;
	/**
	 * Last video size pushed into the VOGL buffer, used to skip rebuilding the surface when the
	 * size is unchanged. Because it starts at 0x0, the first positive size always applies.
	 */
	private int 			mProducerWidth = 0;
	private int 			mProducerHeight = 0;
	private boolean 		mDeleted;
	private boolean 		mPaused = false;
	/**
	 * Copy of mPaused taken in onPause(), so onResume() restarts playback only if the video was
	 * not already paused before minimizing.
	 */
	private boolean 		mPausedOnMinimize = false;
	private boolean mIsDataSourceSet;
	private boolean mIsVideoPrepared;
	private MediaPlayerListener mListener;
	public static final boolean LOG_ON = true;
	private boolean mIsPlayCalled;

	public int GetUID()
	{
		return m_VOGL.GetUID();
	}

	/**
	 * Sets the VOGL buffer size from _w and _h before the player exists. isInEditMode() skips
	 * creating a MediaPlayer while the layout editor draws a preview.
	 */
	public VideoViewOGL(int _id, int _nativeViewID, Context context, int _oglId, int _w , int _h)
	{
		super(context);

		m_ID = _id;
		m_nativeViewID = _nativeViewID;
		m_VOGL = new VOGL(context, this, _oglId);
		m_VOGL.SetBufferSize(_w, _h);

		if(!isInEditMode())
			initView();
	}
	
	public VideoViewOGL(Context context) 
	{
		super(context);

		m_VOGL = new VOGL(context, this, 0);
		
		if(!isInEditMode())
			initView();
	}

	public VideoViewOGL(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		m_VOGL = new VOGL(context, this, 0);
		
		if(!isInEditMode())
			initView();
	}

	public VideoViewOGL(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		m_VOGL = new VOGL(context, this, 0);
		
		if(!isInEditMode())
			initView();
	}
	
	private void initView() 
	{	
		initPlayer();
	}
	/**
	 * reset() returns an existing player to the idle state, which MediaPlayer.setDataSource
	 * requires, and drops the previous source. The flags are cleared so the new source starts
	 * unprepared, with no pending play request.
	 */
	private void initPlayer()
	{
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
		}
		else
		{
			mMediaPlayer.reset();
		}

		mIsVideoPrepared = false;
		mIsPlayCalled = false;
		mState = State.UNINITIALIZED;
	}
	
	/**
	 * Returns if player is playing a video.
	 * @return true if player is playing a video
	 */
	public boolean isPlaying() 
	{		
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}
	
	/**
	 * Set data source for player.
	 * 
	 * @param path the path of the video file
	 */
	public void setDataSource(final String path) 
	{
		initPlayer();
		try 
		{
			mMediaPlayer.setDataSource(path);
			mIsDataSourceSet = true;
			prepare();
		} 
		catch (IOException e) 
		{
			// When setting the source fails, prepare() is never reached and the native view is
			// told about the error.
			Log.d(TAG, e.getMessage());
			JniCommon.notifyVideoError(m_nativeViewID);
		}
	}

	/**
	 * Set data source for player.
	 * 
	 * @param context the context used to create player
	 * @param uri the uri of video file
	 */
	public void setDataSource(final Context context, final Uri uri) 
	{
		initPlayer();
	
		try 
		{
			mMediaPlayer.setDataSource(context, uri);
			mIsDataSourceSet = true;
			prepare();

		} 
		catch (IOException e) 
		{
			Log.d(TAG, e.getMessage());
			JniCommon.notifyVideoError(m_nativeViewID);
		}
	}
	
	/**
	 * Set data source for player.
	 * 
	 * @param afd asset file descriptor of the video file
	 */
	public void setDataSource(AssetFileDescriptor afd)
	{
		initPlayer();
		
		try 
		{
			long offset = afd.getStartOffset();
			long length = afd.getLength();
			
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), offset, length);
			// MediaPlayer allows the caller to close the descriptor once setDataSource returns, so
			// afd is closed here and on the failure path below.
			afd.close();
			
			mIsDataSourceSet = true;
			prepare();
		} 
		catch (IOException e)
		{
			Log.d(TAG, e.getMessage());
			try { afd.close(); } catch (IOException ignored) {}
			JniCommon.notifyVideoError(m_nativeViewID);
		}
	}
	private void prepare()
	{
		// Copied into a final local so the anonymous listeners can use it. Each call to prepare()
		// replaces all four listeners.
		final int _id = m_nativeViewID;
			try 
			{	
				// TODO reuse listener instance
				mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
				{
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
					{
						log("OnVideoSizeChangedListener. width=" + width + " height=" + height);
						// Only a positive size is sent as the aspect ratio and resizes the producer
						// buffer.
						if (width > 0 && height > 0)
						{	
							// The aspect ratio is width divided by height, so 1920x1080 gives
							// about 1.778.
							JniCommon.SetVideoAspectRatio(_id, (float) width / height);
							applyProducerSize(width, height);
						}
					}
				});
				
				// TODO reuse listener instance
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{	
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// END makes pause() and stop() return early. A later play() falls through
						// to the seek-and-start path.
						mState = State.END;
						log("Video has ended.");
						JniCommon.notifyVideoEnded(_id);
						if (mListener != null)
						{
							mListener.onVideoEnd();
						}
					}
				});
			 	
				// TODO reuse listener instance
			 	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			 	{	
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mIsVideoPrepared = true;
						// play() may have been called before preparation finished. It only
						// recorded the request, so playback starts here unless pause() came after it.
						if (mIsPlayCalled)
						{
							log("Player is prepared and play() was called.");
							// The started notice is sent even when mPaused keeps playback from
							// actually starting.
							JniCommon.notifyVideoStarted(_id);
							if (!mPaused)
							{
								play();
							}
						}
						if (mListener != null)
						{
							mListener.onVideoPrepared();
						}
					}
				});
			 	
			 	mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						JniCommon.notifyVideoError(_id);
						
						// Returning false makes MediaPlayer also call the completion listener, so
						// an error also sets END and sends notifyVideoEnded.
						return false;
					}
				});
				
				// Returns at once. onPrepared arrives later, and play() calls made meanwhile only
				// set flags.
				mMediaPlayer.prepareAsync();
			} 
			catch (IllegalArgumentException e) 
			{
				// The same error notice is sent whether a listener setter or prepareAsync() threw,
				// for example IllegalStateException when the player was not in the initialized
				// state.
				JniCommon.notifyVideoError(_id);
				Log.d(TAG, e.getMessage());
			} 
			catch (SecurityException e) 
			{
				JniCommon.notifyVideoError(_id);
	            Log.d(TAG, e.getMessage());
			}
			catch (IllegalStateException e)
			{
				JniCommon.notifyVideoError(_id);
				Log.d(TAG, e.toString());
			}
		}

	/**
	 * Start playing the video.
	 */
	public void play()
	{
		play(0);
	}
	
	/**
	 * Start playing the video.
	 * @param msec the offset in milliseconds from the start to play from
	 */
	public void play(int msec) 
	{
		if (!mIsDataSourceSet)
		{
			log("play() was called but data source was not set.");
			return;
		}
		// Both flags are set before the preparation check, so a deferred request starts in
		// onPrepared unless pause() runs in between.
		mIsPlayCalled = true;
		mPaused = false;
		if (!mIsVideoPrepared)
		{
			log("play() was called but video is not prepared yet, waiting.");
			return;
		}
		// TODO schedule next PLAY event after mState is PLAY?
		if (mState == State.PLAY)
		{
			log("play() was called but video is already playing.");
			return;
		}
		
		// Resuming from PAUSE ignores msec and continues from the paused position.
		if (mState == State.PAUSE)
		{
			log("play() was called but video is paused, resuming.");
			mState = State.PLAY;
			start();
			return;
		}
		
		// Reached from UNINITIALIZED, STOP or END. msec 0 skips the seek, so playback starts
		// wherever the player's position currently is.
		mState = State.PLAY;
		if(msec > 0)
		{
			mMediaPlayer.seekTo(msec);
		}
		start();
	}

	/**
	 * Failures are reported as native error events plus notifyVideoError instead of being thrown
	 * to the caller.
	 */
	private void start()
	{
		if(mMediaPlayer == null)
		{
			JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_6600, "VideoViewOGL cant start MediaPlayer, player is null");
			JniCommon.notifyVideoError(m_nativeViewID);
			return;
		}

		try
		{
			mMediaPlayer.start();
		}
		catch(Exception e)
		{
			String report = "VideoViewOGL cant start MediaPlayer , exception = " + e.getMessage();
			report += ", state = " + mState;
			// isPlaying() and getCurrentPosition() can themselves throw IllegalStateException in
			// an error state. They are guarded separately so the report is still sent.
			try
			{	
				report += ", isPlaying = " + mMediaPlayer.isPlaying();
				report += ", position = " + mMediaPlayer.getCurrentPosition();
			}
			catch (IllegalStateException ex)
			{
				report += ", isPlaying = exception " + ex.getMessage();
			}
			report += ", VOGL notnull = " + (m_VOGL != null);
			report += ", mIsDataSourceSet = " + mIsDataSourceSet;
			report += ", mIsVideoPrepared = " + mIsVideoPrepared;
			report += ", mIsPlayCalled = " + mIsPlayCalled;
			report += ", m_nativeViewID = " + m_nativeViewID;
			
			
			
			JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_6601, report);
			JniCommon.notifyVideoError(m_nativeViewID);
		}
	}
	/**
	 * Pause current playback.
	 */
	public void pause() 
	{	
		// Set before the state checks, so a pause() before preparation (state UNINITIALIZED) moves
		// to PAUSE and blocks the deferred start in onPrepared.
		mPaused = true;
		if (mState == State.PAUSE)
		{
			log("pause() was called but video already paused.");
			return;
		}
		
		if (mState == State.STOP)
		{
			log("pause() was called but video already stopped.");
			return;
		}
		
		if (mState == State.END)
		{
			log("pause() was called but video already ended.");
			return;
		}
		
		mState = State.PAUSE;
		if (mMediaPlayer.isPlaying()) 
		{	
			mMediaPlayer.pause();
		}
	}
	
	/**
	 * Stop current playback and reset to the start.
	 */
	public void stop() 
	{
		// Stopping only pauses and rewinds to 0 when the player is actually playing. In every
		// other case it just records STOP.
		if (mState == State.STOP)
		{
			log("stop() was called but video already stopped.");
			return;
		}
		
		if (mState == State.END)
		{
			log("stop() was called but video already ended.");
			return;
		}
		
		mState = State.STOP;
		if (mMediaPlayer.isPlaying())
		{	
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(0);
		}
	}
	
	/**
	 * UNINITIALIZED is set by initPlayer(). END is set only by the completion listener.
	 */
	public static enum State
	{
		UNINITIALIZED,
		PLAY,
		STOP,
		PAUSE,
		END
	}

	/**
	 * Set mMediaPlayer looping state
	 * @param looping
	 */
	public void setLooping(boolean looping)
	{
		mMediaPlayer.setLooping(looping);
	}
	
	/**
	 * Seek to the specified offset in milliseconds.
	 * 
	 * @param msec the offset in milliseconds
	 */
	public void seekTo(int msec)
	{
		mMediaPlayer.seekTo(msec);
	}
	
	/**
	 * Get video duration.
	 * 
	 * @return video duration in milliseconds
	 */
	public int getDuration()
	{
		return mMediaPlayer.getDuration();
	}
	
	/**
	 * Get current video playback position.
	 * 
	 * @return current position in milliseconds
	 */
	public int getCurrentPosition()
	{
		return mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * LOG_ON is a compile-time constant, so with it false the Log call is dropped.
	 */
	static void log(String msg)
	{
		if (LOG_ON)
			Log.d(TAG, msg);
	}

	/**
	 * Listener which is executed when media file is prepared or ended.
	 */
	public interface MediaPlayerListener
	{
		void onVideoPrepared();
		void onVideoEnd();
	}
	
	public void setListener(MediaPlayerListener listener)
	{
		mListener = listener;
	}

	@Override
	public VOGLi.eTYPE GetType()
	{
		return eTYPE.eT_VIDEOVIEW;
	}

	@Override
	public void SuperOnDraw(Canvas _canvas)
	{
	}

	@Override
	public void onDrawFrameVOGL(SurfaceView _surfaceView)
	{
		m_VOGL.DrawFrame(_surfaceView);
	}

	@Override
	public void onSurfaceCreatedVOGL()
	{
		m_VOGL.SurfaceCreated();
	}

	@Override
	public void onSurfaceDestroyedVOGL()
	{
		m_VOGL.SurfaceDestroyed();
	}

	/**
	 * Holds the lock so the player cannot be released between the mDeleted check and setSurface.
	 */
	@Override
	public void onSurfaceChangedVOGL(int _w, int _h)
	{
		log("onSurfaceChangedVOGL");
		synchronized (m_surfaceLock)
		{
			if (mDeleted)
			{
				return;
			}

			Surface surface = m_VOGL.SurfaceChanged(_w, _h);
			attachProducerSurface(surface);
		}
	}
	/**
	 * Example: the first 1280x720 report differs from 0x0, so the size is stored, the player is
	 * detached, the buffer is resized and a new surface is attached. A second 1280x720 report
	 * returns at the size check.
	 */
	private void applyProducerSize(int width, int height)
	{
		synchronized (m_surfaceLock)
		{
			if ((mDeleted) || (mMediaPlayer == null)) 
				return;
			
			if ((width == mProducerWidth) && (height == mProducerHeight)) 
				return;
			
			mProducerWidth = width;
			mProducerHeight = height;
			
			if ((mMediaPlayer != null) && (mCurrentSurface != null)) 
			{
				mMediaPlayer.setSurface(null);
			}
			// Clearing the cached surface makes the attach step below call setSurface even if VOGL
			// hands back the same Surface object.
			mCurrentSurface = null;
			
			m_VOGL.SetBufferSize(width, height);
			Surface surface = m_VOGL.SurfaceChanged(width, height);
			attachProducerSurface(surface);
		}
	}
	
	
	// NB: LOCK SHOULD BE ACQUIRED BEFORE CALLING!!!
	private void attachProducerSurface(Surface surface) 
	{	
		if (mDeleted) 
			return;
		
		if (mMediaPlayer == null)
			return;
		
		if (surface == null)
		{
			log("no GPU surface available, video cannot be shown");
			JniCommon.notifyVideoError(m_nativeViewID);
		} 
		else if (surface != mCurrentSurface) 
		{
			mCurrentSurface = surface;
			mMediaPlayer.setSurface(surface);
			log("setSurface " + surface);
		}
	}

	@Override
	public void SuperSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Forwards to FrameLayout's own size handling, which VOGL reaches through this interface.
		super.onSizeChanged(w,h, oldw, oldh);
	}
	@Override
	public void Refresh()
	{
		postInvalidate();
	}
	@Override
	public void Delete()
	{
		// Runs before the player is nulled, because pause() uses mMediaPlayer directly.
		pause();
		synchronized (m_surfaceLock) 
		{
			// mDeleted is set and the field is cleared under the lock, so surface callbacks
			// waiting on it see the deletion and return before touching the released player.
			mDeleted = true;
			MediaPlayer player = mMediaPlayer;
			mMediaPlayer = null;
			mCurrentSurface = null;
			
			if (player != null) 
			{
				player.release();
			}
		}

		m_VOGL.Release(); 
	}

	@Override
	protected void onDraw(Canvas _canvas)
	{
	}

	@Override
	public void onPause() 
	{	
		// Copied before pause(), because pause() always sets mPaused to true.
		mPausedOnMinimize = mPaused;
		pause();
	}

	@Override
	public void onResume()
	{
		// resume playback after a delay on the UI thread unless it was paused before minimizing or
		// the view was deleted since
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(!mPausedOnMinimize && !mDeleted)
				{
					play();
				}
			}
		}, 1000);
	}

	public void _SetVolume(float newVolume)
	{
		log("_SetVolume " + newVolume);

		// Turns a linear 0..1 level into a curved gain of 1 - log(100 - val) / log(100). For
		// example, 0.5 gives val 50, log(50)/log(100) ≈ 0.849, so the gain is ≈ 0.151. 0 gives a
		// gain of 0 and 0.99 gives a gain of 1.
		int val = (int)(newVolume*100);
		newVolume = (float) (Math.log(100-val) / Math.log(100));
		mMediaPlayer.setVolume(1-newVolume, 1-newVolume);
	}
	
	public static boolean SetVolume(int videoID, float newVolume)
	{
		// Caps the level at 0.99, because val 100 would make the logarithm above log(0).
		if(newVolume >= 1.0f)
		{
			newVolume = 0.99f;
		}
		// Returns false when no VOGLManager exists. Otherwise it returns whatever the manager
		// reports.
		boolean ret = false;
		VOGLManager manager = VOGLManager.Get();
		
		if(manager != null)
		{
			ret = manager.SetVideoVolume(videoID, newVolume);
		}
		return ret;
	}
	
	public void _SetPause(int videoID, boolean val )
	{
		// Ignored once Delete() has released the player. When val is false, play() clears mPaused
		// again.
		if(mMediaPlayer != null)
		{
			// pause() and play() keep mState in step with the player.
			mPaused = val;

			if(val)
			{
				pause();
			}
			else
			{
				play();
			}
		}
	}
	
	
	public static void SetPause(int videoID, boolean val)
	{
		VOGLManager manager = VOGLManager.Get();
		// Reaches the instance method for the matching view through VOGLManager.
		manager.SetVideoPause(videoID, val);
	}
}
