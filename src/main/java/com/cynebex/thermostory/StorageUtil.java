/*
 * Wraps record store access and image loading so that failures come back as null instead of
 * exceptions, and closing a null store does nothing.
 */
package com.cynebex.thermostory;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StorageUtil
{

   	public static RecordStore openRecordStore(String storageName, boolean create)
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storageName, create);
		}
		catch (Exception localRecordStoreException)
		{
		}
		return recordStore;
	}

	public static void closeRecordStore(RecordStore recordStore)
	{
		if (recordStore != null) {
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception localRecordStoreException)
			{
			}
		}
	}

	public static Image loadImage(String fileName)
	{
		Image image = null;
		String resolution = "";
		// Heights above 240 all use the 360 images, while others use the height itself, so 320
		// gives the suffix 360 and 220 gives 220.
		if (Theme.screenHeight > 240) {
			resolution = "360";
		}
		else {
			resolution = "" + Theme.screenHeight;
		}
		fileName = "/gfx" + fileName + resolution + ".png";
		try
		{
			image = Image.createImage(fileName);
		}
		catch (Exception localException)
		{
		}
		return image;
	}
}
