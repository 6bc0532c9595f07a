package com.ixvoza.callplus.utils.bitmap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CustomNetworkImageView;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LimitedAsyncTaskExecutor;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.strings.RegexUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class BitmapUtils {
	public static final class ViewDimensions {
		public final int width;
		public final int height;
		public ViewDimensions(int width, int height) {
			this.width = width;
			this.height = height;
		}
		public boolean isValid(){
			return width>0 && height>0;
		}
	}

	private static final String LOGTAG = BitmapUtils.class.getName();

	private static final String DEFAULT_AVATAR = "default_avatar";

	public static int ROUNDED_DEFAULT_SIZE = 100;

	private static final int MASK_COLOR = 0xFF424242;
	private static final String NUMBER_REGEX = "[\\d\\s\\+\\(\\),\\.#-]+";
	private static final String NOTIFICATION_ICON = "notification_icon";

	public static Bitmap loadBitmap(String pPath, int pWidth, int pHeigth) {
		return loadBitmap(pPath, pWidth, pHeigth, 0, 0);
	}

	public static Bitmap loadBitmap(String pPath, int pWidth, int pHeigth, int pAspectRatioWidth, int pAspectRatioHeight) {
		return loadBitmap(new File(pPath), pWidth, pHeigth, pAspectRatioWidth, pAspectRatioHeight);
	}

	public static Bitmap loadBitmap(File pImageFile, int pWidth, int pHeigth) {
		return loadObjectIntoBitmap(null, pImageFile, pWidth, pHeigth, 0, 0);
	}

	public static Bitmap loadBitmap(File pImageFile, int pWidth, int pHeigth, int pAspectRatioWidth, int pAspectRatioHeight) {
		return loadObjectIntoBitmap(null, pImageFile, pWidth, pHeigth, pAspectRatioWidth, pAspectRatioHeight);
	}

	public static Bitmap loadBitmap(Context ctx, Uri pUri, int pWidth, int pHeigth, int pAspectRatioWidth, int pAspectRatioHeight) {
		return loadObjectIntoBitmap(ctx, pUri, pWidth, pHeigth, pAspectRatioWidth, pAspectRatioHeight);
	}

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth/outHeight,
	 * and resizeBitmap then turns the flag off for the real decode. Any exception yields null.
	 */
	public static Bitmap loadObjectIntoBitmap(Context ctx, Object pImage, int pWidth, int pHeigth, int pAspectRatioWidth, int pAspectRatioHeight) {
		Bitmap ret = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try {
			loadObjectIntoBitmap(ctx, pImage, opts);

			// A 90 or 270 degree rotation swaps the sides, because the bounds belong to the
			// unrotated file while the bitmap is rotated after decoding.
			boolean rotate = getRotationDegrees(ctx, pImage)%180==0?false:true;

			// Aspect-ratio mode: the result covers the given box, like a centre crop. Image
			// 4000x3000 (imAR 1.333) into 200x200 (resAR 1) gives height 200 and width
			// round(200*1.333)=267. Image 3000x4000 (imAR 0.75) gives width 200 and height
			// round(200/0.75)=267.
			if(pWidth==0 && pHeigth==0 && (pAspectRatioWidth>0 || pAspectRatioHeight>0)) {
				float imAR = 0;
				if (rotate) {
					imAR = (float)opts.outHeight/(float)opts.outWidth;
				} else {
					imAR = (float)opts.outWidth/(float)opts.outHeight;
				}
				// Float division by zero gives Infinity or NaN, not an exception, and the two
				// branches below take the one-sided cases before resAR is compared.
				float resAR = (float)pAspectRatioWidth/(float)pAspectRatioHeight;
				int newWidth = 0;
				int newHeight = 0;
				if (pAspectRatioHeight<=0) {
					newWidth = pAspectRatioWidth;
					newHeight = Math.round(pAspectRatioWidth/imAR);
				} else if (pAspectRatioWidth<=0) {
					newHeight = pAspectRatioHeight;
					newWidth = Math.round(pAspectRatioHeight*imAR);
				} else if (imAR>resAR) {
					newHeight = pAspectRatioHeight;
					newWidth = Math.round(pAspectRatioHeight*imAR);
				} else {
					newWidth = pAspectRatioWidth;
					newHeight = Math.round(pAspectRatioWidth/imAR);
				}

				ret = resizeBitmap(ctx, pImage, opts, newWidth, newHeight);
			} else {
				if (pWidth>0 && pHeigth>0) {
					// The target is swapped when rotated, because scaling happens before rotation
					// in the loader.
					ret = resizeBitmap(ctx, pImage, opts, rotate?pHeigth:pWidth, rotate?pWidth:pHeigth);
				} else {
					// With no size, the display size is used. With a null ctx both stay 0, so
					// resizeBitmap decodes at full size.
					int displayWidth = 0;
					int displayHeight = 0;
					if (ctx!=null) {
						WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
						Point size = new Point();
						wm.getDefaultDisplay().getSize(size);
						if (rotate) {
							displayWidth = size.y;
							displayHeight = size.x;
						} else {
							displayWidth = size.x;
							displayHeight = size.y;
						}
					}
					ret = resizeBitmap(ctx, pImage, opts, displayWidth, displayHeight);
				}
			}
		} catch (Exception e) {
			Logger.e(LOGTAG, "", e);
		}
		return ret;
	}

	private static Bitmap loadObjectIntoBitmap(Context ctx, Object pImage, BitmapFactory.Options opts) {
		return loadObjectIntoBitmap(ctx, pImage, opts, true);
	}

	/**
	 * pMemoryErrorRetry allows exactly one retry after an OutOfMemoryError; the retry passes
	 * false.
	 */
	private static Bitmap loadObjectIntoBitmap (Context ctx, Object pImage, BitmapFactory.Options opts, boolean pMemoryErrorRetry) {
		Bitmap ret = null;
		try {
			if (pImage != null) {
				if (pImage instanceof Uri) {
					ret = loadBitmapFromUri(ctx, (Uri)pImage, opts);
				} else {
					File imFile = null;
					if (pImage instanceof String) {
						imFile = new File((String)pImage);
					} else if (pImage instanceof File) {
						imFile = (File)pImage;
					} else {
						throw new IllegalArgumentException("Cannot load bitmap from specified object "+pImage);
					}

					if(imFile.exists() && imFile.canRead()) {
						// Returns null while opts.inJustDecodeBounds is true, so rotation only
						// runs on a real decode.
						ret = BitmapFactory.decodeFile(imFile.getAbsolutePath(), opts);
						if (ret != null) {
							try {
								int rotate = getRotationDegrees(ctx, imFile);
								if (rotate != 0f) {
									Matrix matrix = new Matrix();
									matrix.preRotate(rotate);
									Bitmap rotatedBmp = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
									// createBitmap may hand back the same instance; recycling it
									// then would destroy the result.
									if (rotatedBmp != ret) {
										ret.recycle();
									}
									ret = rotatedBmp;
								}
							} catch(Throwable t2) {
							}
						}
					}  else {
						throw new IllegalStateException("Image file does not exists or is not readable "+imFile.getAbsolutePath());
					}
				}
			} else {
				throw new NullPointerException("Image loading called with a null parameter");
			}
		} catch (OutOfMemoryError e) {
			ret = manageOOMError(ctx, pImage, opts, pMemoryErrorRetry, ret, e);
		}

		return ret;
	}

	/**
	 * Gestisce gli errori di {@link OutOfMemoryError}
	 * @param pImage la risorsa per cui era stato chiesto il bitmap
	 * @param pMemoryErrorRetry segnale se si deve retentare
	 * @param pRet il bitmap restituito
	 * @param pOOME l'errore di out of memory
	 * @return il bitmap restituito aggiornato opportunamente
	 */
	private static Bitmap manageOOMError(Context ctx, Object pImage, BitmapFactory.Options opts, boolean pMemoryErrorRetry, Bitmap pRet,
			Throwable pOOME) {

		// GC and yield free memory before the single retry. A second OOM reaches the else branch
		// and is only logged, and null is returned.
		if (pMemoryErrorRetry) {
			System.gc();
			Thread.yield();
			pRet = loadObjectIntoBitmap(ctx, pImage, opts, false);
		} else {
			Logger.w(LOGTAG, "Out of memory while loading bitmap: " + pImage, pOOME);
		}
		return pRet;
	}

	/**
	 * Ridimensiona il bitmap dato all'altezza e larghezza date.
	 * Ritorna null se il ridimensionamento fallisce
	 * @param imageRef
	 * @param opts le opzioni per il bitmap. Se è null non vengono applicate (i.e. non viene rivisto il sample size)
	 * @param width la larghezza del bitmap tale da non superare il bitmap rilasciato
	 * @param height l'altezza del bitmap tale da non superare il bitmap rilasciato
	 * @throws Exception
	 */
	private static Bitmap resizeBitmap(final Context ctx, final Object imageRef, final BitmapFactory.Options opts, int width, int height) throws Exception {
		Bitmap ret = null;

		if (opts!=null) {
			// Subsampling is applied only when both sides shrink; it never enlarges.
			if (width>0 && height>0 && (width<opts.outWidth) && (height<opts.outHeight)) {
				//larghezza e altezza elaborate in modo che rimangano minori di quelle concesse
				opts.inSampleSize =
						calculateInSampleSize(opts, width, height);
			}
			// Must be cleared, otherwise the load below would again return no pixels.
			opts.inJustDecodeBounds = false;
		}

		Bitmap bmp = loadObjectIntoBitmap(ctx, imageRef, opts);
		if (bmp == null) {
			return ret;
		}
		boolean released = false;
		try {
			// Scales only when the size differs and at least one side is not larger than the
			// decoded bitmap. Decoded 500x400 to 200x267 is scaled. Decoded 100x100 to 200x200 is
			// returned as is.
			if (width>=1 && height>=1 && (bmp.getWidth()!=width || bmp.getHeight()!=height)
					&& (width<=bmp.getWidth() || height<=bmp.getHeight())) {

				ret = Bitmap.createScaledBitmap(bmp, width, height, true);
			} else {
				ret = bmp;
				// released means bmp itself is handed back, so finally must not recycle it. After
				// a successful scale, the source is recycled.
				released = true;
			}

		} catch(Throwable t) {
			// Any scaling failure yields null, and the source is still recycled in finally.
			ret = null;

		} finally {
			if (bmp != null && !released) {
				bmp.recycle();
			}
		}

		return ret;
	}

	/**
	 * Sets the picture for the composer action bar thumbnail.
	 */
	public static void setComposerActionbarPicture(final Context ctx, final Uri imageUri, final Uri thumbUri,
			final ImageView thumbContainer, final View pictureOverlay, final String contactName) {
		setComposerActionbarPicture(ctx, imageUri, thumbUri, thumbContainer, pictureOverlay, contactName, true);
	}

	private static void setComposerActionbarPicture(final Context ctx, final Uri imageUri, final Uri thumbUri,
			final ImageView thumbContainer, final View pictureOverlay, final String contactName,
			final boolean deferIfDimensionInvalid) {
		final ViewDimensions viewDimensions = getViewDimensions(thumbContainer);

		// An unmeasured view is retried once on the UI thread. The false flag stops endless
		// reposting, so a second attempt runs even with 0x0 dimensions.
		if (deferIfDimensionInvalid && !viewDimensions.isValid()) {
			CallbackManager.runOnUi(new Runnable(){
				@Override
				public void run() {
					setComposerActionbarPicture(ctx, imageUri, thumbUri,
							thumbContainer, pictureOverlay, contactName, false);
				}

			});
		} else {


			new AsyncTask<Void, Void, Bitmap>() {
				private String bitmapKey;
				private Uri mLoadingUri;

				@Override
				protected void onPreExecute() {
					// The full image is preferred over the thumbnail.
					mLoadingUri = imageUri != null? imageUri : thumbUri;
					if (ctx == null || mLoadingUri==null || thumbContainer==null) {
						if (thumbContainer!=null) {
							thumbContainer.setTag(null);
						}
						// A task cancelled before doInBackground skips the load, and onPostExecute
						// is not called.
						cancel(false);
						setBGColor();
						return;
					}

					// The "_composer" suffix keeps these entries apart from the rounded avatar
					// entries for the same URI and size.
					bitmapKey = BitmapCache.getBitmapKey(mLoadingUri.toString()+"_composer", viewDimensions.width, viewDimensions.height, true, false);
					Bitmap b = BitmapCache.getBitmapCache(ctx).getBitmap(bitmapKey);

					//If bitmap is in bitmapCache get it and set it as imageView, else
					//if there is no bitmap in bitmapCache or the bitmap version is different from the original one
					//create a default image with a background color and set it as imageView
					if (b == null) {
						// The background is reset only when the view shows another URI or nothing,
						// so reloading the same image does not flash the placeholder.
						if (!mLoadingUri.toString().equals(thumbContainer.getTag()) || thumbContainer.getDrawable()==null) {
							setBGColor();
						}
						// The tag records which URI this view expects; onPostExecute ignores
						// results for a URI the view no longer carries.
						thumbContainer.setTag(mLoadingUri.toString());
					} else {
						//If bitmap is in bitmapCache get it and set it as imageView
						thumbContainer.setTag(mLoadingUri.toString());
						thumbContainer.setImageBitmap(b);
						thumbContainer.setBackgroundResource(R.color.c_white);
						pictureOverlay.setVisibility(View.VISIBLE);
						cancel(false);
					}

				}

				@Override
				protected Bitmap doInBackground(Void... path) {
					Bitmap bitmap = null;
					try {
						// The cache is checked again, since another task may have filled it after
						// onPreExecute.
						bitmap = BitmapCache.getBitmapCache(ctx).getBitmap(bitmapKey);
						if (bitmap == null) {
							// Aspect-ratio mode, so the bitmap covers the view's size.
							bitmap = loadBitmap(ctx, mLoadingUri, 0, 0, viewDimensions.width, viewDimensions.height);
							if (bitmap != null) {
								BitmapCache.getBitmapCache(ctx).putBitmap(bitmapKey, bitmap);
							}
						}
					} catch (Throwable e) {
						// FileNotFoundException is not logged; null is returned as for any other
						// failure.
						if (!(e instanceof FileNotFoundException)) {
							Logger.e(LOGTAG, "Error loading bitmap " + mLoadingUri, e);
						}
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if ((mLoadingUri!=null) && (thumbContainer!=null) &&
							(mLoadingUri.toString().equals(thumbContainer.getTag())) &&
							(result!=null)) {

						thumbContainer.setBackgroundResource(R.color.c_white);
						thumbContainer.setImageBitmap(result);
						pictureOverlay.setVisibility(View.VISIBLE);
					}
				}

				protected void setBGColor() {
					//loads background color
					pictureOverlay.setVisibility(View.GONE);
					if (thumbContainer!=null) {
						int bgColor = R.color.c_details_blue;
						// A non-empty name picks one of seven colours from its hash; otherwise the
						// fixed blue is used.
						if (!TextUtils.isEmpty(contactName)) {
							bgColor = getColorForString(contactName);
						}
						thumbContainer.setBackgroundResource(bgColor);
					}
				}
			}.executeOnExecutor(LimitedAsyncTaskExecutor.getExecutor());
		}
	}

	/**
	 * Sets a rounded avatar picture in the image view.
	 * @param thumbContainer - imageview
	 * @param contactName - name used for the default avatar (if the picture is missing)
	 */
	public static void setRoundedCornerAvatar(final Context ctx, final Uri imageUri, final Uri thumbUri,
			final ImageView thumbContainer, final String contactName) {
		setRoundedCornerAvatar(ctx, imageUri, thumbUri, thumbContainer, contactName, true);
	}

	private static void setRoundedCornerAvatar(final Context ctx,
			final Uri imageUri, final Uri thumbUri,
			final ImageView thumbContainer,
			final String contactName, final boolean deferIfDimensionInvalid) {

		final ViewDimensions viewDimensions = getViewDimensions(thumbContainer);

		if (deferIfDimensionInvalid && !viewDimensions.isValid()) {
			CallbackManager.runOnUi(new Runnable() {

				@Override
				public void run() {
					setRoundedCornerAvatar(ctx, imageUri, thumbUri,
							thumbContainer, contactName, false);
				}

			});
		} else {

			new AsyncTask<Void, Void, Bitmap>() {
				private Uri mLoadingUri;

				@Override
				protected void onPreExecute() {
					mLoadingUri = imageUri != null? imageUri : thumbUri;
					if (ctx == null || mLoadingUri==null || thumbContainer==null) {
						if (thumbContainer!=null) {
							thumbContainer.setTag(null);
						}
						cancel(false);
						setDefaultImage();
						return;
					}

					// Same key that createRoundedBitmap builds from the URI string and size, so
					// the rounded result it caches is found here next time.
					final String key = BitmapCache.getBitmapKey(mLoadingUri.toString(), viewDimensions.width, viewDimensions.height, true, false);
					Bitmap b = BitmapCache.getBitmapCache(ctx).getBitmap(key);

					//If bitmap is in bitmapCache get it and set it as imageView, else
					//if there is no bitmap in bitmapCache or the bitmap version is different from the original one
					//create a default image and set it as imageView
					if (b == null) {
						if (!mLoadingUri.toString().equals(thumbContainer.getTag()) || thumbContainer.getDrawable()==null) {
							setDefaultImage();
						}
						thumbContainer.setTag(mLoadingUri.toString());
					} else {
						//If bitmap is in bitmapCache get it and set it as imageView
						thumbContainer.setTag(mLoadingUri.toString());
						thumbContainer.setImageBitmap(b);
						cancel(false);
					}

				}

				@Override
				protected Bitmap doInBackground(Void... path) {
					Bitmap bitmap = null;
					try {
						final String key = BitmapCache.getBitmapKey(mLoadingUri.toString(), viewDimensions.width, viewDimensions.height, true, false);
						bitmap = BitmapCache.getBitmapCache(ctx).getBitmap(key);
						if (bitmap != null) {
							return bitmap;
						}

						// Exact-size mode, unlike the composer, because the result is stretched
						// into a rounded bitmap of exactly the view's size.
						final Bitmap s = loadBitmap(ctx, mLoadingUri, viewDimensions.width, viewDimensions.height, 0, 0);
						if (s == null) {
							return bitmap;
						}

						try {
							bitmap = createRoundedBitmap(ctx, s, viewDimensions.width, viewDimensions.height, mLoadingUri.toString());
						} finally {
							try {
								// The source is only drawn into a new bitmap, so it can be
								// recycled once rounding is done.
								s.recycle();
							} catch (Throwable t2) {
							}
						}
					} catch (Throwable e) {
						if (!(e instanceof FileNotFoundException)) {
							Logger.e(LOGTAG, "Error loading bitmap " + mLoadingUri, e);
						}
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if ((mLoadingUri!=null) && (thumbContainer!=null) &&
							(mLoadingUri.toString().equals(thumbContainer.getTag())) &&
							(result!=null)) {

						thumbContainer.setImageBitmap(result);
					}
				}

				protected void setDefaultImage() {
					if (thumbContainer!=null) {
						thumbContainer.setImageBitmap(getNoImageAvatar(ctx, contactName, null, viewDimensions.width, viewDimensions.height, true, null));
					}
				}
			}.executeOnExecutor(LimitedAsyncTaskExecutor.getExecutor());
		}
	}

	/**
	 * ctx must not be null. An empty path returns null without loading.
	 */
	public static Bitmap createRoundedImage(Context ctx, String pImagePath) {

		Bitmap retBmp = null;

		int imageSide = ctx.getResources().getDimensionPixelSize(R.dimen.c_small_avatar_side);
		if(!TextUtils.isEmpty(pImagePath)) {
			Bitmap image = loadBitmap(pImagePath, imageSide, imageSide);
			retBmp = createRoundedBitmap(ctx, image, imageSide, imageSide, null);
		}

		return retBmp;

	}

	/**
	 * A non-positive required size means the image's own size is used. A cache hit is returned
	 * without drawing. The caller keeps ownership of image.
	 */
	public static Bitmap createRoundedBitmap(Context ctx, Bitmap image, int pRequiredWidth, int pRequiredHeight, String pImageKey) {
		Bitmap output = null;
		if (image == null) {
			return output;
		}
		int pWidth =0;
		int pHeight=0;


		if (pRequiredWidth>0 && pRequiredHeight > 0) {
			pWidth = pRequiredWidth;
			pHeight = pRequiredHeight;
		} else {
			pWidth = image.getWidth();
			pHeight = image.getHeight();
		}

		if (pWidth <= 0 || pHeight <= 0) {
			return output;
		}

		String key = null;
		if (ctx!=null && pImageKey!=null) {
			key = BitmapCache.getBitmapKey(pImageKey, pRequiredWidth, pRequiredHeight, true, false);
		}
		if (key != null) {
			output = BitmapCache.getBitmapCache(ctx).getBitmap(key);
		}

		if (output!=null) {
			return output;
		}

		// Create the output bitmap
		output = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);

		// Create the canvas on the output and clip - out the oval
		Canvas canvas = new Canvas(output);

		drawRoundedBitmapToCanvas(canvas,
				new Rect(0, 0, pWidth, pHeight), image);

		if (key!=null) {
			//aggiungo il bitmap alla cache dei bitmap
			BitmapCache.getBitmapCache(ctx).putBitmap(key, output);
		}

		return output;
	}

	/**
	 * The bitmap is stretched to outputRect without keeping its aspect ratio.
	 */
	public static void drawRoundedBitmapToCanvas(Canvas canvas,
			Rect outputRect, Bitmap bitmap) {

		int pWidth = outputRect.width();
		int pHeight = outputRect.height();

		// Create the paint
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(MASK_COLOR);

		// Create the clipping oval
		canvas.drawRoundRect(new RectF(outputRect), pWidth>>1, pHeight>>1, paint);

		// Draw the bitmap on the clipped output
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setFilterBitmap(true);

		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), outputRect, paint);
	}

	/**
	 * Trasforma un valore ottenuto dall'Orientation dell'Exif al valore in gradi della rotazione (0, 90, 180 o 270)
	 * @param exifOrientation
	 * @return valore che indica il numero di gradi di rotazione da dare all'immagine
	 */
	public static int  exifToDegrees(int exifOrientation) {
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		} else {
			return 0;
		}
	}

	/**
	 * Calculate sample size
	 * @param pOptions
	 * @param pReqWidth
	 * @param pReqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options pOptions, int pReqWidth, int pReqHeight) {
		// Raw height and width of image
		int returnValue = 0;
		if (pOptions!=null) {
			final int height = pOptions.outHeight;
			final int width = pOptions.outWidth;
			int inSampleSize = 1;

			if (height > pReqHeight || width > pReqWidth) {

				// Calculate ratios of height and width to requested height and width
				// Use the smallest inSampleSize that will result in an image
				// with either a width or height >= the requested dimensions
				// Larger values result in smaller memory usage
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;
				while (((halfHeight / inSampleSize) > pReqHeight) && ((halfWidth / inSampleSize) > pReqWidth)) {
					inSampleSize *= 2;
				}
			}

			if (pReqWidth>0 && pReqHeight>0 && pOptions.outWidth>0 && pOptions.outHeight>0) {
				final int highMem = Math.round(Math.min((float)pOptions.outWidth/(float)pReqWidth, (float)pOptions.outHeight/(float)pReqHeight));

				returnValue = highMem;
			}
		}
		return returnValue;
	}

	/**
	 * Returns 0 on any failure, on a null image and on unknown types.
	 */
	public static int getRotationDegrees(Context ctx, Object image) {
		int ret = 0;
		if (image instanceof Uri) {
			Cursor cur = null;
			try {
				// Tries the MediaStore "orientation" column first.
				cur = ctx.getContentResolver().query((Uri)image, null, null, null, null);
				if (cur!=null) {
					if (cur.getCount()>0) {
						if (cur.moveToFirst()) {
							int colIndex = cur.getColumnIndex("orientation");
							if (colIndex>0 && !cur.isNull(colIndex)) {
								ret = cur.getInt(colIndex);
							} else {
								// write in the cache dir and try to read the ExifInterface from the saved file

								FileOutputStream fos = null;
								InputStream is = null;
								String cacheFileName = "tmp_img_"+SystemClock.elapsedRealtime() + ".img";
								File localFile = new File(ctx.getCacheDir(), cacheFileName);
								try {
									fos = new FileOutputStream(localFile, false);
									is = null;
									is = ctx.getContentResolver().openInputStream((Uri)image);
									int nBytesRead;
									byte[] buff = new byte[1024*32];
									while ((nBytesRead = is.read(buff)) > 0) {
										fos.write(buff, 0, nBytesRead);
									}
									fos.flush();
									try {
										// Closed before reading Exif so all bytes are on disk. The
										// second close in finally has no further effect.
										fos.close();
									} catch (Throwable t2) {
									}
									ret = getRotationDegrees(ctx, localFile.getAbsolutePath());
								} catch (Throwable t) {
								} finally {
									try {
										fos.close();
									} catch (Throwable t2) {
									}
									try {
										is.close();
									} catch (Throwable t2) {
									}
									try {
										localFile.delete();
									} catch (Throwable t2) {
									}
								}
							}
						}
					}
				}
			} catch(Throwable t) {
			} finally {
				DBUtils.closeCursor(cur);
			}

		} else {
			File imFile = null;
			if (image instanceof File) {
				try {
					imFile = (File)image;
					ExifInterface exif = new ExifInterface(imFile.getAbsolutePath());
					ret = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
				} catch(Throwable t) {
				}
			} else if (image instanceof String) {
				// A string naming an existing file is read as a path; otherwise it is parsed as a
				// Uri.
				try {
					imFile = new File((String)image);
					if (imFile.exists()) {
						ret = getRotationDegrees(ctx, imFile);
						return ret;
					}
				} catch(Throwable t) {
				}
				try {
					Uri uri = Uri.parse((String)image);
					ret = getRotationDegrees(ctx, uri);
				} catch(Throwable t) {
				}
			}
		}
		return ret;
	}

	/**
	 * Load a bitmap from a content uri using the content resolver for reading the URI
	 * and the BitmapFactory (the passed Options are applied).<br>
	 * In case of {@link FileNotFoundException} the uri is opened as a file descriptor
	 * and the bitmap is decoded from it.
	 * @param pUri the uri to open the FileDescriptor
	 * @param pOpts the options for the bitmap loading
	 * @return the bitmap loaded
	 * @throws FileNotFoundException in case the file content cannot be read
	 */
	public static Bitmap baseLoadBitmapFromUri(Context ctx, Uri pUri, BitmapFactory.Options pOpts) throws FileNotFoundException {
		Bitmap ret = null;
		boolean released = false;

		InputStream is = null;
		ParcelFileDescriptor pfd = null;
		try {
			try {
				is = ctx.getContentResolver().openInputStream(pUri);
				if (pOpts == null) {
					ret = BitmapFactory.decodeStream(is);
				} else {
					ret = BitmapFactory.decodeStream(is, null, pOpts);
				}
			} catch (FileNotFoundException fnfe) {
				try {
					pfd = ctx.getContentResolver().openFileDescriptor(pUri, "r");
					FileDescriptor fd = pfd.getFileDescriptor();
					if (pOpts == null) {
						ret = BitmapFactory.decodeFileDescriptor(fd);
					} else {
						ret = BitmapFactory.decodeFileDescriptor(fd, null, pOpts);
					}
				} finally {
					try {
						pfd.close();
					} catch (Throwable t) {
					}
				}
			}
		} finally {
			try {
				is.close();
			} catch (Throwable t) {
			}
			if (ret == null && released) {
				try {
					ret.recycle();
				} catch (Throwable t2) {
				}
			}
		}
		return ret;
	}

	/**
	 * Load a bitmap from a content uri using the content resolver for reading the URI
	 * and the BitmapFactory (the passed Options are applied)
	 * @param pUri the uri to open the FileDescriptor
	 * @param pOpts the options for the bitmap loading
	 * @return the bitmap loaded
	 * @throws OutOfMemoryError in case of bitmap loading errors
	 */
	private static Bitmap loadBitmapFromUri(Context ctx, Uri pUri, BitmapFactory.Options pOpts) throws OutOfMemoryError {
		Bitmap ret = null;
		InputStream is = null;
		try {
			// A missing file ends in the empty catch and returns null. OutOfMemoryError is
			// rethrown so the caller's single retry can run; other errors are logged and give
			// null.
			ret = baseLoadBitmapFromUri(ctx, pUri, pOpts);
			if (ret != null) {
				try {
					int rotate = getRotationDegrees(ctx, pUri);
					if (rotate != 0f) {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						Bitmap rotatedBmp = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
						if (rotatedBmp != ret) {
							ret.recycle();
						}
						ret = rotatedBmp;
					}
				} catch(Throwable t2) {
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {
				try {
					is.close();
				} catch (Throwable t2) {
				}
				throw (OutOfMemoryError)t;
			} else {
				Logger.w(LOGTAG, "Error loading bitmap " + pUri, t);
			}
		} finally {
			try {
				is.close();
			} catch (Throwable t) {
			}
		}
		return ret;
	}

	/**
	 * Load a default avatar from contact name (if valid) or number (if valid)
	 * @param pContactName
	 * @param pNumber
	 * @param pWidth
	 * @param pHeight
	 * @param pCircular
	 * @param pBgColorResId
	 * @return the avatar bitmap, with the initials or the default picture
	 */
	public static Bitmap getNoImageAvatar(Context ctx, String pContactName, String pNumber, int pWidth, int pHeight, boolean pCircular, Integer pBgColorResId) {
		boolean isNumber = false;

		String contactNameExtracted = pContactName;
		if (TextUtils.isEmpty(contactNameExtracted)) {
			isNumber = true;
			contactNameExtracted = pNumber;
		} else {
			contactNameExtracted = contactNameExtracted.trim();
			// The untrimmed name is matched.
			if (RegexUtils.matches(NUMBER_REGEX, pContactName)) {
				isNumber = true;
			}
		}

		String originalContactName = contactNameExtracted;
		String letters = "";
		String name = "";
		if (!isNumber && !TextUtils.isEmpty(contactNameExtracted)) {
			contactNameExtracted = removeLeftInvalidWords(contactNameExtracted);

			if (!TextUtils.isEmpty(contactNameExtracted)) {
				name = contactNameExtracted;
				letters += name.charAt(0);
				int indexSpace = name.lastIndexOf((char)32);
				if (indexSpace>0 && (contactNameExtracted = removeRightInvalidWords(name))!=null) {
					name = contactNameExtracted;
					indexSpace = name.lastIndexOf((char)32);
					if (indexSpace>0 && (indexSpace+1)<name.length()) {
						letters += name.charAt(indexSpace+1);
					}
				}
			}

			letters = letters.toUpperCase();
		}

		// No usable letters falls back to the generic picture.
		if (TextUtils.isEmpty(letters)){
			isNumber=true;
		}

		// The colour comes from the trimmed name or the number, so one contact always gets the
		// same colour.
		int bgColor = pBgColorResId!=null?pBgColorResId:getColorForString(originalContactName);


		Bitmap ret = null;

		// A non-positive size falls back to ROUNDED_DEFAULT_SIZE.
		int newWidth = pWidth>0?pWidth:ROUNDED_DEFAULT_SIZE;
		int newHeight = pHeight>0?pHeight:ROUNDED_DEFAULT_SIZE;

		Bitmap defaultWorkingBitmap = null;
		String workingBitmapEntryKey=null;
		Canvas cv = null;
		Paint drawPaint = null;
		if (!isNumber) {
			// Number avatars of one colour all share one cache entry, since they carry no letters.
			workingBitmapEntryKey =DEFAULT_AVATAR + bgColor + letters;
		} else {
			workingBitmapEntryKey =DEFAULT_AVATAR + bgColor;
		}
		String key= BitmapCache.getBitmapKey(workingBitmapEntryKey, pWidth, pHeight, true, false);
		defaultWorkingBitmap = BitmapCache.getBitmapCache(ctx).getBitmap(key);
		if(defaultWorkingBitmap==null) {
			defaultWorkingBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			cv = new Canvas(defaultWorkingBitmap);
			drawPaint = null;
			if (pCircular) {
				cv.drawColor(ctx.getResources().getColor(bgColor));
				// Zero sizes round at the bitmap's own size, and the null key always yields a new
				// bitmap, so the square one can be recycled. Text is drawn onto the rounded copy.
				Bitmap defaultWorkingBitmap2 = BitmapUtils.createRoundedBitmap(ctx, defaultWorkingBitmap, 0, 0, null);
				defaultWorkingBitmap.recycle();
				defaultWorkingBitmap = defaultWorkingBitmap2;
				cv = new Canvas(defaultWorkingBitmap);
			} else {
				cv.drawColor(ctx.getResources().getColor(bgColor));
			}

			drawAvatarOrLettersOverCanvas(ctx, cv, drawPaint, Color.WHITE, newWidth, newHeight, letters, isNumber);

			BitmapCache.getBitmapCache(ctx).putBitmap(workingBitmapEntryKey, defaultWorkingBitmap);
		}

		ret = defaultWorkingBitmap;

	return ret;
	}

	/**
	 * Remove words at the left of the contact name, after the first word will be found
	 * @param pContactName
	 * @return the first word in contactname. null if all passed words are not letters
	 */
	private static String removeLeftInvalidWords(String pContactName) {
		String ret = null;
		char c = 0;
		while (!TextUtils.isEmpty(pContactName)) {
			c = pContactName.charAt(0);
			// esco solo se trovo una lettera
			if (Character.isLetter(c)) {
				break;
			}
			// rimuovo una parola e continuo
			int indexSpace = pContactName.indexOf((char)32);
			if (indexSpace>0 && (indexSpace+1)<pContactName.length()) {
				pContactName = pContactName.substring(indexSpace+1);
			} else {
				pContactName = null;
				break;
			}
		}
		if (!TextUtils.isEmpty(pContactName)) {
			ret = pContactName;
		}
		return ret;
	}

	/**
	 * Remove the last word of the contact name if it does not start with a letter
	 * i.e john #Badname => john
	 * @param pContactName
	 * @return
	 */
	private static String removeRightInvalidWords(String pContactName) {
		String ret = null;
		if (!TextUtils.isEmpty(pContactName)) {
			char c = 0;

			ret = pContactName;
			int indexSpace = pContactName.lastIndexOf((char)32);
			if (indexSpace>0 && (indexSpace+1)<pContactName.length()) {
				c = pContactName.charAt(indexSpace+1);
				if (!Character.isLetter(c)) {
					ret = pContactName.substring(0, indexSpace);
				}
			}
		}
		return ret;
	}

	/**
	 * Draw a single avatar image or singles letters over a canvas
	 * @param pCv
	 * @param pDrawPaint
	 * @param pLetters
	 * @param pNumOnly
	 */
	private static void drawAvatarOrLettersOverCanvas(Context ctx, Canvas pCv, Paint pDrawPaint, int pFontColor,
			int pImageWidth, int pImageHeight, String pLetters, boolean pNumOnly) {
		if (pNumOnly) {
			Drawable drawable = ctx.getResources().getDrawable(R.drawable.cp_incall_avatar_blank);
			drawable.setBounds(0, 0, pImageWidth, pImageHeight);
			drawable.draw(pCv);
		} else {
			pDrawPaint = pDrawPaint==null?new Paint():pDrawPaint;
			pDrawPaint.setColor(pFontColor);
			pDrawPaint.setTextAlign(Paint.Align.CENTER);
			// The text size is 7/16 of the shorter side: 100 gives (100>>4)*7 = 42px.
			int fontSize = Math.min(pImageWidth, pImageHeight) >> 4;
			pDrawPaint.setTextSize(fontSize*7);
			// ascent is negative, so subtracting half of descent+ascent centres the glyphs
			// vertically on the middle.
			pCv.drawText(pLetters,
					pImageWidth >> 1, (pImageHeight >> 1) - ((int) (pDrawPaint.descent() + pDrawPaint.ascent()) >> 1),
					pDrawPaint);
		}
	}

	/**
	 * Method to return a default avatar color according to the hash of the passed string
	 * @param pContactStr
	 * @return the color resource id
	 */
	private static int getColorForString(String pContactStr) {
		int prog;
		if (pContactStr==null) {
			prog = 0;
		} else {
			// Math.abs(Integer.MIN_VALUE) stays negative, so its remainder of -2 lands in the
			// default case, like 6.
			prog = Math.abs(pContactStr.hashCode())%7;
		}

		switch(prog) {
			case 0:
				return R.color.c_default_avatar_0;
			case 1:
				return R.color.c_default_avatar_1;
			case 2:
				return R.color.c_default_avatar_2;
			case 3:
				return R.color.c_default_avatar_3;
			case 4:
				return R.color.c_default_avatar_4;
			case 5:
				return R.color.c_default_avatar_5;
			default:
				return R.color.c_default_avatar_6;
		}
	}

	/**
	 * Sets the default picture for a speeddial.
	 * @param thumbContainer - imageview
	 * @param contactName - name used to generate the default avatar
	 * @param bgColorResId - background color resource id used to generate the default avatar
	 */
	public static void setSpeedDialDefaultAvatar(Context ctx, ImageView thumbContainer, String contactName, int bgColorResId) {
		setSpeedDialDefaultAvatar(ctx, thumbContainer, contactName, bgColorResId, true);
	}

	/**
	 * Sets the default picture for a speeddial.
	 * @param thumbContainer - imageview
	 * @param contactName - name used to generate the default avatar
	 * @param bgColorResId - background color resource id used to generate the default avatar
	 * @param deferIfDimensionInvalid - retry later on the UI thread if the view has no valid size yet
	 */
	private static void setSpeedDialDefaultAvatar(final Context ctx, final ImageView thumbContainer, final String contactName, final int bgColorResId,
			final boolean deferIfDimensionInvalid) {
		final ViewDimensions viewDimensions = getViewDimensions(thumbContainer);

		if (deferIfDimensionInvalid && !viewDimensions.isValid()) {
			CallbackManager.runOnUi(new Runnable() {

				@Override
				public void run() {
					setSpeedDialDefaultAvatar(ctx, thumbContainer, contactName, bgColorResId, false);
				}
			});
		} else {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected void onPreExecute() {
					// contactName must not be null, because onPostExecute calls equals on it.
					thumbContainer.setTag(contactName);
				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					return getNoImageAvatar(ctx, contactName, null, viewDimensions.width, viewDimensions.height, true, bgColorResId);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if ((thumbContainer!=null) &&
							(contactName.equals(thumbContainer.getTag())) &&
							(result!=null)) {
						thumbContainer.setImageBitmap(result);
					}

				}
			}.executeOnExecutor(LimitedAsyncTaskExecutor.getExecutor());
		}
	}


	/**
	 * @return default unknown avatar for missed call notifications.
	 */
	public static Bitmap getMissedCallNotificationIcon(Context ctx) {

		// The bitmap is rebuilt on every call; the cache is only written, never read, here.
		int avatarSide = ctx.getResources().getDimensionPixelSize(R.dimen.c_small_avatar_side);

		Bitmap defaultWorkingBitmap = Bitmap.createBitmap(avatarSide, avatarSide, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(defaultWorkingBitmap);

		int bgColor = ctx.getResources().getColor(R.color.c_blue_6aaec3);

		cv.drawColor(bgColor);

		Drawable drawable = ctx.getResources().getDrawable(R.drawable.cp_icon_missed_call_notification);
		// The icon is centred at its intrinsic size, not scaled to the avatar.
		drawable.setBounds(avatarSide/2 - drawable.getIntrinsicWidth()/2,
				avatarSide/2 - drawable.getIntrinsicHeight()/2,
				avatarSide/2 + drawable.getIntrinsicWidth()/2,
				avatarSide/2 + drawable.getIntrinsicHeight()/2);
		drawable.draw(cv);

		String entryKey = NOTIFICATION_ICON + bgColor;

		Bitmap temp = createRoundedBitmap(ctx, defaultWorkingBitmap, 0,	0,	entryKey);

		defaultWorkingBitmap.recycle();
		defaultWorkingBitmap = temp;
		BitmapCache.getBitmapCache(ctx).putBitmap(entryKey, defaultWorkingBitmap);
		return defaultWorkingBitmap;
	}

	public static ViewDimensions getViewDimensions(View view) {
		// A null view gets ROUNDED_DEFAULT_SIZE.
		int width = ROUNDED_DEFAULT_SIZE;
		int height = ROUNDED_DEFAULT_SIZE;
		if (view!=null) {
			width = view.getWidth();
			height = view.getHeight();
			// An unmeasured view falls back to its layout params. MATCH_PARENT and WRAP_CONTENT
			// are negative and end as 0 below.
			if (width<=0 && height<=0) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				width = params.width;
				height = params.height;
			}
		}
		// If either side is unusable, both become 0 so isValid() is false.
		if (width<=0 || height<=0) {
			width = 0;
			height = 0;
		}
		return new ViewDimensions(width, height);
	}

	public static void loadPictureFromPath(final Context ctx, final Object pathOrUri, final ImageView pPictureContainer,
			final int defaultPictureResId, final boolean pBackgroundDefault, final View.OnClickListener clickOnImageLissener) {
		loadPictureFromPath(ctx, pathOrUri, pPictureContainer, defaultPictureResId, pBackgroundDefault, clickOnImageLissener, true);
	}

	private static void loadPictureFromPath(final Context ctx, final Object pathOrUri, final ImageView pPictureContainer,
			final int defaultPictureResId, final boolean pBackgroundDefault, final View.OnClickListener clickOnImageLissener,
			final boolean deferIfDimensionInvalid) {
		final ViewDimensions viewDimensions = getViewDimensions(pPictureContainer);

		if (deferIfDimensionInvalid && !viewDimensions.isValid()) {
			CallbackManager.runOnUi(new Runnable() {

				@Override
				public void run() {
					loadPictureFromPath(ctx, pathOrUri, pPictureContainer,
							defaultPictureResId, pBackgroundDefault,
							clickOnImageLissener, false);
				}
			});
		} else {

			AsyncTask<Void, Void, Bitmap> loadPictureTask = new AsyncTask<Void, Void, Bitmap>() {
				int mBaseId = 0;

				@Override
				protected void onPreExecute() {
					// The click listener is removed until a real image is shown, so the
					// placeholder cannot be clicked.
					if (clickOnImageLissener!=null) {
						pPictureContainer.setOnClickListener(null);

					}
					// The tag holds pathOrUri itself; onPostExecute compares it with equals.
					pPictureContainer.setTag(pathOrUri);
					if(pathOrUri != null &&
							(!(pathOrUri instanceof String) ||
							!TextUtils.isEmpty((String) pathOrUri))){
						// The last key flag differs from the avatar loaders, so these entries are
						// kept apart.
						Bitmap b = BitmapCache.getBitmapCache(ctx).getBitmap(BitmapCache.getBitmapKey(pathOrUri.toString(), viewDimensions.width,
								viewDimensions.height, true, true));
						if (b!=null) {
							pPictureContainer.setImageBitmap(b);
							if (clickOnImageLissener!=null) {
								pPictureContainer.setOnClickListener(clickOnImageLissener);
							}
							cancel(false);
						}else{
							setDefaultImage();
						}

					}else{
						cancel(false);
						setDefaultImage();
					}
				}

				@Override
				protected Bitmap doInBackground(Void... path) {
					Bitmap bitmap = null;
					try {
						String key = BitmapCache.getBitmapKey(pathOrUri.toString(), viewDimensions.width,
								viewDimensions.height, true, true);
						bitmap = BitmapCache.getBitmapCache(ctx).getBitmap(key);
						if (bitmap == null) {
							bitmap = loadObjectIntoBitmap(ctx, pathOrUri, 0, 0, viewDimensions.width,
									viewDimensions.height);
							if (bitmap != null) {
								BitmapCache.getBitmapCache(ctx).putBitmap(key, bitmap);
							}

						}
					} catch (Throwable e) {
						Logger.e(LOGTAG, "Error loading bitmap "+pathOrUri, e);
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if(pathOrUri.equals(pPictureContainer.getTag())) {
						if (result == null) {
							Logger.d(LOGTAG, "loadPictureFromPath -> cannot load "+pathOrUri);
						}else {
							pPictureContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
							pPictureContainer.setImageBitmap(result);
							if (clickOnImageLissener!=null) {
								pPictureContainer.setOnClickListener(clickOnImageLissener);
							}
						}
					}
				}

				private void setDefaultImage() {
					// -1 means keep whatever the view already shows.
					if (defaultPictureResId != -1) {
						pPictureContainer.setImageResource(defaultPictureResId);
						pPictureContainer.setScaleType(ImageView.ScaleType.CENTER);
					}
				}
			};

			// Runs on AsyncTask's default executor, not LimitedAsyncTaskExecutor.
			loadPictureTask.execute();
		}
	}

	public static void loadPictureFromUrl(Context ctx, String pathOrUri, final CustomNetworkImageView pPictureContainer,
			int defaultPictureResId) {

		pPictureContainer.setDefaultImageResId(defaultPictureResId);
		pPictureContainer.setErrorImageResId(defaultPictureResId);
		pPictureContainer.setImageUrl(pathOrUri, LocationUtils.getImageLoaderForTheLocation(ctx));
		// A null URL is not loaded by the network view, so the default picture is set here
		// directly.
		if (pathOrUri == null) {
			final ViewDimensions dim = getViewDimensions(pPictureContainer);
			Drawable drawable = ContextCompat.getDrawable(ctx, defaultPictureResId);
			if (drawable instanceof BitmapDrawable && dim.height > 0 && dim.height > 0) {
				drawable.setBounds(0, 0, dim.width, dim.height);
				pPictureContainer.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
			} else {
				pPictureContainer.setImageDrawable(drawable);
			}
		}
	}


}
