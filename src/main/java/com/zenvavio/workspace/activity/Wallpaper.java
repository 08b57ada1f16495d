/*
 * Dialog-styled picker for one of ten built-in wallpapers. A single-row grid of thumbnails drives
 * the choice, and each click starts a LoadTask that decodes the full-size image off the UI thread,
 * cancelling any unfinished earlier load. On success the image is shown in the ImageSwitcher
 * through one reused WallpaperDrawable, and the previous bitmap is recycled. The OK button returns
 * the chosen index to the caller when the launching intent carried extra_wallpaper; otherwise it
 * saves the index to preferences and launches MainActivity.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.ViewSwitcher;

import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AppUtils;
import com.zenvavio.workspace.util.Utils;
import com.zenvavio.workspace.keypad.lockscreen.R;

public class Wallpaper extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	
	/**
	 * Parallel to fullImageIds: the adapter's count comes from this array, and the clicked
	 * position indexes both arrays.
	 */
	private final Integer[] thumbnailIds = { R.drawable.bg0_small, R.drawable.bg1_small,
												   R.drawable.bg2_small, R.drawable.bg3_small, R.drawable.bg4_small,
												   R.drawable.bg5_small, R.drawable.bg6_small, R.drawable.bg7_small,
												   R.drawable.bg8_small, R.drawable.bg9_small };
	

	
	public static final Integer[] fullImageIds = { R.drawable.bg_0, R.drawable.bg_1,
												   R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4,
												   R.drawable.bg_5, R.drawable.bg_6, R.drawable.bg_7,
												   R.drawable.bg_8, R.drawable.bg_9 };
	
	private LoadTask loadTask;
	
	/**
	 * One drawable is reused for every loaded image; setBitmap swaps in the new content.
	 */
	private WallpaperDrawable wallpaperDrawable = new WallpaperDrawable();
	private ImageSwitcher imageSwitcher;
	/**
	 * The bitmap on screen now; it is recycled when replaced or when the screen is destroyed.
	 */
	private Bitmap currentBitmap = null;
	/**
	 * Set in onCreate when the intent has extra_wallpaper, which makes OK return a result instead
	 * of saving.
	 */
	private boolean returnResult;
	private int thumbWidth;

	public Wallpaper() {
		returnResult = false;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to apply to the window.
		setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.wallpaper);
        
        imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        imageSwitcher.setFactory(this);
        
        // The first thumbnail's pixel width sets the size of every cell and the grid's height.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), thumbnailIds[0]);
        thumbWidth = bitmap.getWidth();
        
		GridView gallery = (GridView) findViewById(R.id.small_icon);
		// Ten columns of thumbWidth in one row; for example, thumbWidth 96 gives a grid 960 px
		// wide and 96 px tall.
		gallery.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth * 10, thumbWidth));
		
		gallery.setColumnWidth(thumbWidth);
		gallery.setStretchMode(GridView.NO_STRETCH);
		gallery.setNumColumns(10);
		
		gallery.setAdapter(new ThumbnailAdapter(this));
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
		
		// The stored choice, default 0, decides both the initial selection and the first image
		// loaded below.
		selectedIndex = Prefs.getInt(this, "key_set_wallpaper", 0);
		
		gallery.setSelection(selectedIndex);
		
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("extra_wallpaper")) {
			returnResult = true;
		}
		
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				if (returnResult) {
					Intent data = new Intent();
					data.putExtra("extra_wallpaper", selectedIndex);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					SharedPreferences.Editor editor = Prefs.getPrefs(Wallpaper.this).edit();
					editor.putInt("key_set_wallpaper", selectedIndex);
					// Besides saving the index, this stores an empty string under key_set_gallery.
					editor.putString("key_set_gallery", "");
					editor.commit();
					Utils.launchActivity(Wallpaper.this, MainActivity.class, true);
				}
			}
		});
		
		loadWallpaper(selectedIndex);
		
		
	}
	
	private int selectedIndex;
	
	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Recorded at once, so OK uses the last clicked index even if its image is still decoding.
		selectedIndex = position;
		loadWallpaper(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Only the latest request should reach the screen, so any unfinished earlier task is cancelled
	 * before a new one starts.
	 */
	private void loadWallpaper(int position) {
		if (loadTask != null && loadTask.getStatus() != LoadTask.Status.FINISHED) {
			loadTask.cancelLoad();
		}

		loadTask = (LoadTask) new LoadTask().execute(position);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any in-flight decode and frees the shown bitmap so it is not held after the screen
		// is gone.
		if (loadTask != null && loadTask.getStatus() != LoadTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
            System.gc();
        }
	}
	
	/**
	 * Decodes the full-size wallpaper at the given index in the background and installs it on the
	 * owning screen.
	 */
	final class LoadTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * cancelLoad sets this object's cancel request, and onPostExecute checks mCancel to
         * discard a result that arrives after cancellation.
         */
        private BitmapFactory.Options mOptions;
        private Wallpaper owner;

        LoadTask() {
        	owner = Wallpaper.this;
            mOptions = new BitmapFactory.Options();
            mOptions.inDither = false;
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        @Override
        protected final Bitmap doInBackground(Integer... params) {
            return decodeImage(params);
        }

        private Bitmap decodeImage(Integer... params) {
        	Bitmap bitmap = null;
            if (!isCancelled()) {
            	// try-with-resources closes the raw resource stream. An OutOfMemoryError or
            	// IOException leaves bitmap null, and onPostExecute then changes nothing.
            	try (java.io.InputStream in = owner.getResources().openRawResource(fullImageIds[params[0]])) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (java.lang.OutOfMemoryError e) {
                	System.gc();
                	Log.i("test", "OutOfMemoryError");
                } catch (java.io.IOException e) {
                	e.printStackTrace();
                }
            	
            }
			return bitmap;
        }

        /**
         * Flags the options as cancelled and cancels the task with interruption.
         */
        final void cancelLoad() {
            mOptions.requestCancelDecode();
            super.cancel(true);
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A cancelled result is recycled instead of shown, so it does not hold memory.
                if (!isCancelled() && !mOptions.mCancel) {
                	if (owner.currentBitmap != null) {
                		owner.currentBitmap.recycle();
                		owner.currentBitmap = null;
                		System.gc();
                    }
                    
                    owner.wallpaperDrawable.setBitmap(bitmap, owner);
                    owner.currentBitmap = bitmap;
                	owner.imageSwitcher.setImageDrawable(owner.wallpaperDrawable);
                    
                    // Clearing the field marks that no load is in flight, so the next
                    // loadWallpaper has nothing to cancel.
                    owner.loadTask = null;
                } else {
                    bitmap.recycle();
                }
            }
        }
    }
	
	final class ThumbnailAdapter extends BaseAdapter implements ListAdapter, SpinnerAdapter {
        private Wallpaper wallpaper;

        ThumbnailAdapter(Activity wallpaper) {
        	this.wallpaper = Wallpaper.this;
        }

        @Override
        public final int getCount() {
            return this.wallpaper.thumbnailIds.length;
        }

        @Override
        public final Object getItem(int position) {
            // Items and ids are just their positions.
            return position;
        }
        @Override
        public final long getItemId(int position) {
            return position;
        }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
        	
        	ImageView imageView;
        	
        	// Recycled views are reused; new ones are square at thumbWidth, and FIT_XY stretches
        	// the thumbnail to fill that square.
        	if (convertView == null) {
        		imageView = new ImageView(wallpaper);
        		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        		imageView.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbWidth));
            } else {
            	imageView = (ImageView) convertView;
            }
    		
    		int resId = thumbnailIds[position];
    		imageView.setImageResource(resId);
            Drawable thumbnailImage = imageView.getDrawable();
            // A null drawable means the resource failed to decode; it is logged and the cell is
            // left blank.
            if (thumbnailImage != null) {
                thumbnailImage.setDither(true);
            } else {
                Log.e("wallpaper", "Error decoding thumbnail resId=" + resId 
                        + " for wallpaper #" + position);
            }
            
            return imageView;
        }
    }

	/**
	 * Opaque drawable that stretches the whole bitmap over a rectangle the size of the screen.
	 */
	static final class WallpaperDrawable extends Drawable {
		private Bitmap bitmap;
		private int screenHeight;
		private int screenWidth;
		private Rect srcRect;
		private Rect dstRect;
		private final Paint paint = new Paint();

		/**
		 * OPAQUE matches the SRC transfer mode, which replaces every destination pixel.
		 */
		public final int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		public final void draw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			}
		}

		/**
		 * Alpha and color filters are ignored; draw always uses the fixed paint.
		 */
		public final void setAlpha(int alpha) {
		}

		public final void setColorFilter(ColorFilter colorFilter) {
		}

		/**
		 * Screen size is read once, on the first non-null bitmap, and cached in dstRect, while
		 * srcRect follows each bitmap. For example, a 720x1280 bitmap on a 1080x1920 screen is
		 * scaled 1.5 times. A null bitmap makes draw do nothing.
		 */
		final void setBitmap(Bitmap bitmap, Context context) {
			this.bitmap = bitmap;
			if (this.bitmap != null) {
				if (screenWidth == 0 || screenHeight == 0) {
					screenWidth = AppUtils.getScreenWidth(context);
					screenHeight = AppUtils.getScreenHeight(context);
					dstRect = new Rect(0, 0, screenWidth, screenHeight);
				}
				
				srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// SRC copies bitmap pixels over the destination without blending.
				paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
			}
		}
	}
}
