package unity.swanob2.com.mobilemedia;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MMMediaPickerFragment extends Fragment
{
	public enum MediaType
	{
		Image,
		Video,
		Audio
	}

	private MMMediaReceiver receiver;
	private MediaType mediaType;
	private boolean supportMultiple;
	private String title;
	private String titleDescription;
	private boolean showCamera;
	private boolean showGallery;
	private boolean fullscreen;
	// The row the camera writes a full-size photo into.
	private Uri cameraOutputUri;

	public MMMediaPickerFragment(MMMediaReceiver receiver, MediaType mediaType, boolean supportMultiple, String title, String titleDescription, boolean showCamera, boolean showGallery, boolean fullscreen)
	{
		this.receiver = receiver;
		this.mediaType = mediaType;
		this.supportMultiple = supportMultiple;
		this.title = title;
		this.titleDescription = titleDescription;
		this.showCamera = showCamera;
		this.showGallery = showGallery;
		this.fullscreen = fullscreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String galleryType = "image/*";
		String cameraAction = MediaStore.ACTION_IMAGE_CAPTURE;
		switch(mediaType)
		{
		case Video:
			galleryType = "video/*";
			cameraAction = MediaStore.ACTION_VIDEO_CAPTURE;
			break;
		case Audio:
			galleryType = "audio/*";
			cameraAction = MediaStore.Audio.Media.RECORD_SOUND_ACTION;
			break;
		default:
			break;
		}

		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType(galleryType);
		gallery.addCategory(Intent.CATEGORY_OPENABLE);
		gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, supportMultiple);

		Intent camera = new Intent(cameraAction);
		// Without fullscreen the camera hands back its own small bitmap in the "data" extra.
		if(showCamera && mediaType == MediaType.Image && fullscreen)
		{
			cameraOutputUri = MobileMedia.mediaPickerContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
		}

		String chooserTitle = title;
		if(!TextUtils.isEmpty(titleDescription))
		{
			chooserTitle += "\n" + titleDescription;
		}

		if(showGallery && showCamera)
		{
			Intent chooser = Intent.createChooser(gallery, chooserTitle);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
			startActivityForResult(chooser, 1);
		}
		else if(showGallery || showCamera)
		{
			startActivityForResult(Intent.createChooser(showGallery ? gallery : camera, chooserTitle), 1);
		}
		else
		{
			SendResult(new ArrayList<String>());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		List<String> paths = new ArrayList<String>();
		if(resultCode == Activity.RESULT_OK)
		{
			Context context = MobileMedia.mediaPickerContext;
			ClipData clipData = data != null ? data.getClipData() : null;
			Bitmap cameraBitmap = data != null ? data.getParcelableExtra("data") : null;
			if(clipData != null)
			{
				for(int i = 0; i < clipData.getItemCount(); ++i)
				{
					paths.add(ImportUri(context, clipData.getItemAt(i).getUri()));
				}
			}
			else if(data != null && data.getData() != null)
			{
				paths.add(ImportUri(context, data.getData()));
			}
			else if(cameraOutputUri != null)
			{
				paths.add(ImportUri(context, cameraOutputUri));
			}
			else if(cameraBitmap != null)
			{
				String path = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".png").getPath();
				paths.add(MobileMedia.ImportBitmapAsPng(context, cameraBitmap, path));
			}
		}
		SendResult(paths);
	}

	// Copies the item into the cache directory under its display name, so the extension stays.
	private static String ImportUri(Context context, Uri uri)
	{
		String name = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst() && cursor.getString(0) != null)
			{
				name = cursor.getString(0);
			}
			cursor.close();
		}

		String path = new File(context.getCacheDir(), name).getPath();
		MobileMedia.UriToFile_AppPath(context, uri, path);
		return path;
	}

	// Answers the receiver once, on the callback matching supportMultiple, then removes itself.
	private void SendResult(List<String> paths)
	{
		if(!supportMultiple)
		{
			receiver.OnMediaReceived(TextUtils.join("|", paths));
		}
		else
		{
			receiver.OnMultipleMediaReceived(TextUtils.join("|", paths));
		}
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
