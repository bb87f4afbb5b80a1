/*
 * Builds folder paths under the app's external storage folder, writes and reads UTF-8 text files,
 * copies picked content into the attachments folder under a per-message name prefix, and measures,
 * orients and thumbnails images from uris. Every method reports failure by returning null, 0 or
 * the input uri rather than throwing. The private helpers queryString, readAll and close carry the
 * shared content-resolver query, full-stream read and quiet close. Attachment cleanup depends on
 * every attachment name starting with getAttachmentPrefix(msgId).
 */
package com.zalneren.callsautoresponder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.zalneren.callsautoresponder.data.UiConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Files of the application folder (UiConst.APP_FOLDER_NAME on the external storage): the
 * attachment files of the messages and the exports. An attachment file of message m is named
 * "msg_m_...": text segments "msg_m_text_n.txt", copied media "msg_m_<time>_<name>".
 */
public class FileUtils {

	/**
	 * Target edge in pixels for thumbnails; decoding halves the image while both sides stay at
	 * least this size.
	 */
	private static final int THUMB_SIZE = 120;

	/**
	 * The folder subDir of the application folder, created when missing; with index &gt;= 0 its
	 * numbered subfolder. Null when it cannot be created.
	 */
	public static File getApplicationFolder(String subDir, int index) {
		File folder = new File(new File(Environment.getExternalStorageDirectory(), UiConst.APP_FOLDER_NAME), subDir);
		// A negative index adds no numbered level, e.g. ("attachments", -1) gives .../attachments
		// and ("x", 2) gives .../x/2.
		if (index >= 0) {
			folder = new File(folder, String.valueOf(index));
		}
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}
		return folder;
	}

	/**
	 * Writes the text to dir/name and returns the file's path; null when it cannot be written.
	 */
	public static String createFile(File dir, String name, String text) {
		if (dir == null) {
			return null;
		}
		File file = new File(dir, name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The path is returned only after the write succeeds; close runs in finally, so the
			// stream is closed on both the success and the failure path.
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
		}
	}

	public static String createTextAttachmentFileName(int msgId, int index) {
		// E.g. message 7, segment 2 gives "msg_7_text_2.txt".
		return getAttachmentPrefix(msgId) + "text_" + index + ".txt";
	}

	/**
	 * Deletes the attachment files of the message whose names are not in keepNames.
	 */
	public static void deleteUnusedAttachments(int msgId, ArrayList<String> keepNames) {
		File folder = getApplicationFolder("attachments", -1);
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// The prefix ends with an underscore, so message 1 ("msg_1_") does not match files of
			// message 12 ("msg_12_"). A null keepNames deletes every attachment of the message.
			if (file.getName().startsWith(getAttachmentPrefix(msgId))
					&& (keepNames == null || !keepNames.contains(file.getName()))) {
				file.delete();
			}
		}
	}

	/**
	 * The text of the file at path (a path or a file: uri); null when it cannot be read.
	 */
	public static String fileToString(String path) {
		if (path == null) {
			return null;
		}
		// A file: uri is reduced to its path because FileInputStream takes a plain path.
		if (path.startsWith("file:")) {
			path = Uri.parse(path).getPath();
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static String getFileName(Uri uri) {
		return uri == null ? null : uri.getLastPathSegment();
	}

	/**
	 * The display name of the picked media, else the last part of its uri.
	 */
	public static String getMediaFileNameFor(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}

	/**
	 * Copies the picked media into the attachments folder and returns the copy's file uri; the
	 * given uri when it cannot be copied. The orientation stays in the copy's data.
	 */
	public static Uri copyToAppFolder(Context context, int msgId, int type, Uri uri, int orientation) {
		File folder = getApplicationFolder("attachments", -1);
		if (folder == null || uri == null) {
			return uri;
		}
		String name = getMediaFileNameFor(context, uri);
		// The copy is named prefix + current millis + source name with slashes replaced, e.g.
		// msg_3_<millis>_photo.jpg; the time keeps repeated picks of one file from overwriting
		// each other. Without a name, "att" plus the type is used.
		File file = new File(folder, getAttachmentPrefix(msgId) + System.currentTimeMillis() + "_"
				+ (name == null ? "att" + type : name.replace('/', '_')));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return uri;
			}
			out = new FileOutputStream(file);
			out.write(readAll(in));
			return Uri.fromFile(file);
		} catch (IOException e) {
			// A partly written copy is removed and the original uri returned, so the caller still
			// has the source to read.
			file.delete();
			return uri;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * The rotation in degrees of the image (media store, else its Exif data); 0 when unknown.
	 */
	public static int getOrientation(Context context, Uri uri) {
		if (uri == null) {
			return 0;
		}
		// Only content uris are queried; the media store's orientation column is already in
		// degrees, unlike the Exif tag codes read below.
		String orientation = "content".equals(uri.getScheme())
				? queryString(context, uri, MediaStore.Images.ImageColumns.ORIENTATION) : null;
		if (orientation != null) {
			try {
				return Integer.parseInt(orientation);
			} catch (NumberFormatException e) {
				// read the Exif data below
			}
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return 0;
			}
			// Exif codes map to degrees; any other code, including normal and the mirrored ones,
			// ends at the final return 0.
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			return 0;
		} finally {
			close(in);
		}
		return 0;
	}

	/**
	 * A small bitmap of the image turned by orientation degrees (-1: read it from the image);
	 * null when the image cannot be decoded.
	 */
	public static Bitmap getBitmapTumbFromUri(Context context, Uri uri, int orientation) {
		if (uri == null) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions; no pixels are allocated.
			options.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The bounds pass has consumed the stream, so it is closed and the uri reopened for
			// the real decode.
			close(in);
			int sample = 1;
			// Picks the largest power of two that keeps both sides >= THUMB_SIZE: for 1000x800,
			// sample goes 2 (500x400), then 4 (250x200), then stops because 800/8 = 100 < 120, so
			// the thumb is 250x200.
			while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				return null;
			}
			if (orientation < 0) {
				// Only a caller passing a negative orientation pays for the extra query or Exif
				// read.
				orientation = getOrientation(context, uri);
			}
			if (orientation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// createBitmap with the rotation matrix returns a new, turned bitmap; filter true
				// smooths the rotated pixels.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * The size of a file uri's file; 0 when there is none.
	 */
	public static long getFileSizeForUri(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return 0;
		}
		// File.length gives 0 for a path that does not exist on disk, so such a uri also yields 0.
		return new File(uri.getPath()).length();
	}

	/**
	 * The size in bytes of the media the uri names.
	 */
	public static long getImageSizeForUri(Context context, Uri uri) {
		return getOriginalImageSize(context, uri);
	}

	/**
	 * The size in bytes of the stored media (its file, its provider's size column, else its
	 * bytes); 0 when unknown.
	 */
	public static long getOriginalImageSize(Context context, Uri uri) {
		if (uri == null) {
			return 0;
		}
		// Tries the cheapest source first: a file's length, then the provider's SIZE column, then
		// the descriptor length, and only last reads the whole stream to count its bytes.
		if ("file".equals(uri.getScheme())) {
			return getFileSizeForUri(uri);
		}
		String size = queryString(context, uri, OpenableColumns.SIZE);
		if (size != null) {
			try {
				return Long.parseLong(size);
			} catch (NumberFormatException e) {
				// measured below
			}
		}
		AssetFileDescriptor afd = null;
		try {
			afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			// getLength is negative when the provider does not know the length, so that case falls
			// through to reading the stream.
			if (afd != null && afd.getLength() >= 0) {
				return afd.getLength();
			}
		} catch (Exception e) {
			// measured below
		} finally {
			close(afd);
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return in == null ? 0 : readAll(in).length;
		} catch (Exception e) {
			return 0;
		} finally {
			close(in);
		}
	}

	private static String getAttachmentPrefix(int msgId) {
		return "msg_" + msgId + "_";
	}

	private static String queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			// A missing row, a null value or a query that throws all give null, which lets each
			// caller fall back to its next source.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// no such column or provider
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		// Reads 8 KiB chunks until end of stream; write uses n because the last read may fill only
		// part of the chunk.
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
