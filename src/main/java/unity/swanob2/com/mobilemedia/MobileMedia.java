/*
 * Static helpers that locate, convert and copy media files in public external storage and launch
 * picker and permission fragments on an Activity. GetMediaPath builds and creates a folder under a
 * public directory. GetMediaFilePath lists that folder, keeps images and/or videos by the MIME
 * type guessed from each name, and orders them newest first. GetMediaImage then either copies the
 * chosen file or decodes it to a bitmap and writes a PNG. PickMedia and RequestPermission check
 * storage permission first, and PickMedia records its context in a static field before adding a
 * headless fragment.
 */
package unity.swanob2.com.mobilemedia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileMedia
{

	/**
	 * Holds the context of the most recent PickMedia call, shared by every caller of this class
	 * and replaced on each call.
	 */
	public static Context mediaPickerContext;

	public static int CheckAndroidVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	// Uses the DCIM directory
	public static String GetMediaPath(Context context, String directory)
	{
		return GetMediaPath(context, directory, "");
	}

	// environmentDirectory:
	// 	 "Music", "Audiobooks", "Podcasts", "Ringtones", "Alarms", "Notifications", "Pictures", "Movies", "Downloads", "DCIM", "Documents", "Screenshots"
	// Audio is same as music, Screenshots return pictures directory under Android 10
	public static String GetMediaPath(Context context, String directory, String environmentDirectory)
	{
		// An empty or unrecognised environmentDirectory falls back to DCIM; a trailing separator
		// is added only when missing.
		String mediaPath = Environment.getExternalStoragePublicDirectory(GetEnvironmentDirectory(environmentDirectory)).getAbsolutePath();
		if (mediaPath.charAt(mediaPath.length()-1) != File.separatorChar)
		{
			mediaPath += File.separator;
		}

		// directory must be non-empty, since its last character is read. Example: directory
		// "MyApp/" with "pictures" gives the public Pictures path followed by "/MyApp/".
		String validDirectory = directory;
		if (validDirectory.charAt(validDirectory.length()-1) == '/' || validDirectory.charAt(validDirectory.length()-1) == '\\')
		{
			validDirectory = validDirectory.substring(0, validDirectory.length()-1);
		}
		mediaPath += validDirectory + File.separatorChar;

		try
		{
			new File(mediaPath).mkdirs();
		}
		catch(Exception e)
		{
			// Only a thrown exception leads here, and callers then receive this message in place
			// of a path.
			return "Fail to create directory at: " + mediaPath;
		}

		return mediaPath;
	}

	private static String GetEnvironmentDirectory(String directory)
	{
		String environmentDirectory = Environment.DIRECTORY_DCIM;

		// Matching ignores case, so "Movies" and "movies" select the same folder; a null argument
		// throws here.
		switch(directory.toLowerCase())
		{
		case "music":
		case "audio":
			environmentDirectory = Environment.DIRECTORY_MUSIC;
			break;
		case "audiobooks":
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				environmentDirectory = Environment.DIRECTORY_AUDIOBOOKS;
			}
			else
			{
				environmentDirectory = Environment.DIRECTORY_DOCUMENTS;
			}
			break;
		case "podcasts":
			environmentDirectory = Environment.DIRECTORY_PODCASTS;
			break;
		case "ringtones":
			environmentDirectory = Environment.DIRECTORY_RINGTONES;
			break;
		case "alarms":
			environmentDirectory = Environment.DIRECTORY_ALARMS;
			break;
		case "notifications":
			environmentDirectory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case "pictures":
			environmentDirectory = Environment.DIRECTORY_PICTURES;
			break;
		case "movies":
			environmentDirectory = Environment.DIRECTORY_MOVIES;
			break;
		case "downloads":
			environmentDirectory = Environment.DIRECTORY_DOWNLOADS;
			break;
		case "dcim":
			environmentDirectory = Environment.DIRECTORY_DCIM;
			break;
		case "documents":
			environmentDirectory = Environment.DIRECTORY_DOCUMENTS;
			break;
		case "screenshots":
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				environmentDirectory = Environment.DIRECTORY_SCREENSHOTS;
			}
			else
			{
				environmentDirectory = Environment.DIRECTORY_PICTURES;
			}
			break;
		}

		return environmentDirectory;
	}

	// mediaKind: 0: image, 1: video, 2: image or video
	public static String GetMediaFilePath(Context context, int mediaKind, int index, String directory, String environmentDirectory)
	{
		String mediaPath = GetMediaPath(context, directory, environmentDirectory);

		File directoryFile = new File(mediaPath);
		File[] files = directoryFile.listFiles();
		if (files != null && files.length > 0)
		{
			List<File> fileList = new ArrayList<File>();
			// Subfolders and files whose guessed type is neither image nor video are skipped;
			// mediaKind 2 accepts both kinds, and a value other than 0, 1 or 2 matches nothing.
			for(int i = 0; i < files.length; ++i)
			{
				int fileType = GetFileTypeByPath(files[i].getPath());
				if(mediaKind == fileType || (mediaKind == 2 && fileType != -1))
				{
					fileList.add(files[i]);
				}
			}

			int listSize = fileList.size();
			if(listSize <= 0)
			{
				return null;
			}

			Collections.sort(fileList, new Comparator<File>()
			{
				public int compare(File file1, File file2)
				{
					// Positive when file2 is newer, which puts newer files first, so index 0 is
					// the most recently modified match.
					long diff = file2.lastModified() - file1.lastModified();
					if(diff > 0)
					{
						return 1;
					}
					else if(diff == 0)
					{
						return 0;
					}
					else
					{
						return -1;
					}
				}
			});

			// Negative indexes pick the oldest file, and larger ones are clamped. Example: with 3
			// matches, -1 and 5 both give index 2, and 1 gives the second newest.
			if(index < 0)
			{
				index = listSize - 1;
			}
			else
			{
				index = Math.min(listSize - 1, Math.max(0, index));
			}

			return fileList.get(index).getPath();
		}
		// Also reached when the folder cannot be listed or is empty.
		return null;
	}

	public static String GetMediaImage(Context context, int mediaKind, int index, int size, String directory, String environmentDirectory, String filePath, boolean fullscreen)
	{
		String originPath = GetMediaFilePath(context, mediaKind, index, directory, environmentDirectory);
		if(originPath == null)
		{
			return null;
		}
		// A fullscreen still image that is not GIF or HEIF is copied byte for byte; every other
		// case is decoded and re-encoded, so filePath then holds PNG data whatever its extension.
		if(GetFileTypeByPath(originPath) == 0 && fullscreen && !IsGif(originPath) && !IsHeif(originPath))
		{
			return CopyFile(context, originPath, filePath);
		}

		// If decoding yields null, ImportBitmapAsPng fails inside its try block and returns null.
		return ImportBitmapAsPng(context, CreateBitmapByPath(originPath, size, fullscreen), filePath);
	}

	public static Bitmap CreateBitmapByPath(String path, int size, boolean fullscreen)
	{
		// Any path not typed as an image, including unknown types, is treated as a video.
		if (GetFileTypeByPath(path) == 0)
		{
			if(fullscreen)
			{
				return BitmapFactory.decodeFile(path);
			}
			else
			{
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if(bitmap == null)
				{
					return null;
				}
				// The square side is the smaller of size and the bitmap's shorter edge. Example: a
				// 4000x3000 photo with size 256 gives a 256x256 centre crop, and with size 5000 a
				// 3000x3000 crop.
				int thumbnailSize = Math.min(size, Math.min(bitmap.getWidth(), bitmap.getHeight()));
				return ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize);
			}
		}
		else
		{
			// Sizes above 96 or fullscreen use the larger MINI_KIND frame; smaller requests use
			// MICRO_KIND.
			if(fullscreen || size > 96)
			{
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			}
			else
			{
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
			}
		}
	}

	public static void MediaScanFile(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[]{ path }, null, null);
	}

	public static void MediaDeleteFile(Context context, String path, boolean isImage)
	{
		if(isImage)
		{
			// Removes MediaStore rows whose stored file path equals path exactly; the file itself
			// is left to the provider.
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] {path});
		}
		else
		{
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] {path});
		}
	}

	public static void PickMedia(Context context, MMMediaReceiver receiver, int mediaType, boolean supportMultiple, String title, String titleDescription, boolean showCamera, boolean showGallery, boolean fullscreen)
	{
		// Without permission the callback matching supportMultiple receives an empty string and no
		// picker is shown.
		if (CheckPermission(context) != 1)
		{
			if(!supportMultiple)
			{
				receiver.OnMediaReceived("");
			}
			else
			{
				receiver.OnMultipleMediaReceived("");
			}
			return;
		}

		MMMediaPickerFragment.MediaType type = MMMediaPickerFragment.MediaType.Image;
		// 1 selects video, 2 audio, and 0 or any other value image.
		switch(mediaType)
		{
		case 1:
			type = MMMediaPickerFragment.MediaType.Video;
			break;
		case 2:
			type = MMMediaPickerFragment.MediaType.Audio;
			break;
		case 0:
		default:
			break;
		}

		mediaPickerContext = context;

		MMMediaPickerFragment fragment = new MMMediaPickerFragment(receiver, type, supportMultiple, title, titleDescription, showCamera, showGallery, fullscreen);
		// context must be an Activity or this cast throws. Container id 0 adds the fragment
		// without attaching it to any view.
		Activity activity = (Activity)context;
		activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
	}

	public static int CheckPermission(Context context)
	{
		// Below API 23 storage permissions are granted at install time, so they count as held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return 1;
		}

		return CheckPermissionInternal(context);
	}

	private static int CheckPermissionInternal(Context context)
	{
		boolean hasPermission = true;
		boolean hasWrite = false;
		boolean hasRead = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWrite = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			hasRead = (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		}

		// Both read and write must be granted; either one missing gives 0.
		if (!hasWrite || !hasRead)
		{
			hasPermission = false;
		}

		return hasPermission ? 1 : 0;
	}

	public static void RequestPermission(Context context, MMPermissionReceiver receiver, int onlyCheck)
	{
		if (CheckPermission(context) == 1)
		{
			// Send success
			receiver.OnPermissionResult(1);
		}
		else if (onlyCheck == 0)
		{
			receiver.OnPermissionResult(0);
		}
		else
		{
			MMPermissionFragment fragment = new MMPermissionFragment(receiver);
			Activity activity = (Activity)context;
			activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
		}
	}

	public static void OpenSettings(Context context)
	{
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Targets this app's own details screen through a package: URI.
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));

		context.startActivity(intent);
	}

	public static boolean IsSupportMultipleSelection()
	{
		// Multiple selection is reported as supported from API 18 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static String CopyFile(Context context, String srcPath, String destPath)
	{
		try
		{
			File oldFile = new File(destPath);
			if (oldFile.exists())
			{
				// An existing destination is removed before copying; StreamInToOut closes both
				// streams once the copy ends.
				oldFile.delete();
			}

			try (FileInputStream input = new FileInputStream(srcPath))
			{
				FileOutputStream output = new FileOutputStream(destPath);
				StreamInToOut(input, output);
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return destPath;
	}

	public static void UriToFile_AppPath(Context context, Uri srcUri, String destPath)
	{
		try
		{
			File oldFile = new File(destPath);
			if (oldFile.exists())
			{
				oldFile.delete();
			}

			// Any failure here, including a stream of another class failing the cast, ends the
			// method quietly, so callers learn of success only by checking destPath.
			try (FileInputStream input = (FileInputStream)context.getContentResolver().openInputStream(srcUri))
			{
				FileOutputStream output = new FileOutputStream(destPath);
				StreamInToOut(input, output);
			}
		}
		catch(Exception e)
		{
			return;
		}
	}

	public static void StreamInToOut(FileInputStream input, FileOutputStream output)
	{
		try
		{
			// Copies in 1 KB chunks; a partial copy can remain at the destination if a write
			// fails.
			byte[] buffer = new byte[1024];
			int length;
			// Stops at end of stream (-1). Read or write errors are thrown on to the caller, and
			// both streams are always closed.
			while ((length = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			// Wrapping keeps the signature free of checked exceptions; CopyFile catches the
			// wrapper and returns null.
			throw new RuntimeException(e);
		}
		finally
		{
			// Close streams
			try { output.close(); } catch (Exception exc) { }
			try { input.close(); } catch (Exception ignore) { }
		}
	}

	public static String GetMimeTypeByPath(String path)
	{
		// The type is guessed from the file name's extension alone, not from content, and is null
		// for names it does not recognise.
		return URLConnection.guessContentTypeFromName(path);
	}

	public static int GetFileTypeByPath(String path)
	{
		String mimeType = GetMimeTypeByPath(path);
		// Returns 0 for image types, 1 for video types, and -1 otherwise, including a null type.
		if(mimeType != null && mimeType.startsWith("image"))
		{
			return 0;
		}
		else if(mimeType != null && mimeType.startsWith("video"))
		{
			return 1;
		}
		return -1;
	}

	public static boolean IsGif(String path)
	{
		String mimeType = GetMimeTypeByPath(path);
		if(mimeType != null && mimeType.contains("/gif"))
		{
			return true;
		}
		return false;
	}

	public static boolean IsHeif(String path)
	{
		String mimeType = GetMimeTypeByPath(path);
		if(mimeType != null && (mimeType.contains("/heic") || mimeType.contains("/heif")))
		{
			return true;
		}
		return false;
	}

	public static String HeifToPng(Context context, String heifPath, String pngPath)
	{
		try
		{
			File file = new File(heifPath);
			// Returns null unless the name has a HEIF or HEIC type and the file exists.
			if(IsHeif(heifPath) && file.exists())
			{
				return ImportBitmapAsPng(context, LoadFileAsBitmap(heifPath), pngPath);
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return null;
	}

	public static String ImportBitmapAsPng(Context context, Bitmap bitmap, String savePath)
	{
		File file = new File(savePath);
		if (file.exists())
		{
			file.delete();
		}

		try (OutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect; a false result leaves an
			// incomplete file at savePath and returns null.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, out))
			{
				return null;
			}

			out.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return savePath;
	}

	public static Bitmap LoadFileAsBitmap(String path)
	{
		try
		{
			// From API 28 ImageDecoder is used, which can also decode HEIF files; earlier versions
			// use BitmapFactory, and any exception yields null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				return ImageDecoder.decodeBitmap(ImageDecoder.createSource(new File(path)));
			}
			else
			{
				return BitmapFactory.decodeFile(path);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
