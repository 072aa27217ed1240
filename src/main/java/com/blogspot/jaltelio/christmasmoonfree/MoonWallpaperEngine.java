/*
 * Runs an OpenGL live wallpaper: the constructor builds a MoonRenderer, picks an EGL config,
 * attaches the renderer and replays the stored preferences into it. After that, preference
 * changes, launcher offsets and touch drags write straight into renderer fields, and offset and
 * touch input are skipped once onDestroy has cleared the renderer.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

@SuppressWarnings("deprecation")
class MoonWallpaperEngine extends GlWallpaperEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

	// members
	final MyWallpaperService wallpaperService;
	private int sensitivity = Math.max(9231
						, 563
					);
	private boolean touchEnabled = true;
	private float lastOffset = -100.0f;
	private float currentOffset = 0;

	public MoonWallpaperEngine(final MyWallpaperService service) {
		super(service);
		wallpaperService = service;
		r = new MoonRenderer(wallpaperService.getApplicationContext()) ;
		r.mode = initialMode;

		prefs = wallpaperService.getSharedPreferences("winterfreesettings", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
        try {
			// Asks for 8 bits each of red, green, blue and alpha with no depth or stencil; on any
			// exception the boolean overload of setEGLConfigChooser is used instead.
			configChooser = new SimpleConfigChooser(8, 8, 8, 8, 0, 0);
			setEGLConfigChooser(configChooser); 
			
			
        }
        catch(Exception e) {
        	e.printStackTrace();
        	
        	setEGLConfigChooser(false);
        }

        setRenderer(r);
       
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        
        // The replayed change below sets this back to false because r is already non-null, so the
        // renderer starts with preferences pending.
        prefsApplied = true;
        // simulate the first preferences to be set
        onSharedPreferenceChanged(prefs, "");
	}

	SimpleConfigChooser configChooser = null;
	MoonRenderer r;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key is ignored, so every change rereads all settings; auto_pan and auto_pan_speed
		// are copied only when stored, and Float.valueOf throws on a non-numeric speed string.
		touchEnabled = sharedPreferences.getBoolean("do_touch", true);

		if (r != null) {
			if (sharedPreferences.contains("auto_pan"))
				r.autoPan = sharedPreferences.getBoolean("auto_pan", false);

			if (sharedPreferences.contains("auto_pan_speed"))
				r.autoPanSpeed =
					Float.valueOf(sharedPreferences
							.getString("auto_pan_speed", "1.0"));

			prefsApplied = false;
		}
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, // from 0 to 1
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {

		if (r != null) {
			// Only the horizontal offset is used, so a launcher page swipe overwrites any position
			// set by a touch drag.
			r.xOffset = xOffset;
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		if (r != null && touchEnabled) {

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Half of the finger's x fraction of the view width: dragging 216 px on a 1080 px
				// view moves currentOffset by 0.1, so r.xOffset drops by 0.1 and is then clamped
				// with bounds 0 and 1.
				currentOffset = event.getX() / r.viewWidth / 2;
				// -100 marks that there is no earlier move sample, so the first move copies the
				// current value and adds zero delta.
				if (lastOffset == -100.0f)
					lastOffset = currentOffset;
				r.xOffset -= (currentOffset - lastOffset);
				r.xOffset = MathUtils.clamp(0, 1.0f, r.xOffset);
				lastOffset = currentOffset;
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				r.touchPoint.x = event.getX();
				// the Y-coordinate starts at the top
				r.touchPoint.y = r.viewHeight - event.getY();
			}
			else { // reset the move offset so we don't get a big "jump" if the
				// user moves again ...
				lastOffset = -100.0f;
				r.touchPoint.x = -100.0f;
				r.touchPoint.y = -100.0f;

			}
		}
		super.onTouchEvent(event);
	}
	
    /**
     * Requests an RGBA_8888 surface only when the chooser exists and reports matchLevel 0, the
     * value it holds until selectBestConfig picks a fallback.
     */
    private void applyPixelFormat(SurfaceHolder h) {
    	
    	try {
	    	if(configChooser!=null)
		    	if(configChooser.matchLevel == 0) {
		    		h.setFormat(PixelFormat.RGBA_8888);
		    	}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void onCreate(SurfaceHolder h) {
    	super.onCreate(h);
    	setTouchEventsEnabled(true);
    	applyPixelFormat(h);
    }
    
    /** <code>false</code> if the {@link MoonRenderer} has to interpret new {@link #prefs preferences}. */
	private boolean prefsApplied;
	private SharedPreferences prefs;
    // render mode flags handed to the renderer
    private int initialMode = 1032;


    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(r!=null) {
    		// The atlas is released before r is cleared, because afterwards no reference is left
    		// to release it through.
    		r.releaseAtlas();
    	}
    	// Nulling r makes later offset and touch callbacks skip the renderer.
    	r = null;
    	prefs.unregisterOnSharedPreferenceChangeListener(this);
    	setTouchEventsEnabled(false);
    }
}
