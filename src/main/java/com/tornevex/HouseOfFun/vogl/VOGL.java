package com.tornevex.HouseOfFun.vogl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.LogH;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A VOGL mirrors what its View draws into a single texture.
 * The View calls SurfaceCreated(), SurfaceChanged(), DrawFrame() and Draw().
 * Frames reach the texture either zero-copy, by binding the HardwareBuffer of
 * an ImageReader image, or through a CPU upload.
 * The Resize method resizes the canvas when the view is rendered at a different size than the view buffer.
 */
public class VOGL 
{
    private final static String TAG="VOGL";

    // Presents after which a held zero-copy frame without fence is released
    private final static int MAX_HELD_FRAMES = 3;
    // ImageReader ring size for video readers
    private final static int VIDEO_MAX_IMAGES = 12;
    
    // ImageReader ring size for all other readers
    private final static int MAX_IMAGES = 3;

    // Re-binds retried after an upload failure before giving up on that
    // frame
    private final static int MAX_BIND_RETRIES = 5;

    // A zero-copy frame held until the GPU has finished with it

    private static final class HeldFrame{final Image image;final long fence;final int retireSerial;HeldFrame(Image image,long fence,int retireSerial){this.image=image;this.fence=fence;this.retireSerial=retireSerial;}}


    private Context m_context=null;                    // The application context
    private View m_view=null;						   // The view which will request frames to be drawn

    private final Object m_lock=new Object();          // All ImageReader state is touched under this
    private final AtomicBoolean m_frameAvailable=      // set on the callback thread, read on the GL thread
        new AtomicBoolean(false);
    private ImageReader m_reader=null;                // Producer frames land here
    private VideoCpuSurface m_videoCpu=null;           // CPU: video SurfaceTexture readback surface
    private int m_videoSurfaceGeneration=0;            // Discards stale CPU video surface creations
    private Surface m_surface=null;                   // m_reader's surface, or the destination to draw to
    private int m_readerWidth=0;                      // Dimensions m_reader was created for;
    private int m_readerHeight=0;                     // the GL-thread texture sizes can race a resize
    private int m_maxImages=MAX_IMAGES;               // Ring size of m_reader
    private boolean m_cpuCopy=false;                 // true: CPU readback path
    private Image m_currentImage=null;                // Zero-copy: frame held while bound (close on replace);
    											      // CPU: last frame, re-uploaded when the texture was reset
    private final ArrayDeque<HeldFrame> m_held=        // Zero-copy: frames just presented, closed later
        new ArrayDeque<>();
    private int m_presentSerial=0;                    // Presents completed, for the no-fence fallback
    private boolean m_loggedForcedRelease=false;      // Log dump once, not per frame
    private boolean m_rebind=false;                   // Re-upload the current frame to the texture
    private int m_failedBinds=0;                      // Consecutive upload failures, for bounded retry

    private int    m_textureID=0;    				   // The texture to render in
    private static int s_lastUID=0;                  // The last id handed to a VOGL
    private int    m_UID=++s_lastUID;                // The id returned by GetUID(), new for every view
    private int    m_width=256;                      // The canvas width (updated by SetBufferSize() and Resize())
    private int    m_height=256;                     // The canvas height (updated by SetBufferSize() and Resize())
    private int    m_old_width=256;                  // The old canvas width
    private int    m_old_height=256;                 // The old canvas height
    
	public VOGL(Context ctx, View view,int textureID) 
	{
        m_context=ctx;
        m_view=view;
        SetTextureID(textureID);
	}

    public void SetTextureID(int textureID)
	{
        m_textureID=textureID;
	}

    public void SetBufferSize(int b_width, int b_height) {
        synchronized(m_lock){
            m_width=b_width;
            m_height=b_height;
        }
    }
    
	public int GetUID()
	{
		return m_UID;
	}
	
    public Context GetContext()
    {
    	return m_context;
    }
    
	
	public void DrawFrame(SurfaceView view)
	{
        synchronized(m_lock){
            // Counted before retiring, so an unfenced frame is freed on the very present that
            // brings the counter to its retireSerial.
            ++m_presentSerial;
            // Completed presents retire the frames held for zero-copy;
            // this runs before the CPU video path can bail out below
            retireHeldLocked();
            if(m_videoCpu!=null){
                uploadVideoCpuLocked();
                return;
            }
            if(m_reader==null){
                return;
            }
            // The flag is cleared before acquiring, so an image that arrives during this present
            // sets it again and is picked up on the next one.
            boolean available=m_frameAvailable.getAndSet(false);
            if(!available){
                if(!m_rebind){
                    // Nothing new and nothing to re-bind
                    return;
                }
            }
            // Only acquire when the reader signalled a new frame; a
            // re-bind reuses the current one
            Image image=null;
            if(available){
                try{
                    // acquireLatestImage skips older queued images. A null result, or a logged
                    // failure, falls back to the current frame below.
                    image=m_reader.acquireLatestImage();
                }catch(IllegalStateException e){
                    LogH.e(TAG,"acquireLatestImage failed: "+e);
                }
            }
            Image source=(image!=null)?image:m_currentImage;
            if(source==null){
                // Nothing was ever presented
                return;
            }
            boolean uploaded;
            if(m_cpuCopy){
                uploaded=VOGLNative.upload(m_textureID,source);
            }else{
                HardwareBuffer hb=source.getHardwareBuffer();
                if(hb!=null){
                    try{
                        uploaded=VOGLNative.bind(m_textureID,hb);
                    }finally{
                        // Closed even if bind throws. Only this buffer reference is closed; the
                        // Image stays open as the texture's source.
                        hb.close();
                    }
                }else{
                    uploaded=false;
                }
            }
            if(uploaded){
                m_rebind=false;
                m_failedBinds=0;
            }else{
                ++m_failedBinds;
                // Failures 1 to 4 keep a re-bind pending. The 5th clears it, so that frame is not
                // tried again until a new one arrives or SurfaceCreated resets the count. Only the
                // first and last failures are logged.
                m_rebind=m_failedBinds<MAX_BIND_RETRIES;
                if(m_failedBinds==1||(!m_rebind)){
                    LogH.e(TAG,(m_cpuCopy?"could not upload frame to texture ":
                        "could not bind frame to texture ")+m_textureID+
                        " (attempt "+m_failedBinds+(m_rebind?", retrying)":", giving up)"));
                }
            }
            if(image!=null){
                // If there is no previous frame, the failed image is still kept as m_currentImage,
                // so later re-binds have something to retry.
                if(!uploaded&&(m_currentImage!=null)){
                    // Keep the previous frame bound instead of blanking
                    // when the latest one could not be uploaded
                    image.close();
                    return;
                }
                // The identity check keeps the image just acquired from being closed as if it were
                // the replaced one.
                if((m_currentImage!=null)&&(m_currentImage!=image)){
                    if(deferGpuRelease()){
                        // The replaced frame may still be read by the
                        // GPU; hold it until a fence signals or enough
                        // frames were presented
                        deferReleaseLocked(m_currentImage);
                    }else{
                        m_currentImage.close();
                    }
                }
                m_currentImage=image;
            }
        }
	}
    
    /**
     * Whether a replaced m_currentImage must be held instead of closed
     * immediately; only for video views in zero-copy mode
     */
    private boolean deferGpuRelease(){
        // instanceof guards the cast for views that are not VOGLi.
        return !m_cpuCopy && m_view instanceof VOGLi
            && ((VOGLi)m_view).GetType()==VOGLi.eTYPE.eT_VIDEOVIEW;
    }
    
    
    
    /**
     * Uploads the CPU video readback to the texture when it has a new
     * frame or a re-bind is pending
     */
    private void uploadVideoCpuLocked(){
        if(!m_videoCpu.needsUpload(m_rebind)){
            return;
        }
        if(m_videoCpu.uploadTo(m_textureID,m_rebind)){
            m_rebind=false;
            m_failedBinds=0;
            return;
        }
        ++m_failedBinds;
        // m_rebind is left as it is here, so a pending re-bind is attempted again on every
        // present.
        if((m_failedBinds==1)||(m_failedBinds==MAX_BIND_RETRIES)){
            LogH.e(TAG,"could not upload video frame to texture "+
                m_textureID+" (attempt "+m_failedBinds+")");
        }
    }
    
    private void deferReleaseLocked(Image image){
        // Hold at most MAX_HELD_FRAMES frames, leaving two images of the
        // reader ring free for acquiring
        int limit=Math.max(1,Math.min(MAX_HELD_FRAMES,m_maxImages-2));
        // Closes the oldest frames until there is room for one more, so m_held.size() never
        // exceeds the limit.
        while(m_held.size()>=limit){
            forceCloseOldestLocked();
        }
        long fence=0L;
        try{
            fence=VOGLNative.insertFence();
        }catch(UnsatisfiedLinkError e){
            // Native library without insertFence: count presents instead
        }
        // Fenced frames get retireSerial 0, which is never read. Unfenced ones retire by count:
        // held when m_presentSerial is 10, one gets 13 and is closed by the DrawFrame that raises
        // the counter to 13, three presents later.
        m_held.addLast(new HeldFrame(image,fence,
            (fence==0L)?(m_presentSerial+MAX_HELD_FRAMES):0));
    }
    
    /**
     * Retires in FIFO order and stops at the first busy frame, so a younger frame whose fence has
     * signalled still waits behind an older one.
     */
    private void retireHeldLocked(){
        while(!m_held.isEmpty()){
            HeldFrame h=m_held.peekFirst();
            boolean free;
            if(h.fence!=0L){
                free=VOGLNative.fenceSignaled(h.fence);
            }else{
                free=m_presentSerial>=h.retireSerial;
            }
            if(!free){
                break;
            }
            m_held.removeFirst();
            h.image.close();
        }
    }
    
    /**
     * Drops the oldest held frame without waiting on its fence.
     */
    private void forceCloseOldestLocked(){
        HeldFrame h=m_held.pollFirst();
        if(h==null){
            return;
        }
        if(h.fence!=0L){
            VOGLNative.destroyFence(h.fence);
        }
        h.image.close();
        if(!m_loggedForcedRelease){
            // Log only once
            m_loggedForcedRelease=true;
            LogH.e(TAG,"video frame still in flight after "+
                MAX_HELD_FRAMES+" frames, releasing");
        }
    }
    
    
	public void SurfaceCreated() 
	{
        synchronized(m_lock){
            // Force a re-bind on the next present
            m_rebind=true;
            m_failedBinds=0;
        }
	}
    
	// Can return null
	public Surface SurfaceChanged( int b_width, int b_height)
	{
        // Assumes m_view implements VOGLi.
        boolean isvideo=(((VOGLi)m_view).GetType()==VOGLi.eTYPE.eT_VIDEOVIEW);

        boolean wants_vogl = VOGLNative.isZeroCopySupported();

        // The CPU video path takes m_lock itself, so it is entered before locking here.
        if(isvideo && !wants_vogl) {
        	return createCpuVideoSurface();
        }

        Surface s=null;
        boolean use_software_layer=false;
        synchronized(m_lock){
    		// Without a texture no reader or surface is created.
    		if (m_textureID <= 0) {
    			return null;
    		}
            int width=m_width;
            int height=m_height;
            // Reuse the reader while the active source still matches the
            // buffer dimensions
            if(((m_reader!=null)||(m_videoCpu!=null))&&(m_readerWidth==width)&&
                (m_readerHeight==height)&&
                (m_cpuCopy==(!wants_vogl))){
                return m_surface;
            }
            releaseLocked();
            // Set before the reader is created; every failure path resets it together with
            // returning null.
            m_cpuCopy=!wants_vogl;
            if(!wants_vogl){
                try{
                    m_reader=createCpuReader();
                }catch(RuntimeException e){
                    LogH.e(TAG,"ImageReader.newInstance "+width+"x"+
                        height+" failed: "+e);
                    m_cpuCopy=false;
                    return null;
                }
            }else{
                // Video readers use PRIVATE buffers padded to even
                // dimensions; other views use RGBA buffers
                int format=isvideo?ImageFormat.PRIVATE:PixelFormat.RGBA_8888;
                long usage=isvideo?HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE:
                    (HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE|HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
                int readerWidth=isvideo?evenDim(width):width;
                int readerHeight=isvideo?evenDim(height):height;
                int maxImages=isvideo?VIDEO_MAX_IMAGES:MAX_IMAGES;
                try{
                    m_reader=ImageReader.newInstance(readerWidth,readerHeight,
                        format,maxImages,usage);
                }catch(RuntimeException e){
                    // Only the 12-image video ring is retried, once, with 3 images.
                    if(isvideo&&(maxImages!=MAX_IMAGES)){
                        // Retry video with the default ring size
                        LogH.e(TAG,"video ImageReader x"+maxImages+
                            " failed, retry x"+MAX_IMAGES+": "+e);
                        maxImages=MAX_IMAGES;
                        try{
                            m_reader=ImageReader.newInstance(readerWidth,
                                readerHeight,format,MAX_IMAGES,usage);
                        }catch(RuntimeException e2){
                            LogH.e(TAG,"ImageReader.newInstance "+width+"x"+
                                height+" failed: "+e2);
                            m_cpuCopy=false;
                            return null;
                        }
                    }else{
                        LogH.e(TAG,"ImageReader.newInstance "+width+"x"+
                            height+" failed: "+e);
                        m_cpuCopy=false;
                        return null;
                    }
                }
                // Records the ring size actually obtained; deferReleaseLocked derives its hold
                // limit from it.
                m_maxImages=maxImages;
                if(isvideo){
                    LogH.i(TAG,"video reader "+readerWidth+"x"+
                        readerHeight+" zero-copy x"+maxImages);
                }
            }
            if(m_videoCpu!=null){
                LogH.i(TAG,"CPU SurfaceTexture readback for video texture "+
                    m_textureID+" "+width+"x"+height);
            }else if(m_cpuCopy){
                LogH.i(TAG,"CPU readback for texture "+m_textureID+" "+width+"x"+height);
            }

            // Before Android Q the CPU readback path draws the view with a software layer
            if(!isvideo && !wants_vogl && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){

                use_software_layer=true;
            }

            if(m_reader!=null){
                // The callback runs on the main looper and only raises the flag; the image itself
                // is acquired in DrawFrame under m_lock.
                m_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        m_frameAvailable.set(true);
                    }
                },new Handler(Looper.getMainLooper()));
                m_surface=m_reader.getSurface();
            }

            m_readerWidth=width;
            m_readerHeight=height;
            // A fresh reader has produced no image yet, so there is nothing to re-bind.
            m_rebind=false;
            m_failedBinds=0;

            s=m_surface;
        }
        if(use_software_layer){
            setProducerLayerType(View.LAYER_TYPE_SOFTWARE);
        }
        return s;
	}


    private Surface createCpuVideoSurface(){
        int width;
        int height;
        int generation;
        synchronized(m_lock){
            if(m_textureID<=0){
                return null;
            }
            // Reuses the CPU video surface while the buffer size is unchanged.
            if((m_videoCpu!=null)&&(m_readerWidth==m_width)&&(m_readerHeight==m_height)&&m_cpuCopy){
                return m_surface;
            }
            width=m_width;
            height=m_height;
            // Each request takes a new generation. If calls 4 and 5 overlap, call 4 sees the
            // mismatch after start(), releases its surface and returns whatever m_surface holds.
            generation=++m_videoSurfaceGeneration;
            releaseLocked();
            m_cpuCopy=true;
        }
        VideoCpuSurface cpuSurface=new VideoCpuSurface();
        // start() runs outside m_lock with each side at least 2.
        Surface s=cpuSurface.start(Math.max(2,width),Math.max(2,height));
        synchronized(m_lock){
            // A newer request or resize happened while starting
            if((generation!=m_videoSurfaceGeneration)||(m_width!=width)||
                (m_height!=height)||(!m_cpuCopy)){
                cpuSurface.release();
                return m_surface;
            }
            if(s==null){
                cpuSurface.release();
                m_cpuCopy=false;
                LogH.e(TAG,"video SurfaceTexture readback unavailable "+
                    width+"x"+height);
                return null;
            }
            m_videoCpu=cpuSurface;
            m_surface=s;
            m_readerWidth=width;
            m_readerHeight=height;
            m_rebind=false;
            m_failedBinds=0;
            LogH.i(TAG,"CPU SurfaceTexture readback for video texture "+
                m_textureID+" "+width+"x"+height);
            return m_surface;
        }
    }

    public void Release() 
    {
        synchronized(m_lock){
            releaseLocked();
        }
    }

    /**
     * The listener is detached before the reader is closed, so no callback fires for a closed
     * reader. Afterwards no images, reader, surface or CPU video surface remain.
     */
    private void releaseLocked(){
        HeldFrame h;
        while((h=m_held.pollFirst())!=null){
            // Not waited on: the fence is handed back to native code
            if(h.fence!=0L){
                VOGLNative.orphanFence(h.fence);
            }
            h.image.close();
        }
        if(m_currentImage!=null){
            m_currentImage.close();
            m_currentImage=null;
        }
        if(m_reader!=null){
            m_reader.setOnImageAvailableListener(null,null);
            m_reader.close();
            m_reader=null;
        }
        VideoCpuSurface videoCpu=m_videoCpu;
        if(videoCpu!=null){
            m_videoCpu=null;
            videoCpu.release();
        }
        m_surface=null;
        m_cpuCopy=false;
        // Stale flag may fire a frame with nothing behind it
        m_frameAvailable.set(false);
        // Texture ids of 0 or below are never passed to native release.
        if(m_textureID>0){
            VOGLNative.release(m_textureID);
        }
    }
    
    private ImageReader createCpuReader(){
        // From Android Q on, request CPU-readable buffers the GPU can render
        // into; fall back to the default usage otherwise
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            try{
                return ImageReader.newInstance(m_width,m_height,
                    PixelFormat.RGBA_8888,MAX_IMAGES,
                    HardwareBuffer.USAGE_GPU_COLOR_OUTPUT|
                    HardwareBuffer.USAGE_CPU_READ_OFTEN);
            }catch(RuntimeException e){
                LogH.e(TAG,"CPU ImageReader with GPU usage failed, falling back: "+e);
            }
        }
        return ImageReader.newInstance(m_width,m_height,
            PixelFormat.RGBA_8888,MAX_IMAGES);
    }
    
    private void setProducerLayerType(final int type){
        final View view=m_view;
        if(view==null){
            return;
        }
        // Layer types can only be changed on the UI thread
        HOFActivity.GetHOFActivity().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(view.getLayerType()!=type){
                    view.setLayerType(type,null);
                    // Redraw with the new layer type
                    view.invalidate();
                }
            }
        });
    }
	
	
	public void Draw(Canvas canvas,boolean bDraw) 
	{
		// Try to optimize the rendering by directly writing to the surface canvas object locked for hardware rendering
    	Surface surface;
        synchronized(m_lock){
            surface=m_surface;
        }
    	if(surface!=null && surface.isValid()) 
    	{    	
            Canvas target=null;
            try 
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Hardware canvases exist from API M on; any failure here falls through to
                    // lockCanvas.
                    target=surface.lockHardwareCanvas();
                }
            }
            catch (Surface.OutOfResourcesException e)           {target=null;}
            catch(IllegalStateException e)						{target=null;}
            catch(IllegalArgumentException e)					{target=null;}    	
            try 
            {
            	if(target==null)
            	{
                    target=surface.lockCanvas(null);
            	}
                if(target!= null)
                {
                	// Uniform scale from widths only: a 512-wide surface canvas and a 256-wide
                	// view canvas give 2.0 on both axes.
                	float scale=(float)target.getWidth()/canvas.getWidth(); // Scale to the surface canvas width
                	target.scale(scale,scale);
                    // Undoes the view scroll so content lands where it sits in the view.
                    target.translate(-m_view.getScrollX(),-m_view.getScrollY());
                	((VOGLi)m_view).SuperOnDraw(target);  
                }
            }
            catch(Surface.OutOfResourcesException e)            {e.printStackTrace();}
            catch(IllegalStateException e)						{e.printStackTrace();}
            catch(IllegalArgumentException e)					{e.printStackTrace();}           
            finally 
    		{
            	// Only a canvas that was actually locked is posted.
            	if(target!=null)
            	{
            		try
            		{
            			surface.unlockCanvasAndPost(target);
            		}
            		catch(IllegalStateException e)					{e.printStackTrace();}
                    catch(IllegalArgumentException e)				{e.printStackTrace();}    
            	}
    		}
        }
    	
		// With bDraw the view content is also drawn to its own canvas, in addition to the surface.
		if(bDraw)
		{
			((VOGLi)m_view).SuperOnDraw(canvas);
		}
	}
	
    public void Resize(int width,int height) 
    {
        synchronized(m_lock){
            m_old_width=m_width;
            m_old_height=m_height;
            m_width=width;
            m_height=height;
        }

    	// The runnable reads the fields when it runs, so two Resize calls before it runs both
    	// report the latest sizes.
    	HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() 
    	{
    		public void run()
    		{
    			onResize(m_width,m_height,m_old_width,m_old_height);
    		}
    	}); 
    }

    private void onResize(int new_width,int new_height,int old_width,int old_height)
    {
    	((VOGLi)m_view).SuperSizeChanged(new_width,new_height,old_width,old_height);
    }

    public void SurfaceDestroyed()
	{
    	
	}

    // Rounds up to an even dimension of at least 2
    private static int evenDim(int d){
        int c=Math.max(2,d);
        return c+(c&1);
    }
}
