package com.obdaro.ads.calculator.calculate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RealestateUtils {

	/**
	 * Draws the view into a PNG file of the given name in the app's external files folder, where
	 * the mail app can read it as an attachment.
	 * 
	 * @return the file's path, or null when it could not be written
	 */
	public static String loadBitmapFromView(RelativeLayout view, String name) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(view.getContext().getExternalFilesDir(null), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Opens the choice of mail apps with a message to serviceId: the HTML body, the subject and,
	 * when path is given, the picture at path attached.
	 */
	public static void sendMail(String html, String path, Activity activity,
			String subject, String serviceId) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { serviceId });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
		email.putExtra(Intent.EXTRA_HTML_TEXT, html);
		if (path != null) {
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		}
		activity.startActivity(Intent.createChooser(email, subject));
	}

	/**
	 * The same message without a picture.
	 */
	public static void sendMail(String html, Activity activity,
			String subject, String serviceId) {
		sendMail(html, null, activity, subject, serviceId);
	}
}
