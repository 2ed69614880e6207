package com.sylelin.planet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import junit.framework.Assert;

public class Util {
	
	
	private static final String TAG = "SDK_Sample.Util";
	/**
	 * This caps the decoded area at 2,764,800 pixels.
	 */
	private static final int MAX_DECODE_PICTURE_SIZE = 1920 * 1440;
	
	
	/**
	 * bitmap to byte array.
	 * 
	 * @param bmp bitmap
	 * @param needRecycle whether needs recycle
	 * @return byte array bytes
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// The bitmap is recycled only after compress has read its pixels.
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }
	
	/**
	 * get the html byte
	 * 
	 * @param url page url
	 * @return html byte array
	 */
	public static byte[] getHtmlByteArray(final String url) {
	    URL htmlUrl = null;
	    InputStream inStream = null;
	    HttpURLConnection connection = null;
	    try{
	          htmlUrl = new URL(url);
	          connection = (HttpURLConnection) htmlUrl.openConnection();
	          if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
	            inStream = connection.getInputStream();
	          }
	    }catch( MalformedURLException e ){
	    	e.printStackTrace();
	    }catch( IOException e ){
	    	e.printStackTrace();
	    }
	          
	    // For any non-200 response or connection error, inStream stays null, and inputStreamToByte
	    // then returns null.
	    byte[] data = inputStreamToByte(inStream);
	    // disconnect closes the stream and releases the socket.
	    if (connection != null) {
	        connection.disconnect();
	    }
	    return data;
	}
	
	/**
	 * input stream to byte array
	 * 
	 * @param is input stream
	 * @return byte array, or null on error
	 */
	public static byte[] inputStreamToByte(final InputStream is) {
	    try{
	        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(); 
	        int ch; 
            // Reads one byte per call. The stream is not closed here.
            while ((ch = is.read()) != -1) {
                    bytestream.write(ch); 
            } 
            byte imgdata[] = bytestream.toByteArray(); 
            bytestream.close(); 
            return imgdata;
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return null;
	    }
	}
	
	/**
	 * read file content
	 * 
	 * @param fileName absolutely path file name
	 * @param offset begin offset
	 * @param len bytes length
	 * @return content data
	 */
	public static byte[] readFromFile(String fileName, int offset, int len) {
		if (fileName == null) {
			return null;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			Log.i(TAG, "readFromFile: file not found");
			return null;
		}
		
		// A len of -1 means the whole file, so it works only with offset 0. For example, offset 10
		// on a 100-byte file gives 10 + 100 > 100, which returns null.
		if (len == -1) {
		    len = (int)file.length();
		}

		Log.d(TAG, "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + (offset + len));

		if(offset < 0){
		    Log.e(TAG, "readFromFile invalid offset:" + offset);
		    return null;
		}
		if(len <= 0){
		    Log.e(TAG, "readFromFile invalid len:" + len);
		    return null;
		}
		// The requested range must lie fully inside the file.
		if(offset + len > (int)file.length())
		{
		    Log.e(TAG, "readFromFile invalid file len:" + file.length());
		    return null;
		}
		
		byte[] b = null;
		try {
		    RandomAccessFile in = new RandomAccessFile(fileName, "r");
		    b = new byte[len]; // 创建读取长度大小的数组
		    in.seek(offset);
		    in.readFully(b);
		    in.close();
		} catch (Exception e) {
		    Log.e(TAG, "readFromFile : errMsg = " + e.getMessage());
		    e.printStackTrace();
		}
		// If reading fails after the array was allocated, the array is returned as it stands.
		return b;
	}
	
	 /**
     * get thumb bitmap from the picture
     * 
     * we wonder to get small bitmap to save memory.
     * 
     * @param fullPathName image file
     * @param may_size_round_h image max height
     * @param may_size_round_w image max width
     * @param is_crop is crop image
     * @return thumb bitmap
     */
    public static Bitmap extractThumbNail(final String fullPathName,
    		int may_size_round_h,
    		int may_size_round_w,
    		final boolean is_crop) {
		// Invalid arguments throw junit's AssertionFailedError, not an exception that returns
		// null.
		Assert.assertTrue(fullPathName != null 
				&& !fullPathName.equals("") 
				&& may_size_round_w > 0 
				&& may_size_round_h > 0); // check parameters

		BitmapFactory.Options opts = new BitmapFactory.Options();
		try {
			opts.inJustDecodeBounds = true; // to get image size
			// In bounds-only mode, only outWidth and outHeight are filled in and no pixels are
			// decoded.
			Bitmap bitmap = BitmapFactory.decodeFile(fullPathName, opts);
			if (bitmap != null) {
				bitmap.recycle();
			}
			
			// to get picture thumbnail size
			Log.d(TAG, "extractThumbNail: round=" + may_size_round_w + "x" + may_size_round_h + ", crop=" + is_crop);
			// be_x is the height ratio and be_y the width ratio. For an 800x1000 (w x h) image and
			// a 200x80 target, be_x = 1000/80 = 12.5 and be_y = 800/200 = 4.
			double be_x = (double) opts.outHeight * 1.0 / (double) may_size_round_h;
			double be_y = (double) opts.outWidth * 1.0 / (double) may_size_round_w;
			Log.d(TAG, "extractThumbNail: extract beX = " + be_y + ", beY = " + be_x);
			// Crop takes the smaller ratio so that both sides stay at least the target size. Fit
			// takes the larger ratio so the image fits inside the target.
			opts.inSampleSize = (int) (is_crop ? (be_x > be_y ? be_y : be_x) : (be_x < be_y ? be_y : be_x));
			if (opts.inSampleSize <= 1) {
				opts.inSampleSize = 1;
			}
			
			// to prevent oom
			while (opts.outHeight * opts.outWidth / opts.inSampleSize > MAX_DECODE_PICTURE_SIZE) {
				opts.inSampleSize++;
			}
			
			int desiredHeight;
			int desiredWidth;
			// For crop, the side with the smaller ratio is scaled to the target and the other side
			// overflows, to be trimmed below.
			if (is_crop) {
				if (be_x > be_y) {
					desiredHeight = (int) (may_size_round_w * 1.0 * opts.outHeight / opts.outWidth);
					desiredWidth = may_size_round_w;
				} else {
					desiredWidth = (int) (may_size_round_h * 1.0 * opts.outWidth / opts.outHeight);
					desiredHeight = may_size_round_h;
				}
			} else {
				if (be_x < be_y) {					
					desiredHeight = (int) (may_size_round_w * 1.0 * opts.outHeight / opts.outWidth);
					desiredWidth = may_size_round_w;
				} else {
					desiredWidth = (int) (may_size_round_h * 1.0 * opts.outWidth / opts.outHeight);
					desiredHeight = may_size_round_h;
				}
			}

			opts.inJustDecodeBounds = false;
			Log.i(TAG, "bitmap required size=" + desiredWidth + "x" + desiredHeight + ", orig=" + opts.outWidth + "x" + opts.outHeight + ", sample=" + opts.inSampleSize);
			Bitmap bmp = BitmapFactory.decodeFile(fullPathName, opts);
			if (bmp == null) {
				Log.e(TAG, "bitmap decode failed");
				return null;
			}
			
			Log.i(TAG, "bitmap decoded size=" + bmp.getWidth() + "x" + bmp.getHeight());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, desiredWidth, desiredHeight, true);
			if (scaledBitmap != null) {
				// the same instance comes back when no scaling is needed
				if (scaledBitmap != bmp) {
					bmp.recycle();
				}
				bmp = scaledBitmap;
			}
			
			if (is_crop) {
				// crop to the image center
				Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 
							bmp.getWidth() - may_size_round_w >> 1, 
							bmp.getHeight() - may_size_round_h >> 1, 
							may_size_round_w, 
							may_size_round_h);
				if (croppedBitmap == null) {
					return bmp;
				}

				if (croppedBitmap != bmp) {
					bmp.recycle();
				}
				Log.i(TAG, "bitmap croped size=" + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight());
				bmp = croppedBitmap;
			}			
			return bmp;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decode bitmap failed: " + e.getMessage());
			return null;
		}
    }
}
