/*
 * Puts a placeholder into an ImageView and then, if the caller's contact has a photo, decodes it
 * on the calling thread and shows it instead.
 */
package com.garradex.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.garradex.app.models.CallerInfo;

import java.io.IOException;
import java.io.InputStream;

public class ContactsAsyncHelper {

	/** Shows the default image, then the contact's photo if it has one (done at once). */
	public static void updateImageViewWithContactPhotoAsync(Context context, ImageView imageView, CallerInfo person, int placeholderImageResource) {
		// Set first so that the placeholder stays whenever a later step finds no photo.
		imageView.setImageResource(placeholderImageResource);
		if (person == null || person.contactContentUri == null) {
			return;
		}
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), person.contactContentUri);
		if (is == null) {
			return;
		}
		Bitmap photo = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
		}
		// decodeStream returns null for data it cannot decode, which also leaves the placeholder
		// in place.
		if (photo != null) {
			imageView.setImageBitmap(photo);
		}
	}
}
