/*
 * Saves a bitmap to a file in a "sharedFiles" folder under the download store's cache directory on
 * a background thread, then opens a system share chooser for it. shareImage2 resolves the title
 * string and starts an ImageShareTask2. The task shows a progress dialog before the work starts,
 * compresses the image and turns the file into a FileProvider content URI in the background, then
 * dismisses the dialog and launches the chooser on the main thread. Any failure leaves the URI
 * null or is caught, so it is only logged and no chooser appears.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ImageShareUtil
{
	public static final String TAG = "h" ;


	public static void shareImage2(
			Activity activity,
			Bitmap image,
			String mimetypeToShare,
			@StringRes int chosenIntentTitle
	) {

		// AsyncTask must be started from the main thread, because onPreExecute runs there and
		// shows the progress dialog before doInBackground begins.
		new ImageShareTask2(
				activity,
				image,
				mimetypeToShare,
				activity.getString( chosenIntentTitle )
		).execute( (Void) null );

	}

	private static class ImageShareTask2 extends AsyncTask<Void,Void,Uri>
	{
		protected Bitmap bitmap ;
		protected String mimeType ;
		protected Activity activity ;
		protected String title ;

		protected ProgressDialog progressDialog;

		public ImageShareTask2(
				Activity activity
				, Bitmap bitmap
				, String mimetypeToShare
				, String title
		) {

			this.bitmap = bitmap ;
			this.mimeType = mimetypeToShare ;
			this.activity = activity ;
			this.title = title ;

		}

		@Override
		protected Uri doInBackground(Void... params) {
			Uri uri = null ;
			FileOutputStream fout = null ;

			try {

				File filesDir = new File(App.getInstance().getDownloadStore().getCacheDirectory(), "sharedFiles") ;

				if(!filesDir.exists()) filesDir.mkdirs() ;

				if(!filesDir.exists()) filesDir.mkdirs() ;

				Bitmap.CompressFormat compressFormat ;

				// The name is a localized prefix, a dash and the current Unix time in whole
				// seconds, with the extension added below, such as prefix-<seconds>.png.
				String fileExtension = activity.getString( R.string.pdf_share_document_cut_name ) + "-" + ( System.currentTimeMillis() / 1000 ) ;

				// The MIME type is matched case-insensitively, so "IMAGE/PNG" selects PNG just as
				// "image/png" does.
				if( mimeType.equalsIgnoreCase( "image/jpeg" ) ) {
					compressFormat = Bitmap.CompressFormat.JPEG ;
					fileExtension = fileExtension + ".jpg" ;
				} else
				if( mimeType.equalsIgnoreCase( "image/png" ) ) {
					compressFormat = Bitmap.CompressFormat.PNG ;
					fileExtension = fileExtension + ".png" ;
				} else {
					compressFormat = null ;
				}

				File mediaFile = new File( filesDir, fileExtension ) ;

				fout = new FileOutputStream( mediaFile ) ;

				// The quality value 85 only affects JPEG, because PNG compression is lossless and
				// ignores it.
				bitmap.compress( compressFormat, 85, fout );

				// The authority must match a FileProvider declared as <package>.fileprovider whose
				// paths include this cache folder, or getUriForFile throws and the catch returns a
				// null uri.
				uri = FileProvider.getUriForFile( activity.getApplicationContext() , activity.getPackageName() + ".fileprovider" , mediaFile ) ;

			} catch ( Throwable t ) {
				Log.e( TAG , "FAILED ImgShareTask( " + mimeType + ": " + uri + " )" , t ) ;
			} finally {
				// The stream is closed in finally whether compression succeeded or threw, and
				// close errors are swallowed so they cannot change the returned uri.
				if( fout != null )try { fout.close() ; } catch ( Throwable ignored ){}
			}

			return uri ;
		}

		@Override
		protected void onPostExecute(Uri uri) {
			// The dialog is dismissed before the null check, so it also closes when writing the
			// file failed.
			if( progressDialog != null ) progressDialog.dismiss() ;

			if( uri != null ) {
				try {
					PackageManager packageManager = activity.getPackageManager() ;

					Intent sendIntent = new Intent( Intent.ACTION_SEND ) ;
					Intent sendToIntent = new Intent( Intent.ACTION_SENDTO ) ;
					sendIntent.setType( mimeType ) ;
					sendIntent.putExtra( Intent.EXTRA_STREAM, uri ) ;
					sendToIntent.setType( mimeType ) ;
					sendToIntent.putExtra( Intent.EXTRA_STREAM, uri ) ;

					Intent chooser = Intent.createChooser( sendIntent, title ) ;

					// every app handling SENDTO is offered as an additional ATTACH_DATA target
					List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities( sendToIntent, 0 ) ;
					// If no activity handles SENDTO, the array is empty and the chooser offers
					// only the ACTION_SEND targets.
					Intent[] initialIntents = new Intent[ resolveInfos.size() ] ;
					for( int i = 0 ; i < resolveInfos.size() ; i++ ) {
						ResolveInfo info = resolveInfos.get( i ) ;
						String packageName = info.activityInfo.packageName ;
						Intent attachIntent = new Intent() ;
						attachIntent.setComponent( new ComponentName( packageName, info.activityInfo.name ) ) ;
						attachIntent.setAction( Intent.ACTION_ATTACH_DATA ) ;
						attachIntent.setType( mimeType ) ;
						attachIntent.putExtra( Intent.EXTRA_STREAM, uri ) ;
						initialIntents[ i ] = new Intent( attachIntent ) ;
					}
					chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, initialIntents ) ;
					activity.startActivity( chooser ) ;
				} catch (Throwable t) {
					// A failure while querying activities or starting the chooser is only logged,
					// so the user sees no error.
					Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + uri + " )", t);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog( activity , R.style.AppTheme_Dialog );
			progressDialog.setTitle( R.string.pdf_generating_page_to_share );
			progressDialog.show();
		}
	}


}
