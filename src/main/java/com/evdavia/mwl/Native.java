/*
 * Provides the static Java half of a bridge with native code. The native methods hand results and
 * events back to native objects, which are identified by long pointers: timers, URL connections,
 * dialogs, app lifecycle, SMS results, threads, selectors and the image cache. The static methods
 * give native code access to Android services such as contacts, files, dates, bitmaps and canvas
 * drawing, hashing and AES, strings, SMS, network state, media pickers, sharing and threads.
 * Pointers are wrapped in holders or closures and come back through those callbacks, and several
 * paths zero or detach the holder so the pointer is handed back only once. Bitmap creation retries
 * after asking native code to drop its oldest cached view layers. Posting to the main thread and
 * reading the main thread pointer both rely on thread_initializeMainThread having run first.
 */
package com.evdavia.mwl;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.core.graphics.BitmapCompat;

import com.evdavia.mwl.ui.ActionBarActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Native
{
	/**
	 * Callbacks into native code. Each long argument is a pointer that native code passed into one
	 * of the Java entry points below. Java code here only compares it with zero, stores it or
	 * forwards it.
	 */
	public static native void timer_fire(long ptr,boolean repeat);
	public static native void timer_releasePtr(long ptr);
	
	public static native void urlConnection_onResponseReceived(long ptr,int statusCode,long expectedContentLength);
	public static native void urlConnection_onDataReceived(long ptr, byte[] data,int len);
	public static native void urlConnection_onBodyDataSent(long ptr, int totalBytesWritten, int bodyLength);
	public static native void urlConnection_onFinished(long ptr, boolean cancelled);
	public static native void urlConnection_onFailed(long ptr, boolean cancelled);
	public static native void urlConnection_releasePtr(long ptr);
	
	public static native void actionSheet_onDismissed(long ptr );
	public static native void actionSheet_onFinished(long ptr,int selectedIndex);

	/**
	 * The release flag tells native code whether this click also ends the native object's life, so
	 * it need not wait for messageBox_releaseNativePtr.
	 */
	public static native void messageBox_onButtonClicked(long ptr, int selectedButton,boolean release);
	public static native void messageBox_releaseNativePtr(long ptr);
	
	public static native void application_onApplicationPaused();
	public static native void application_onApplicationResuming();
	public static native void application_onApplicationResumed();
	public static native void application_onApplicationSuspended();
	public static native void application_onGlobalLayoutChanged(int x, int y, int width, int height);
	public static native void application_nativeHandleOpenUrl(String url);

	public static native void application_onActivityResult(int requestCode, int resultCode, Intent data );

	public static native boolean application_onBackButtonPressed();

	public static native boolean application_onMenuButtonPressed();
	public static native void application_onLowMemory();

	public static native boolean messaging_onSmsReceived(String number, String text);
	public static native void messaging_onSmsSentWithResult(final long nativePtr, int result, boolean released);
	
	public static native void thread_run(long ptr);
	public static native void thread_setHandler(long ptr, Handler handler);
	/**
	 * Returns a new native thread object for the given handler. thread_initializeMainThread passes
	 * detach as true and thread_getCurrentThreadNativePtr passes false.
	 */
	public static native long thread_createObject(Handler handler, boolean detach);

	public static native void thread_releaseObject(long nativePtr);
	public static native void selector_run(long ptr, boolean release);
	public static native void selector_releasePtr(long ptr);

	/**
	 * Called by every bitmap retry loop in this class after an OutOfMemoryError. The loops pass
	 * their remaining try count, so successive calls ask for 3, then 2, then 1.
	 */
	public static native void imageCache_removeOldestViewLayers(int percentageToRemove);
	public static native void imageCache_insertViewLayer(long viewPtr, Bitmap layer, int byteCount);
	public static native void imageCache_removeViewLayer(long viewPtr);
	public static native void imageCache_removeAllViewLayers();

	/**
	 * Result codes of ui_getImagePickerActivityResult. Only the two media kinds are positive, and
	 * that method's early return on result<=0 depends on this split.
	 */
	static final int IMAGE_PICKER_ACTIVITY_RESULT_CANCELLED = -1;
	static final int IMAGE_PICKER_ACTIVITY_RESULT_UNSUPPORTED_MEDIA = 0;
	static final int IMAGE_PICKER_ACTIVITY_RESULT_IMAGE = 1;
	static final int IMAGE_PICKER_ACTIVITY_RESULT_VIDEO = 2;
	static final int IMAGE_PICKER_ACTIVITY_RESULT_UNEXPECTED_ERROR = -2;

	/**
	 * Bit flags that select date fields. A values array holds only the selected fields, packed in
	 * this fixed order from year to millisecond. For example YEAR|DAY|HOUR = 1|4|1024 = 1029 means
	 * values[0] is the year, values[1] the day and values[2] the hour.
	 */
	public static final int DATE_COMPONENT_KEY_YEAR = 1;
	public static final int DATE_COMPONENT_KEY_MONTH = 2;
	public static final int DATE_COMPONENT_KEY_DAY = 4;
	public static final int DATE_COMPONENT_KEY_WEEKDAY = 8;
	public static final int DATE_COMPONENT_KEY_HOUR = 1024;
	public static final int DATE_COMPONENT_KEY_MINUTE = 2048;
	public static final int DATE_COMPONENT_KEY_SECOND = 4096;
	public static final int DATE_COMPONENT_KEY_MILLISECOND = 8192;
	/**
	 * Length of the per-thread buffer returned by date_getComponentValues, which leaves room for
	 * all eight keys.
	 */
	public static final int DATE_COMPONENT_VALUES_COUNT = 16;

	/**
	 * Calendar ids understood by date_getCalendar. Any other id makes it return null.
	 */
	public static final int DATE_CALENDAR_NONE = -1;
	public static final int DATE_CALENDAR_GREGORIAN = 0;

	/**
	 * Search options are separate bits read by string_compare. Transform options split into a low
	 * nibble, read before case mapping, and a high nibble that selects the case mapping. For
	 * example 0x11 removes accents and then lowercases.
	 */
	static final int STRING_TRANSFORM_OPTION_NONE = 0;
	public static final int STRING_SEARCH_OPTION_IGNORE_CASE = 1;
	public static final int STRING_SEARCH_OPTION_IGNORE_DIACRITIC = 1<<1;
	
	static final int STRING_TRANSFORM_OPTION_REMOVE_ACCENTS = 0x01;
	static final int STRING_TRANSFORM_OPTION_TO_LOWERCASE = 0x10;
	static final int STRING_TRANSFORM_OPTION_TO_UPPERCASE = 0x20;
	static final int STRING_TRANSFORM_OPTION_PREPROCESS_OPTIONS_MASK = 0x0f;
	static final int STRING_TRANSFORM_OPTION_POSTPROCESS_OPTIONS_MASK = 0xf0;
	
	/**
	 * Directory kinds accepted by application_getDirectory. Any other value yields null there.
	 */
	public static final int DIRECTORY_APP_DATA = 1;
	public static final int DIRECTORY_TEMP = 2;
	public static final int DIRECTORY_DOWNLOADS = 3;
	public static final int DIRECTORY_CACHE = 4;

	/**
	 * Values returned by net_getNetworkStatus. Every connected type other than mobile data or MMS
	 * reports as WIFI.
	 */
	public static final int NETWORK_STATUS_NOT_REACHABLE = 0;
	public static final int NETWORK_STATUS_WIFI = 1;
	public static final int NETWORK_STATUS_MOBILE_DATA = 2;
	
	/**
	 * Native-facing SMS outcomes, mapped from SmsManager result codes inside messaging_sendSms.
	 */
	public static final int MESSAGING_RESULT_OK = 0;
	public static final int MESSAGING_RESULT_FAILURE = 1;
	public static final int MESSAGING_RESULT_NO_SERVICE = 2;
	public static final int MESSAGING_RESULT_INVALID_DATA = 3;
	public static final int MESSAGING_RESULT_RADIO_OFF = 4;
    
	/**
	 * Starting retry count for bitmap allocation. It is also the first portion passed to
	 * imageCache_removeOldestViewLayers.
	 */
	public static final int IMAGE_CACHE_PORTION_SIZE_TO_FREE = 3;

	/**
	 * Broadcast action prefixes. messaging_sendSms appends the native pointer to SMS_SENT_INTENT
	 * so concurrent sends do not share an action.
	 */
	static final String SMS_DELIVERY_INTENT = "SMS_DELIVERY_INTENT";
	static final String SMS_SENT_INTENT = "SMS_SENT_INTENT";

	/**
	 * A main view is added to the main activity's content at full size. Otherwise the view is
	 * removed from its current parent, which must exist and be a ViewGroup.
	 */
	public static void testPresentView( final ViewProxy<?> view, final boolean isMainView ){
		if ( isMainView ){
			final LayoutParams layout= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			Activity.mMainActivity.addContentView(view.mView, layout);
		}else{
			((ViewGroup)view.mView.getParent()).removeView(view.mView);
		}
	}
	
	public static void logObject( final Object obj ){
		Log.d("Mwl", "object: "+obj.toString());
	}
	
	/**
	 * Matches the combining marks that NFD decomposition splits off. For example "é" becomes "e"
	 * plus U+0301, and removing the match leaves "e".
	 */
	final static Pattern REMOVE_ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	
	/**
	 * Mutable holder shared by all dialog listeners. Once onDismiss sets ptr to 0, every later
	 * listener call skips native code.
	 */
	private static class ActionSheet_NativeObject{
		long ptr;
	};
	
	/**
	 * Returns null without an activity context or if building the dialog throws. A list item
	 * reports its index. The cancel button and a back-key or outside cancel report -1. Dismissal
	 * then reports once, which is when native code may release the object.
	 */
	public static AlertDialog actionSheet_show( final Context context, final long nativeObjectPtr, 
			final String title, String[]elements, final String cancel )
	{
		if( context==null ){
			Log.e("MWL", "Could not show action sheet without any activity.");
			return null;
		}
		try{
			final ActionSheet_NativeObject nativeObject=new ActionSheet_NativeObject();
			nativeObject.ptr=nativeObjectPtr; //Won't be released until onDismissed is called
			AlertDialog.Builder builder= new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setItems(elements,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A click can arrive after dismissal has already zeroed the pointer. The check
					// keeps a stale pointer from reaching native code.
					if( nativeObject.ptr != 0 ){
						actionSheet_onFinished( nativeObject.ptr, which );
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( nativeObject.ptr != 0 ){
						actionSheet_onFinished( nativeObject.ptr, -1 );
					}
					dialog.dismiss();
				}
			});
			// Back-key or outside cancel gets the same -1 as the cancel button. The dismiss
			// listener below still runs afterwards.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if( nativeObject.ptr != 0 ){
						actionSheet_onFinished( nativeObject.ptr, -1 );
					}
				}
			});
			AlertDialog alertDialog=builder.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The pointer is copied and cleared before the call, so
					// actionSheet_onDismissed runs at most once and any listener that fires later
					// sees 0.
					if( nativeObject.ptr != 0 ){
						long ptr=nativeObject.ptr;
						nativeObject.ptr=0;
						actionSheet_onDismissed(ptr);
					}
				}
			});
			alertDialog.show();
			return alertDialog;
		}catch( Throwable e ){
			return null;
		}
	}

	/**
	 * The request code comes from Activity.getAvailableActivityRequestCode and is returned so the
	 * caller can match the picker's result later. The picked contact is then read with the
	 * addressBook_getContact* methods.
	 */
	public static int addressBook_presentContactPickerActivity()
	{
		final Intent intent=new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		final int requestCode=Activity.getAvailableActivityRequestCode();
		Activity.mMainActivity.startActivityForResult(intent,requestCode);
		return requestCode;
	}
	
	public static Uri addressBook_getContactUri( Intent intent ){
		return intent.getData();
	}
	
	/**
	 * Returns {given name, family name}. Both stay null when no structured-name row matches. The
	 * contact id is taken as the last path segment of the picked contact's URI.
	 */
	public static String[] addressBook_getContactBaseInfo( Uri uri ){
		final String[]result=new String[2];

		final String projection[]={
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		};
		final String[]selectionArgs={
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				uri.getLastPathSegment(),
		};
		// The two ? placeholders are bound in order to the MIME type and the contact id from
		// selectionArgs.
		final Cursor cursor=Application.sharedInstance.getContentResolver().query(ContactsContract.Data.CONTENT_URI,projection,
				ContactsContract.Data.MIMETYPE+" = ? AND "+ContactsContract.Data.CONTACT_ID+" = ?",selectionArgs,null);
		try {
			if( cursor.moveToFirst() ){
				result[0]=cursor.getString(0);
				result[1]=cursor.getString(1);
			}
		}
		finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns a flat array of triples (type code, display label, number). Two phones give length
	 * 6. The method returns null rather than an empty array when the contact has no phone rows.
	 */
	public static String[] addressBook_getContactPhones( Uri uri ){
		final String[]projection={
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
		};
		final String[]selectionArgs={
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				uri.getLastPathSegment(),
		};
		final Cursor cursor=Application.sharedInstance.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection, ContactsContract.CommonDataKinds.Phone.MIMETYPE+" = ? AND "+ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", 
				selectionArgs, null);
		final int phonesCount=cursor.getCount();
		if( phonesCount<=0 ){
			cursor.close();
			return null;
		}

		final Resources resources=Application.sharedInstance.getResources();

		final String[]result=new String[3*phonesCount];
		int index=0;
		// moveToNext starts from before the first row, so every row is visited and exactly fills
		// the 3*count slots.
		while( cursor.moveToNext() ){
			final int type=cursor.getInt(0);
			result[index++]=Integer.toString(type);
			// getTypeLabel uses the custom label from column 1 for custom types and a localized
			// standard label for the others.
			result[index++]=ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources,type,cursor.getString(1)).toString();
			result[index++]=cursor.getString(2);
		}
		cursor.close();
		return result;
	}

	/**
	 * Same layout as addressBook_getContactPhones: triples of (type code, display label, address).
	 * Null when the contact has no email rows.
	 */
	public static String[] addressBook_getContactEmails( Uri uri ){
		final String[]projection={
				ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.LABEL,
				ContactsContract.CommonDataKinds.Email.ADDRESS,
		};
		final String[]selectionArgs={
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				uri.getLastPathSegment(),
		};
		final Cursor cursor=Application.sharedInstance.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				projection, ContactsContract.CommonDataKinds.Email.MIMETYPE+" = ? AND "+ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?", 
				selectionArgs, null);
		final int emailsCount=cursor.getCount();
		if( emailsCount<=0 ){
			cursor.close();
			return null;
		}

		final Resources resources=Application.sharedInstance.getResources();

		final String[]result=new String[3*emailsCount];
		int index=0;
		while( cursor.moveToNext() ){
			final int type=cursor.getInt(0);
			result[index++]=Integer.toString(type);
			result[index++]=ContactsContract.CommonDataKinds.Email.getTypeLabel(resources,type,cursor.getString(1)).toString();
			result[index++]=cursor.getString(2);
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns five strings per postal row: type code, display label, combined street and PO box,
	 * city, postcode. Returns null when there are no rows.
	 */
	public static String[] addressBook_getContactAddresses( Uri uri ){
		final String[]projection={
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
				ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
				ContactsContract.CommonDataKinds.StructuredPostal.CITY,
				ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
		};
		final String[]selectionArgs={
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				uri.getLastPathSegment(),
		};
		final Cursor cursor=Application.sharedInstance.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
				projection, ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE+" = ? AND " +
						ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID+" = ?",
				selectionArgs,null);
		final int addressesCount=cursor.getCount();
		if( addressesCount<=0 ){
			cursor.close();
			return null;
		}
		
		final Resources resources=Application.sharedInstance.getResources();

		final String[]result=new String[5*addressesCount];
		int index=0;
		while( cursor.moveToNext() ){
			final int type=cursor.getInt(0);
			result[index++]=Integer.toString(type);
			result[index++]=ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(resources,type,cursor.getString(1)).toString();
			
			final String street=cursor.getString(2);
			final boolean hasStreet=(street!=null && street.length()>0);
			final String poBox=cursor.getString(3);
			final boolean hasPoBox=(poBox!=null && poBox.length()>0);
			
			String address;
			// Joins only the non-empty parts. Street "Main 5" and box "Box 12" give "Main 5 Box
			// 12", a single part is used as it is, and neither part gives null.
			if( hasStreet && hasPoBox ){
				address=street+" "+poBox;
			}else if( hasStreet ){
				address=street;
			}else if( hasPoBox ){
				address=poBox;
			}else{
				address=null;
			}
			result[index++]=address;
			
			result[index++]=cursor.getString(4);
			result[index++]=cursor.getString(5);
		}
		cursor.close();
		return result;
	}

	/**
	 * App data and temp are private directories created by getDir, so they always exist after the
	 * call. Downloads needs mounted external storage and a non-null external files directory.
	 * Unknown types return null.
	 */
	public static String application_getDirectory( int type ){
		switch( type ){
		case DIRECTORY_APP_DATA:{
			return Application.sharedInstance.getDir("doc",Context.MODE_PRIVATE).getAbsolutePath();
		}
		case DIRECTORY_TEMP:{
			return Application.sharedInstance.getDir("tmp",Context.MODE_PRIVATE).getAbsolutePath();
		}
		case DIRECTORY_DOWNLOADS:{
			if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
				final File dir=Application.sharedInstance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				if( dir!=null ){
					return dir.getAbsolutePath();
				}
			}
			return null;
		}
		case DIRECTORY_CACHE:{
			final File dir=Application.sharedInstance.getCacheDir();
			if( dir!=null ){
				return dir.getAbsolutePath();
			}
			return null;
		}
		}
		return null;
	}
	
	public static String application_getAssetsDirectory( String resourceName ){
		return Application.getAssetsDirectory(resourceName);
	}

	/**
	 * getIdentifier returns 0 when no drawable has this name in the app's own package.
	 */
	public static int application_getDrawableResourceId(String name) {
		Log.d("Resources", "Getting resource id of " + name + "...");
		final Context context = Application.sharedInstance;
		final String packageName = context.getPackageName();
		final Resources resources = context.getResources();
		return resources.getIdentifier(name, "drawable", packageName);
	}

	/**
	 * Each OutOfMemoryError asks native code to drop layers and then retries. Trace: decode fails,
	 * drop 3; fails, drop 2; fails, drop 1; fails again, rethrow. That is four decode attempts at
	 * most and three evictions. A null decode result is returned as it is.
	 */
	public static Bitmap application_loadBitmap( int resourceIndex){
		final Resources resources= Application.sharedInstance.getResources();
		int triesLeft=IMAGE_CACHE_PORTION_SIZE_TO_FREE;
		OutOfMemoryError e;
		do{
			try{
				return BitmapFactory.decodeResource(resources, resourceIndex);
			}catch( OutOfMemoryError ex){
				e=ex;
			}
			if( triesLeft==0 ){
				break;
			}
			imageCache_removeOldestViewLayers(triesLeft);
			triesLeft--;
		}while( true );
		Log.e("MWL", "Could not create new bitmap, out of memory, giving up.");
		throw e;
	}

	/**
	 * Any failure, including a missing package entry or a rethrown OutOfMemoryError, ends in null.
	 */
	public static Bitmap resources_getApplicationIcon()
	{
		try {
			final Application application=Application.sharedInstance;
			final String packageName= application.getPackageName();
			final ApplicationInfo applicationInfo= application.getPackageManager().getApplicationInfo(packageName, 0);
			return application_loadBitmap(applicationInfo.icon);
		}catch( Throwable e ){}
		return null;
	}
	
	/**
	 * True only when some activity resolves ACTION_VIEW for the URL. A parse failure or any thrown
	 * error gives false.
	 */
	public static boolean application_canOpenUrl(String url )
	{
		try {
			final Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			return intent.resolveActivity(Application.sharedInstance.getPackageManager())!=null;
		}catch( Throwable e ){}
		return false;
	}

	/**
	 * Returns true once startActivity returns. Any throw, such as no activity handling the URL,
	 * gives false. A null context falls back to the application.
	 */
	public static boolean application_openUrl( final Context context, final String url ){
		try {
			final Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if( !url.toLowerCase().startsWith("http") ){// non-http schemes are opened in a fresh task
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}else if( context==null ){// the application context starts activities only in a new task
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			((context==null)?Application.sharedInstance:context).startActivity(intent);
			return true;
		}catch( Throwable e ){}
		return false;
	}
	
	/**
	 * Only an ActionBarActivity context can open the file. Any other context, including null,
	 * gives false without attempting anything.
	 */
	public static boolean application_openFile( final Context context, final String filename ){
		if( !(context instanceof ActionBarActivity) ){
			return false;
		}
		ActionBarActivity actionBarActivity = (ActionBarActivity) context;
		actionBarActivity.openApk(filename);
		return true;
	}
	
	/**
	 * Animations count as off when the animator duration scale is below 0.25 or power save mode is
	 * on. A scale of 0 counts as off, while 0.5 still counts as on. The scale is read from Global
	 * settings from API 17 onward and from System settings before, defaulting to 1 when unset.
	 */
	public static boolean application_areAnimationsEnabled(){
		final ContentResolver resolver=Application.sharedInstance.getContentResolver();
		final float durationScale=Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1?
				Settings.Global.getFloat(resolver,Settings.Global.ANIMATOR_DURATION_SCALE,1.f):
					Settings.System.getFloat(resolver,Settings.System.ANIMATOR_DURATION_SCALE,1.f);
		if( durationScale<0.25 ){
			return false;
		}
		if( Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP ){
			final PowerManager powerManager=(PowerManager)Application.sharedInstance.getSystemService(Context.POWER_SERVICE);
			return !powerManager.isPowerSaveMode();
		}
		return true;
	}
	
	/**
	 * Finishes whichever activity the main activity started with this request code.
	 */
	public static void application_dismissActivity( int requestCode ){
		Activity.mMainActivity.finishActivity(requestCode);
	}
	
	public static Window window_create( long nativePtr ){
		final Window window=new Window(nativePtr);
		return window;
	}

	public static void window_makeKeyAndVisible( final WindowProxy windowProxy ){
		Activity.setKeyWindow(windowProxy.mView);
	}

	/**
	 * Both mkdirs and mkdir return false when the directory already exists, so false does not
	 * always mean failure.
	 */
	public static boolean fileManager_createDirectory( final String path, boolean createIntermediateDirectories){
		final File file=new File(path);
		return (createIntermediateDirectories)? file.mkdirs() : file.mkdir();
	}
	
	public static boolean fileManager_itemExists( final String path){
		return new File(path).exists();
	}
	
	/**
	 * Uses File.renameTo, which only reports success or failure. A move across file systems can
	 * fail.
	 */
	public static boolean fileManager_moveItem( final String srcPath, final String targetPath ){
		return new File(srcPath).renameTo(new File(targetPath));
	}
	
	/**
	 * File.delete removes a directory only when it is empty.
	 */
	public static boolean fileManager_removeItem( final String path ){
		return new File(path).delete();
	}
	
	/**
	 * TimeZone.getTimeZone falls back to GMT for an unknown ID instead of returning null.
	 */
	public static TimeZone date_createTimeZone( String name ){
		return TimeZone.getTimeZone(name);
	}
	
	/**
	 * One buffer per thread, reused by date_getComponents. The same array is returned each time,
	 * so callers must read it before the next call on that thread.
	 */
	static public ThreadLocal<int[]>date_componentValues=new ThreadLocal<int[]>();
	
	public static int[] date_getComponentValues(){
		int[]values=date_componentValues.get();
		if( values==null ){
			values=new int[DATE_COMPONENT_VALUES_COUNT];
			date_componentValues.set(values);
		}
		return values;
	}
	
	/**
	 * NONE uses Calendar.getInstance, whose calendar system depends on the default locale, while
	 * GREGORIAN forces a GregorianCalendar. A null zone means the default zone.
	 */
	private static Calendar date_getCalendar( int calendarId, TimeZone zone ){
		Calendar calendar;
		switch(calendarId){
		case DATE_CALENDAR_NONE:
			calendar=Calendar.getInstance( (zone==null)? TimeZone.getDefault() : zone );
			break;
		case DATE_CALENDAR_GREGORIAN:
			calendar=new GregorianCalendar( (zone==null)? TimeZone.getDefault() : zone );
			break;
		default:
			calendar=null;
			break;
		}
		return calendar;
	}
	
	/**
	 * clear() first makes every unselected field fall back to its epoch default rather than the
	 * current time. Native months are 1-based, so a month value of 3 becomes Calendar.MONTH 2.
	 */
	public static long date_getMillisecondsFromComponents( int calendarId,TimeZone zone,int components,int[]values ){
		final Calendar calendar=date_getCalendar(calendarId, zone);
		calendar.clear();
		int valueIndex=0;
		if( (components&DATE_COMPONENT_KEY_YEAR)!=0 ){
			// Values are consumed strictly in key order. The last key, millisecond, reads without
			// advancing the index.
			calendar.set(Calendar.YEAR,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MONTH)!=0 ){
			calendar.set(Calendar.MONTH,values[valueIndex++]-1);
		}
		if( (components&DATE_COMPONENT_KEY_DAY)!=0 ){
			calendar.set(Calendar.DAY_OF_MONTH,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_WEEKDAY)!=0 ){
			calendar.set(Calendar.DAY_OF_WEEK,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_HOUR)!=0 ){
			calendar.set(Calendar.HOUR_OF_DAY,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MINUTE)!=0 ){
			calendar.set(Calendar.MINUTE,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_SECOND)!=0 ){
			calendar.set(Calendar.SECOND,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MILLISECOND)!=0 ){
			calendar.set(Calendar.MILLISECOND,values[valueIndex]);
		}
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Adds signed deltas in key order, from year to millisecond. Month deltas are counts, so
	 * unlike date_getMillisecondsFromComponents they are not shifted by one. The order matters
	 * because adding a month to the 31st clamps to a shorter month's last day before any days are
	 * added.
	 */
	public static long date_getMillisecondsByAddingComponents( long milliseconds, int calendarId,TimeZone zone,int components,int[]values ){
		final Calendar calendar=date_getCalendar(calendarId, zone);
		calendar.clear();
		calendar.setTimeInMillis(milliseconds);
		int valueIndex=0;
		if( (components&DATE_COMPONENT_KEY_YEAR)!=0 ){
			calendar.add(Calendar.YEAR,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MONTH)!=0 ){
			calendar.add(Calendar.MONTH,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_DAY)!=0 ){
			calendar.add(Calendar.DAY_OF_MONTH,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_WEEKDAY)!=0 ){
			calendar.add(Calendar.DAY_OF_WEEK,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_HOUR)!=0 ){
			calendar.add(Calendar.HOUR_OF_DAY,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MINUTE)!=0 ){
			calendar.add(Calendar.MINUTE,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_SECOND)!=0 ){
			calendar.add(Calendar.SECOND,values[valueIndex++]);
		}
		if( (components&DATE_COMPONENT_KEY_MILLISECOND)!=0 ){
			calendar.add(Calendar.MILLISECOND,values[valueIndex]);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Writes the selected fields into this thread's shared buffer in key order, turning Calendar's
	 * 0-based month into 1-based. The whole 16-slot array is returned, and only as many leading
	 * slots as there are selected keys are meaningful.
	 */
	public static int[] date_getComponents( long milliseconds,int calendarId,TimeZone zone,int components ){
		final Calendar calendar=date_getCalendar(calendarId, zone);
		calendar.clear();
		calendar.setTimeInMillis(milliseconds);
		int[]values=date_getComponentValues();
		int valueIndex=0;
		if( (components&DATE_COMPONENT_KEY_YEAR)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.YEAR);
		}
		if( (components&DATE_COMPONENT_KEY_MONTH)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.MONTH)+1;
		}
		if( (components&DATE_COMPONENT_KEY_DAY)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.DAY_OF_MONTH);
		}
		if( (components&DATE_COMPONENT_KEY_WEEKDAY)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.DAY_OF_WEEK);
		}
		if( (components&DATE_COMPONENT_KEY_HOUR)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.HOUR_OF_DAY);
		}
		if( (components&DATE_COMPONENT_KEY_MINUTE)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.MINUTE);
		}
		if( (components&DATE_COMPONENT_KEY_SECOND)!=0 ){
			values[valueIndex++]=calendar.get(Calendar.SECOND);
		}
		if( (components&DATE_COMPONENT_KEY_MILLISECOND)!=0 ){
			values[valueIndex]=calendar.get(Calendar.MILLISECOND);
		}
		return values;
	}

	/**
	 * Builds this package's Paint class and returns it through its TextPaint type, setting only
	 * the typeface and text size.
	 */
	public static TextPaint constructTextPaint( final Typeface typeface, float textSize ){
		final Paint paint=new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		return paint;
	}
	
	public static int bitmap_getBytes( Bitmap bitmap ){
		return BitmapCompat.getAllocationByteCount(bitmap);
	}
	
	/**
	 * A non-positive dimension clamps both sides, so 0x50 becomes 1x1 rather than 1x50. Allocation
	 * then follows the same evict-and-retry sequence as application_loadBitmap.
	 */
	public static final Bitmap bitmap_create( int width, int height, Config config) {
		int triesLeft=IMAGE_CACHE_PORTION_SIZE_TO_FREE;
		if (width < 1 || height < 1) {
			width=height=1;
		}
		OutOfMemoryError e;
		do{
			try {
				return Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError ex) {
				e = ex;
			}
			if ( triesLeft ==0 ){
				break;
			}
			imageCache_removeOldestViewLayers(triesLeft);
			triesLeft--;
		} while ( true );
		Log.e("MWL", "Could not create new bitmap, out of memory, giving up.");
		throw e;
	}
	
	/**
	 * Returns false only when opening or writing throws, closing the stream on both paths. Quality
	 * uses Bitmap.compress's 0 to 100 scale.
	 */
	public static boolean bitmap_saveToJpeg(Bitmap bitmap, String path, int quality) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
			fileOutputStream.close();
			return true;
		} catch (Throwable e) {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Throwable err) {
					
				}
			}
			return false;
		}
	}
	
	/**
	 * PNG is lossless and ignores the quality value. Closing a ByteArrayOutputStream has no
	 * effect, so the bytes are read afterwards.
	 */
	public static byte[] bitmap_createPNGData( Bitmap bitmap ){
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.PNG,100, bos);
		try {
			bos.close();
		}catch( IOException e ){}
		return bos.toByteArray();
	}
	
	public static byte[] bitmap_createJPEGData( Bitmap bitmap, int compression ){
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG,compression, bos);
		try {
			bos.close();
		}catch( IOException e ){}
		return bos.toByteArray();
	}

	/**
	 * Always produces an ARGB_8888 copy drawn through a zero-saturation matrix. It does not use
	 * the eviction retry of bitmap_create.
	 */
	public static Bitmap bitmap_createGrayscaleBitmap(Bitmap src){
		final int height = src.getHeight();
		final int width = src.getWidth();

		final ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		final ColorMatrixColorFilter filter=new ColorMatrixColorFilter(colorMatrix);
		final Paint paint=new Paint();
		paint.setColorFilter(filter);

		canvas.drawBitmap(src, 0, 0, paint);
		return bitmap;
	}

	/**
	 * The path is rewound after every canvas use in this class, so the caller can reuse one Path
	 * object for the next shape.
	 */
	public static void canvas_clip( final Canvas canvas, final Path path){
		canvas.clipPath(path);
		path.rewind();
	}

	/**
	 * An opaque canvas uses RGB_565, which has no alpha and takes 2 bytes per pixel. Otherwise
	 * ARGB_8888 at 4 bytes per pixel.
	 */
	public static Bitmap canvas_createBitmap( int width, int height, boolean opaque)
	{
		return bitmap_create(width, height, opaque ? Config.RGB_565 : Config.ARGB_8888);
	}

	/**
	 * Returns null when the bytes are not a decodable image. An OutOfMemoryError follows the same
	 * evict-and-retry sequence as application_loadBitmap.
	 */
	public static Bitmap canvas_createBitmapFromData(byte[]data){
		OutOfMemoryError e;
		int triesLeft=IMAGE_CACHE_PORTION_SIZE_TO_FREE;
		do{
			try{
				return BitmapFactory.decodeByteArray(data,0,data.length);
			}catch( OutOfMemoryError ex){
				e=ex;
			}
			if( triesLeft==0 ){
				break;
			}
			imageCache_removeOldestViewLayers(triesLeft);
			triesLeft--;
		}while( true );
		Log.e("MWL", "Could not create new bitmap, out of memory, giving up.");
		throw e;
	}
	
	public static Canvas canvas_create( Bitmap bitmap ){
		final Canvas canvas=new Canvas();
		canvas.setBitmap(bitmap);
		return canvas;
	}
	
	/**
	 * Desaturates, then scales each channel by the tint's channel over 255, leaving alpha
	 * unchanged. With tint 0xFF8000 a white pixel becomes (255,128,0) and mid-gray 128 becomes
	 * (128,64,0).
	 */
	public static Bitmap canvas_colorizeBitmap(Bitmap src,int color){
		final Bitmap out = bitmap_create(src.getWidth(), src.getHeight(), src.getConfig());
		final Canvas canvas = new Canvas(out);
		final Paint paint = new Paint();
		final ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		final ColorMatrix tint = new ColorMatrix();
		tint.setScale(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
		colorMatrix.postConcat(tint);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}
	
	public static void canvas_stroke( final Canvas canvas, final Path path, final android.graphics.Paint paint, int color ){
		paint.setColor(color);
		paint.setStyle(Style.STROKE);
		canvas.drawPath(path, paint);
		path.rewind();
	}
	
	public static void canvas_fill( final Canvas canvas, final Path path, final android.graphics.Paint paint, int color ){
		paint.setColor(color);
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);
		path.rewind();
	}
	
	/**
	 * The stroke uses a copy of the paint with its shadow cleared, so the outline casts no second
	 * shadow. The caller's paint is left in FILL style with the fill color.
	 */
	public static void canvas_fillAndStroke( final Canvas canvas, final Path path, final android.graphics.Paint paint, int fillColor, int strokeColor ){
		paint.setColor(fillColor);
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);
		final android.graphics.Paint strokePaint= new android.graphics.Paint(paint);
		strokePaint.clearShadowLayer();
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Style.STROKE);
		canvas.drawPath(path, strokePaint);
		path.rewind();
	}
	
	public static void canvas_fillRect( final Canvas canvas, final android.graphics.Paint paint,
			float x, float y, float width, float height, int backgroundColor )
	{
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}
	
	public static void canvas_drawLinearGradient( final Canvas canvas,final Path path,
			final android.graphics.Paint paint,float startX, float startY, float endX, float endY, 
			int []colors, float[]locations )
	{
		// Paint alpha modulates a shader, so the color is forced to opaque black while drawing.
		// Afterwards the shader is cleared and the caller's color is restored.
		final int color=paint.getColor();
		paint.setColor(0xff000000);
		paint.setShader(new LinearGradient(startX,startY,endX,endY, colors, locations, Shader.TileMode.CLAMP));
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);
		path.rewind();
		paint.setShader(null);
		paint.setColor(color);
	}
	
	public static void canvas_drawRadialGradient( final Canvas canvas,final Path path,
			final android.graphics.Paint paint,float centerX, float centerY, float radius, 
			int []colors, float[]locations )
	{
		// The caller's previous shader is restored afterwards. The color is not changed, so the
		// paint's alpha still modulates the gradient.
		final Shader shader=paint.getShader();
		paint.setShader(new RadialGradient(centerX, centerY, radius, colors, locations, Shader.TileMode.CLAMP));
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);
		path.rewind();
		paint.setShader(shader);
	}
	
	/**
	 * y is the top of the text, and subtracting the negative ascent moves it to the baseline. With
	 * ascent -12 and y 10, the baseline is 22.
	 */
	public static void canvas_drawText( final Canvas canvas, String text, 
			float x, float y,android.graphics.Paint paint, int color )
	{
		final FontMetricsInt metrics=paint.getFontMetricsInt();
		y=y-metrics.ascent;
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		canvas.drawText(text, x, y, paint);
	}
	
	/**
	 * Returns how many leading characters fit within width, and writes their total width into
	 * widthArray[0]. Widths are measured in chunks of SizeF.FLOATS_SIZE into the shared SizeF
	 * buffer. Example: widths 5,5,5 with width 12 give 2 characters and width 10.
	 */
	public static int canvas_breakText( final android.graphics.Paint paint, String text, float width, float[] widthArray ){
		int numberOfChars = text.length();
		if( numberOfChars==0 ){
			if( widthArray!=null ){
				widthArray[0]=0;
			}
			return 0;
		}
		float currentWidth=0;
		final float []part=SizeF.getFloats();
		final int limit=SizeF.FLOATS_SIZE;
		int a;
		for( a=0 ; a<numberOfChars ;  ){
			int count=numberOfChars-a;
			if( count>limit ){
				count=limit;
			}
			paint.getTextWidths(text, a, a+count, part);
			for( int b=0 ; b<count ; b++ ){
				final float charWidth=part[b];
				currentWidth+=charWidth;
				// The overflowing character is dropped. numberOfChars and count are cut to a+b so
				// the outer loop ends with a on the first character that does not fit.
				if( currentWidth>width ){
					currentWidth-=charWidth;
					numberOfChars=a+b;
					count=b;
					break;
				}
			}
			a+=count;
		}
		if( widthArray!=null ){
			widthArray[0]=currentWidth;
		}
		return a;
	}
	
	/**
	 * Chooses a layout. Word wrap goes to TextLayout. A box taller than one line, in any mode
	 * except clip, goes to TextLayout2. Everything else is drawn as a single line below. An empty
	 * box draws nothing.
	 */
	public static void canvas_drawText( final Canvas canvas, final Paint paint, 
			final String text, float x, float y, int width, int height, 
			int textBreakMode, int textAlignment, int verticalTextAlignment, int color )
	{
		if( width<=0 || height<=0 ){
			return;
		}
		
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		
		if( textBreakMode==TextLayout.TRUNCATE_MODE_WORD_WRAP ){
			TextLayout layout=new TextLayout(text,paint,width, height,textAlignment);
			layout.draw(canvas, (int)x, (int)y, verticalTextAlignment);
			return;
		}

		final FontMetricsInt metrics=paint.getFontMetricsInt();

		if( height>metrics.descent-metrics.ascent && textBreakMode!=TextLayout.TRUNCATE_MODE_CLIP ){
			TextLayout2 layout=new TextLayout2(text,paint,width, height,textBreakMode,textAlignment);
			layout.draw(canvas, x, y, verticalTextAlignment);
			return;
		}
		
		// Raising the height to one line keeps the vertical alignment below from moving the text
		// above y.
		if( height<metrics.descent-metrics.ascent ){
			height=metrics.descent-metrics.ascent;
		}
		
		float []breakArray=new float[1]; 
		String effectiveText; 
		int breakIndex=canvas_breakText(paint,text,width,breakArray);
		if( breakIndex<text.length() ){
			// Clip mode keeps one extra, partly visible character, which clipRect cuts. It treats
			// the full box width as the text width for alignment.
			if( textBreakMode==TextLayout.TRUNCATE_MODE_CLIP ){
				breakArray[0]=width;
				effectiveText=text.substring(0,breakIndex+1);
				breakIndex=effectiveText.length();
			}else if( textBreakMode==TextLayout.TRUNCATE_MODE_END_ELLIPSES ){
				final String ellipsis="...";
				final float ellipsisWidth=paint.measureText(ellipsis);
				if( width>=ellipsisWidth ){
					breakIndex=canvas_breakText(paint,text,width-ellipsisWidth,breakArray);
					effectiveText=text.substring(0,breakIndex)+ellipsis;
					breakIndex=effectiveText.length();
					breakArray[0]+=ellipsisWidth;
				}else{
					textBreakMode=TextLayout.TRUNCATE_MODE_CHARACTER_WRAP;
					effectiveText=text;
				}
			}else{
				effectiveText=text;
			}
		}else{
			effectiveText=text;
		}
		// breakIndex 0 means not even one character fits, so nothing is drawn.
		if( breakIndex>0 ){
			if( textBreakMode==TextLayout.TRUNCATE_MODE_CLIP ){
				// Every save here is paired with the restore after drawText, so the clip ends with
				// this call.
				canvas.save();
				canvas.clipRect(x,y, x+width, y+height);
			}
			// Offsets use the measured width. With width 100 and text width 60, center adds 20 and
			// end adds 40.
			if( textAlignment==TextLayout.ALIGNMENT_CENTER ){
				x+=(width-breakArray[0])/2;
			}else if( textAlignment==TextLayout.ALIGNMENT_END ){
				x+=width-breakArray[0];
			}
			if( verticalTextAlignment==TextLayout.ALIGNMENT_CENTER ){
				y+=(height-(metrics.descent-metrics.ascent))/2;
			}else if( verticalTextAlignment==TextLayout.ALIGNMENT_END ){
				y+=height-(metrics.descent-metrics.ascent);
			}
			// The top-based y becomes the baseline, as in the simpler canvas_drawText.
			canvas.drawText(effectiveText, x, y-metrics.ascent, paint);
			if( textBreakMode==TextLayout.TRUNCATE_MODE_CLIP ){
				canvas.restore();
			}
		}
	}
	
	/**
	 * An opaque black color gives full alpha, so the paint does not fade the bitmap. A null paint
	 * is replaced by Paint.getEmptyPaint.
	 */
	public static void canvas_drawBitmap( final Canvas canvas, final Bitmap bitmap, 
			float x, float y,android.graphics.Paint paint )
	{
		if( paint==null ){
			paint=Paint.getEmptyPaint();
		}
		paint.setStyle(Style.FILL);
		paint.setColor(0xff000000);
		canvas.drawBitmap(bitmap, x, y, paint);
	}
	
	public static void canvas_drawBitmap( final Canvas canvas, final Bitmap bitmap, 
			float x, float y, final android.graphics.Paint paint, int blendingMode , int color )
	{
		// The low byte of color becomes the alpha, and the blending mode comes from
		// Paint.getXferMode. Alpha, xfermode and style are restored afterwards, but the RGB part
		// of the caller's color is left as zero.
		final android.graphics.Paint currentPaint=(paint==null) ? Paint.getEmptyPaint() : paint;
		final int currentAlpha=currentPaint.getAlpha();
		// Shifts the low byte into the alpha position, so 0x40 gives 0x40000000: alpha 64 with
		// black RGB.
		currentPaint.setColor((color&0xff)<<24);
		final Xfermode currentXferMode=currentPaint.getXfermode();
		currentPaint.setXfermode(Paint.getXferMode(blendingMode));
		final Style currentStyle=currentPaint.getStyle();
		currentPaint.setStyle(Style.FILL);
		canvas.drawBitmap(bitmap, x, y, currentPaint);
		currentPaint.setAlpha(currentAlpha);
		currentPaint.setXfermode(currentXferMode);
		currentPaint.setStyle(currentStyle);
	}
	
	public static void canvas_drawBitmap( final Canvas canvas, final Bitmap bitmap, 
			int sourceX, int sourceY, int sourceWidth, int sourceHeight, float targetX, float targetY,
			float targetWidth, float targetHeight, android.graphics.Paint paint )
	{
		// The rects come from SizeF's shared instances and are rewritten on each call, so they
		// must not be kept.
		final Rect sourceRect = SizeF.getRect();
		sourceRect.set(sourceX, sourceY, sourceX+sourceWidth, sourceY+sourceHeight);
		final RectF destRectF = SizeF.getRectF();
		destRectF.set(targetX, targetY, targetX+targetWidth, targetY+targetHeight);

		if( paint==null ){
			paint=Paint.getEmptyPaint();
		}
		paint.setStyle(Style.FILL);
		paint.setColor(0xff000000);
		canvas.drawBitmap(bitmap, sourceRect, destRectF, paint);
	}
	
	/**
	 * Returns the shared SizeF value. width holds the ascent as a positive number and height holds
	 * the negated descent. Ascent -14 and descent 4 give 14 and -4.
	 */
	public static SizeF font_getParams( final Typeface typeface, float pointSize ){
		final TextPaint paint= constructTextPaint(typeface, pointSize);
		final FontMetrics metrics=paint.getFontMetrics();
		final SizeF value= SizeF.getValue();
		value.width=-metrics.ascent;
		value.height=-metrics.descent;
		return value;
	}
	
	/**
	 * Cap height is the pixel bounds height of "T" at this size. font_getxHeight below uses "x" in
	 * the same way.
	 */
	public static float font_getCapHeight( final Typeface typeface, float pointSize ){
		final TextPaint paint= constructTextPaint(typeface, pointSize);
		final Rect bounds=SizeF.getRect();
		paint.getTextBounds("T", 0, 1, bounds);
		return bounds.bottom-bounds.top;
	}
	
	public static float font_getxHeight( final Typeface typeface, float pointSize ){
		final TextPaint paint= constructTextPaint(typeface, pointSize);
		final Rect bounds=SizeF.getRect();
		paint.getTextBounds("x", 0, 1, bounds);
		return bounds.bottom-bounds.top;
	}
	
	/**
	 * Returns a 16-byte digest, or null if the provider lacks MD5.
	 */
	public static byte[] hash_computeMd5( byte[] data ){
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		}catch( NoSuchAlgorithmException e ){}
		return null;
	}
	
	/**
	 * Returns a 32-byte digest, or null if SHA-256 is unavailable.
	 */
	public static byte[] hash_computeSha256( byte[] data ){
		try {
			return  MessageDigest.getInstance("SHA-256").digest(data);
		}catch( NoSuchAlgorithmException e ){}
		return null;
	}
	
	/**
	 * Returns a 32-byte MAC, or null when the algorithm is missing or the key is rejected by init.
	 */
	public static byte[] hash_computeHmacSha256( byte[] key, byte[] data ){
		try{
			final SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
			final Mac mac=Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			return mac.doFinal(data);
		}catch (NoSuchAlgorithmException | InvalidKeyException e) { }
		return null;
	}

	public static IvParameterSpec cipher_createEmptyIv(int size)
	{
		return new IvParameterSpec(new byte[size]);
	}
	
	/**
	 * CBC with zero-byte padding. A null iv is replaced by a new array of the cipher's block size,
	 * 16 for AES. Each checked failure is printed and yields null.
	 */
	public static byte[] cipher_encyptAes( byte[] key, byte[] iv, byte[] content ){
		try{
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			final Cipher cipher=Cipher.getInstance("AES/CBC/ZeroBytePadding");
			final IvParameterSpec ivParameterSpec;
			if( iv==null ){
				ivParameterSpec=new IvParameterSpec(new byte[cipher.getBlockSize()]);
			}else{
				ivParameterSpec=new IvParameterSpec(iv);
			}
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			return cipher.doFinal(content);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PKCS7 always adds padding, so the output rounds up to the next multiple of 16: 20 bytes give
	 * 32, and 16 bytes also give 32. The IV comes from cipher_createEmptyIv, matching
	 * cipher_decryptAes.
	 */
	public static byte[] cipher_encyptAes( byte[] key, byte[] content ){
		try{
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			final Cipher cipher=Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,cipher_createEmptyIv(cipher.getBlockSize()));
			return cipher.doFinal(content);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same transformation and IV as the two-argument cipher_encyptAes, so it reverses it.
	 * Bad padding or block size returns null without printing.
	 */
	public static byte[] cipher_decryptAes( byte[] encryptedContent, byte[] key ){
		try{
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			final Cipher cipher=Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, cipher_createEmptyIv(cipher.getBlockSize()));
			return cipher.doFinal(encryptedContent);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Language code of the system configuration, for example "en", regardless of the app's own
	 * locale.
	 */
	public static String locale_getPreferredLanguage(){
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
	
	public static MessageBox messageBox_show( final Context context, String title, String message, String cancelButtonLabel, String okButtonLabel, long nativePtr ){
		return MessageBox.show(context, title, message, cancelButtonLabel, okButtonLabel, nativePtr);
	}
	
	public static void messageBox_dismiss( final MessageBox messageBox ){
		messageBox.dismiss();
	}

	/**
	 * Compares with the default locale's Collator at its default tertiary strength.
	 */
	public static int string_compare( String first, String second )
	{
		return Collator.getInstance().compare(first, second);
	}

	/**
	 * Ignoring diacritics wins and uses PRIMARY, which also ignores case. Ignoring case alone uses
	 * SECONDARY, which keeps accents. With neither, IDENTICAL is used. Under PRIMARY, "Résumé" and
	 * "resume" compare equal.
	 */
	public static int string_compare( String first, String second, int options )
	{
		int strength;
		if( (options&STRING_SEARCH_OPTION_IGNORE_DIACRITIC)==STRING_SEARCH_OPTION_IGNORE_DIACRITIC ){
			strength= Collator.PRIMARY;
		}else if( (options&STRING_SEARCH_OPTION_IGNORE_CASE)==STRING_SEARCH_OPTION_IGNORE_CASE ){
			strength= Collator.SECONDARY;
		}else{
			strength= Collator.IDENTICAL;
		}
		final Collator collator= Collator.getInstance();
		collator.setStrength(strength);
		return collator.compare(first,second);
	}

	public static String string_toLowercase( String input ){
		return input.toLowerCase();
	}
	
	public static String string_toUppercase( String input ){
		return input.toUpperCase();
	}
	
	/**
	 * Form encoding: a space becomes '+', so "a b&c" becomes "a+b%26c".
	 */
	public static String string_toUrl( String input ){
		try{
			return URLEncoder.encode(input,"UTF-8");
		}catch( UnsupportedEncodingException e ){
			return null;
		}
	}

	/**
	 * Accents are removed only when the low nibble equals exactly REMOVE_ACCENTS. The high nibble
	 * picks the case mapping, and 0x30 falls to the default case, leaving the case unchanged.
	 * Options 0x11 turn "Élan" into "elan".
	 */
	public static String string_transform( String input, int options ){
		String result;
		if( (options & STRING_TRANSFORM_OPTION_PREPROCESS_OPTIONS_MASK)==STRING_TRANSFORM_OPTION_REMOVE_ACCENTS ){
			result=REMOVE_ACCENTS_PATTERN.matcher(Normalizer.normalize(input, Normalizer.Form.NFD)).replaceAll("");
		}else{
			result=input;
		}
		switch( (options & STRING_TRANSFORM_OPTION_POSTPROCESS_OPTIONS_MASK) ){
		case STRING_TRANSFORM_OPTION_NONE:
			break;
		case STRING_TRANSFORM_OPTION_TO_LOWERCASE:
			result=result.toLowerCase();
			break;
		case STRING_TRANSFORM_OPTION_TO_UPPERCASE:
			result=result.toUpperCase();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Only checks that some activity handles an smsto view for a fixed sample number. It does not
	 * check for telephony hardware.
	 */
	public static boolean messaging_canSendSms(){
		final PackageManager packageManager=Application.sharedInstance.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("smsto:" + "123456789"));
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size()>0;
	}
	
	/**
	 * The number also travels in the "address" extra, and an empty message adds no body. The
	 * request code returned is the one to pass to messaging_dismissSmsComposeActivity.
	 */
	public static int messaging_presentSendSmsActivity( String number, String message ){
		String uri;
		if( number==null || number.length()==0 ){
			uri="smsto:";
		}else{
			uri="smsto:" + number;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("exit_on_sent", true);
		if( number!=null && number.length()>0 ){
			intent.putExtra("address", number);
		}
		if( message!=null && message.length()>0 ){
			intent.putExtra("sms_body", message);
		}
		int requestCode=1;
		Activity.mMainActivity.startActivityForResult(intent, requestCode);
		return requestCode;
	}

	public static void messaging_dismissSmsComposeActivity( int requestCode ){
		Activity.mMainActivity.finishActivity(requestCode);
	}

	public static boolean messaging_sendSms( String number, String message, final long nativePtr )
	{
		// Each message gets its own action, so its result reaches only its own receiver.
		final String sentAction=Native.SMS_SENT_INTENT+"."+nativePtr;
		// The result of sending arrives as a broadcast of this pointer-specific action.
		final PendingIntent sentPendingIntent=PendingIntent.getBroadcast(Application.sharedInstance, 0, new Intent(sentAction),0);
		BroadcastReceiver smsSentBroadcast= new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// Sending success arrives as RESULT_OK. Unlisted SmsManager errors map to
				// MESSAGING_RESULT_FAILURE.
				int resultCode = getResultCode();
				int smsResult;
				switch (resultCode)
				{
				case Activity.RESULT_OK:
					smsResult=Native.MESSAGING_RESULT_OK;
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					smsResult=Native.MESSAGING_RESULT_NO_SERVICE;
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					smsResult=Native.MESSAGING_RESULT_INVALID_DATA;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					smsResult=Native.MESSAGING_RESULT_RADIO_OFF;
					break;
				default:
					smsResult=Native.MESSAGING_RESULT_FAILURE;
					break;
				}
				// The receiver unregisters itself on its first result, so native code is told
				// exactly once and with released set to true.
				Application.sharedInstance.unregisterReceiver(this);
				messaging_onSmsSentWithResult( nativePtr, smsResult, true );
			}
		};
		// Registered before sending so a fast result cannot be missed. If sendTextMessage throws,
		// the receiver is removed and false is returned with no callback.
		Application.sharedInstance.registerReceiver(smsSentBroadcast,new IntentFilter(sentAction));
		try {
			final SmsManager manager=SmsManager.getDefault();
			manager.sendTextMessage(number, null, message, sentPendingIntent, null );
		}catch( Exception e ){
			Application.sharedInstance.unregisterReceiver(smsSentBroadcast);
			return false;
		}
		return true;
	}

	/**
	 * No service, no active network or a disconnected one counts as unreachable. Connected types
	 * are then sorted by getType.
	 */
	public static final int net_getNetworkStatus()
	{
		ConnectivityManager connManager=(ConnectivityManager)Application.sharedInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( connManager==null ){
			return NETWORK_STATUS_NOT_REACHABLE;
		}
		NetworkInfo networkInfo=connManager.getActiveNetworkInfo();
		if( networkInfo==null || !networkInfo.isConnected() ){
			return NETWORK_STATUS_NOT_REACHABLE;
		}
		switch( networkInfo.getType() ){
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			return NETWORK_STATUS_MOBILE_DATA;
		// An MMS-only connection counts as unreachable.
		case ConnectivityManager.TYPE_MOBILE_MMS:
			return NETWORK_STATUS_NOT_REACHABLE;
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_BLUETOOTH:
		case ConnectivityManager.TYPE_DUMMY:
		case ConnectivityManager.TYPE_ETHERNET:
		case ConnectivityManager.TYPE_WIMAX:
		default:
			return NETWORK_STATUS_WIFI;
		}
	}

	public static final String net_getCarrierName(){
		final TelephonyManager telephony=(TelephonyManager)Application.sharedInstance.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony!=null) ? telephony.getNetworkOperatorName() : null;
	}

	/**
	 * Single-line size: measureText width and integer descent-ascent height, returned in the
	 * shared SizeF value.
	 */
	public static SizeF textLayout_measureSize( final Typeface typeface, float textSize, String text){
		final SizeF size=SizeF.getValue();
		final TextPaint textPaint= Native.constructTextPaint(typeface, textSize);
		size.width=textPaint.measureText(text);
		final FontMetricsInt metrics=textPaint.getFontMetricsInt();
		size.height=metrics.descent-metrics.ascent;
		return size;
	}

	/**
	 * Passing height 0 means only word wrap gives a multi-line result in the full overload,
	 * because 0 is never taller than one line.
	 */
	public static SizeF textLayout_measureSize( String text, final Typeface typeface, float textSize, int width, int textBreakMode )
	{
		return textLayout_measureSize(text,Native.constructTextPaint(typeface,textSize),width,0,textBreakMode);
	}

	public static SizeF textLayout_measureSize( String text, final Typeface typeface, float textSize, int width, int height, int textBreakMode ){
		return textLayout_measureSize(text,Native.constructTextPaint(typeface,textSize),width,height,textBreakMode);
	}

	/**
	 * Mirrors the layout choice of the boxed canvas_drawText, so measured and drawn text agree.
	 * Empty text, non-positive width or negative height measure as 0x0. The shared SizeF value is
	 * returned.
	 */
	public static SizeF textLayout_measureSize( String text, final TextPaint textPaint, int width, int height,int textBreakMode ){
		final SizeF size=SizeF.getValue();
		if( text.isEmpty() || width<=0 || height<0 ){
			size.width=0;
			size.height=0;
		}else if( textBreakMode==TextLayout.TRUNCATE_MODE_WORD_WRAP ){
			TextLayout textLayout= new TextLayout(text,textPaint,width,height,0);
			size.width=textLayout.mTextWidth;
			size.height=textLayout.mTextHeight;
		}else{
			final FontMetricsInt metrics=textPaint.getFontMetricsInt();
			if( height>metrics.descent-metrics.ascent && textBreakMode!=TextLayout.TRUNCATE_MODE_CLIP ){
				TextLayout2 textLayout= new TextLayout2(text,textPaint,width,height,textBreakMode,0);
				size.width=textLayout.mTextWidth;
				size.height=textLayout.mTextHeight;
			}else{
				boolean multiline;
				float []breakArray=new float[1];
				// Text that fits, or character-wrap mode, measures as its fitted width rounded up.
				// Clip mode reports the full width. Ellipsis mode fits the text in width minus
				// "..." and adds the ellipsis: width 50 with ellipsis 9 fits 41 and rounds up the
				// total.
				multiline=canvas_breakText(textPaint,text,width,breakArray)<text.length() && textBreakMode!=TextLayout.TRUNCATE_MODE_CHARACTER_WRAP;
				if( !multiline ){
					size.width= (float)Math.ceil(breakArray[0]);
				}else if( textBreakMode==TextLayout.TRUNCATE_MODE_CLIP ){
					size.width=width;
				}else if( textBreakMode==TextLayout.TRUNCATE_MODE_END_ELLIPSES ){
					final float ellipsisWidth=textPaint.measureText("...");
					final float maxContentWidth=width-ellipsisWidth;
					if( maxContentWidth>0 ){
						canvas_breakText(textPaint,text,maxContentWidth,breakArray);
						size.width=(int)Math.ceil(breakArray[0]+ellipsisWidth);
					}else{
						size.width=breakArray[0];
					}
				}
				size.height=metrics.descent-metrics.ascent;
			}
		}
		return size;
	}

	/**
	 * Asks for one picker over both images and videos, returning the request code for matching the
	 * later result.
	 */
	public static int ui_presentImagePickerActivity(){
		final Intent intent=new Intent(Intent.ACTION_PICK);
		intent.setType("image/*,video/*");
		final int requestCode=Activity.getAvailableActivityRequestCode();
		Activity.mMainActivity.startActivityForResult(intent,requestCode);
		return requestCode;
	}

	/**
	 * output needs at least three slots and is filled only on success with the MIME type, the
	 * preview bitmap and the path of the copied file. A failed result or no data gives CANCELLED,
	 * an unknown or other type gives UNSUPPORTED_MEDIA, and any later failure gives
	 * UNEXPECTED_ERROR.
	 */
	public static int ui_getImagePickerActivityResult( int resultCode, Intent intent, Object[]output )
	{
		switch( resultCode ){
		case Activity.RESULT_OK:
			break;
		default:
			return IMAGE_PICKER_ACTIVITY_RESULT_CANCELLED;
		}
		final Application application=Application.sharedInstance;
		final Uri data=intent.getData();
		if( data==null ){
			return Native.IMAGE_PICKER_ACTIVITY_RESULT_CANCELLED;
		}
		final ContentResolver contentResolver=application.getContentResolver();
		if( contentResolver==null ){
			return Native.IMAGE_PICKER_ACTIVITY_RESULT_UNEXPECTED_ERROR;
		}
		final String contentType=contentResolver.getType(data);
		if( contentType==null ){
			return Native.IMAGE_PICKER_ACTIVITY_RESULT_UNSUPPORTED_MEDIA;
		}
		final String normalizedContentType=contentType.toLowerCase();
		int result;
		if( normalizedContentType.startsWith("image") ){
			result=IMAGE_PICKER_ACTIVITY_RESULT_IMAGE;
		}else if( normalizedContentType.startsWith("video") ){
			result=IMAGE_PICKER_ACTIVITY_RESULT_VIDEO;
		}else{
			result=IMAGE_PICKER_ACTIVITY_RESULT_UNSUPPORTED_MEDIA;
		}
		// Only the image and video codes are positive, so everything else returns here before any
		// file is created.
		if( result<=0 ){
			return result;
		}
		File file;
		try{
			final MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
			// The picked content is copied into a temp file in the cache directory, with an
			// extension taken from the MIME map.
			file=File.createTempFile("media-","."+mimeTypeMap.getExtensionFromMimeType(contentType),application.getCacheDir());
		}catch( Throwable e ){
			return Native.IMAGE_PICKER_ACTIVITY_RESULT_UNEXPECTED_ERROR;
		}
		final String path=file.getAbsolutePath();
		InputStream inputStream=null;
		OutputStream outputStream=null;
		try{
			inputStream=contentResolver.openInputStream(data);
			outputStream=new BufferedOutputStream(new FileOutputStream(file));
			int size;
			int amountRead;
			byte[]buffer=new byte[2048];
			// Copies in 2 KB chunks until read returns 0 or -1.
			while( (amountRead=inputStream.read(buffer))>0 ){
				outputStream.write(buffer,0,amountRead);
			}
			inputStream.close();
			inputStream=null;
			outputStream.close();
			Bitmap image;
			if(result==IMAGE_PICKER_ACTIVITY_RESULT_IMAGE){
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				// A bounds-only decode reads the dimensions without allocating pixels.
				BitmapFactory.decodeFile(path,options);
				size=options.outWidth;
				if( options.outHeight>size ){
					size=options.outHeight;
				}
				// The sample size is the longest side divided by 150 times Application.mScale, at
				// least 1. A 3000-pixel side at scale 2 gives 10, which BitmapFactory rounds down
				// to a power of two, 8.
				size=(int)(size/(Application.mScale*150));
				if( size<1 ){
					size=1;
				}
				options= new BitmapFactory.Options();
				options.inSampleSize=size;
				int triesLeft=IMAGE_CACHE_PORTION_SIZE_TO_FREE;
				OutOfMemoryError e;
				do{
					try{
						image= BitmapFactory.decodeFile(path,options);
						break;
					}catch( OutOfMemoryError ex){
						e=ex;
					}
					if( triesLeft==0 ){
						Log.e("MWL", "Could not create new bitmap, out of memory, giving up.");
						throw e;
					}
					imageCache_removeOldestViewLayers(triesLeft);
					triesLeft--;
				}while( true );
			}else if(result==IMAGE_PICKER_ACTIVITY_RESULT_VIDEO){
				// A MINI_KIND frame from the copied video serves as its preview.
				image=ThumbnailUtils.createVideoThumbnail(path,Thumbnails.MINI_KIND);
			}else{
				image=null;
			}
			// A null preview is thrown into the catch below so it reports UNEXPECTED_ERROR.
			if( image==null ){
				throw new IllegalStateException();
			}
			output[0]=contentType;
			output[1]=image;
			output[2]=path;
		}catch (Throwable e) {
			result= Native.IMAGE_PICKER_ACTIVITY_RESULT_UNEXPECTED_ERROR;
			if( outputStream!=null ){
				try{outputStream.close();}catch( Throwable throwable ){}
			}
			if( inputStream!=null ){
				try{inputStream.close();}catch( Throwable throwable ){}
			}
		}
		return result;
	}
	
	public static UrlConnection urlConnection_start( long nativePtr,String url, int method,String[] headerKeys,String[] headerValues, String bodyFilePath, byte[] body, int cachePolicy, boolean notifiesInBackground )
	{
		return UrlConnection.start(nativePtr, url,method,headerKeys,headerValues,bodyFilePath,body,cachePolicy,notifiesInBackground);
	}
	
	public static long urlConnection_cancel( UrlConnection urlConnection ){
		return urlConnection.cancel();
	}

	/**
	 * Uses thread_mainHandler, which stays null until thread_initializeMainThread runs. Until
	 * then, selector_post returns false.
	 */
	public static boolean selector_postOnMainThread( long nativePtr ){
		return selector_post( nativePtr,thread_mainHandler);
	}

	public static boolean selector_postOnMainThread( long nativePtr, int millisecondsDelay ){
		return selector_post( nativePtr,thread_mainHandler,millisecondsDelay);
	}
	
	/**
	 * Uses this thread's handler from thread_handlers. A thread without one gets false.
	 */
	public static boolean selector_postOnCurrentThread( long nativePtr )
	{
		return selector_post( nativePtr,thread_handlers.get() );
	}
	
	public static boolean selector_postOnCurrentThread( long nativePtr, int millisecondsDelay )
	{
		return selector_post( nativePtr,thread_handlers.get(),millisecondsDelay );
	}

	/**
	 * On success the posted Runnable owns the Selector: it runs the native selector with release
	 * set to true and then detaches it. If post returns false or anything throws, the Selector is
	 * detached here instead.
	 */
	public static boolean selector_post( final long nativePtr, final Handler handler ){
		if( handler==null ){
			return false;
		}
		Selector selector=null;
		try{
			selector=new Selector(nativePtr);
			final Selector runningObject=selector;
			if( handler.post(new Runnable() {
				@Override
				public void run(){
					selector_run(runningObject.ptr,true);
					runningObject.detach();
				}
			})){
				return true;
			}
		}catch( Throwable e ){}
		if( selector!=null ){
			selector.detach();
		}
		return false;
	}

	/**
	 * Same ownership rule as selector_post, with the Runnable delayed by millisecondsDelay.
	 */
	public static boolean selector_post( final long nativePtr, final Handler handler, int millisecondsDelay ){
		if( handler==null ){
			return false;
		}
		Selector selector=null;
		try{
			selector=new Selector(nativePtr);
			final Selector runningObject=selector;
			if( handler.postDelayed(new Runnable() {
				@Override
				public void run(){
					selector_run(runningObject.ptr,true);
					runningObject.detach();
				}
			},millisecondsDelay)){
				return true;
			}
		}catch( Throwable e ){}
		if( selector!=null ){
			selector.detach();
		}
		return false;
	}
	
	/**
	 * Runs the selector on a new Java thread per call. If creating or starting the thread throws,
	 * the Selector is detached here.
	 */
	public static boolean selector_performInBackground( final long nativePtr ){
		Selector selector=null;
		try{
			selector=new Selector(nativePtr);
			final Selector runningObject=selector;
			final java.lang.Thread asyncThread=new java.lang.Thread(){
				@Override
				public void run(){
					selector_run(runningObject.ptr,true);
					runningObject.detach();
				}
			};
			asyncThread.start();
			return true;
		}catch( Throwable e ){}
		if( selector!=null ){
			selector.detach();
		}
		return false;
	}

	/**
	 * Without an image this is a plain text chooser. With an image, each text handler gets its own
	 * intent, except packages whose name contains a fixed substring. The bitmap is then written to
	 * cache/images and exposed through a FileProvider at package name + ".provider". Image
	 * handlers not already added get an intent with that stream. The first intent becomes the
	 * chooser and the rest its initial intents.
	 */
	public static void social_share(Context context,String chooserTitle,String subject,String text,Bitmap imageToShare){
		Intent chooser=null;
		Intent mainIntent;
		List<ResolveInfo>resInfo;
		mainIntent=new Intent(android.content.Intent.ACTION_SEND);
		mainIntent.setType("text/plain");
		if( subject!=null && subject.length()>0 ){
			mainIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
		}
		if( text!=null && text.length()>0 ){
			mainIntent.putExtra(Intent.EXTRA_TEXT,text);
		}
		if( imageToShare==null ){
			chooser=Intent.createChooser(mainIntent, chooserTitle);
		}else{
			List<Intent> extraIntents=new ArrayList<>();
			Set<String>addedPackages=new HashSet<>();
			resInfo=context.getPackageManager().queryIntentActivities(mainIntent, 0);
			if (!resInfo.isEmpty()){
				for (ResolveInfo resolveInfo : resInfo) {
					// addedPackages keeps one intent per package, so a package that handles text
					// keeps its text intent even if it also accepts images.
					if( addedPackages.contains(resolveInfo.activityInfo.packageName) ){
						continue;
					}
					if( resolveInfo.activityInfo.packageName.contains("instagram") ){
						continue;
					}
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					if( subject!=null && subject.length()>0 ){
						intent.putExtra(Intent.EXTRA_SUBJECT,subject);
					}
					if( text!=null && text.length()>0 ){
						intent.putExtra(Intent.EXTRA_TEXT,text);
					}
					intent.setPackage(resolveInfo.activityInfo.packageName);
					extraIntents.add(intent);
					addedPackages.add(resolveInfo.activityInfo.packageName);
				}
			}
			File dir=new File(context.getCacheDir(), "images");
			try {
				final String authority=context.getPackageName();
				final Uri contentUri;
				dir.mkdirs();
				// The same file name is reused, so each share overwrites the previous image.
				File f=new File(dir, "shared_image.jpg");
				final FileOutputStream fileOutputStream= new FileOutputStream(f);
				imageToShare.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
				contentUri = FileProvider.getUriForFile(context, authority + ".provider", f);
				mainIntent=new Intent(android.content.Intent.ACTION_SEND);
				mainIntent.setType("image/jpg");
				if( subject!=null && subject.length()>0 ){
					mainIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
				}
				if( text!=null && text.length()>0 ){
					mainIntent.putExtra(Intent.EXTRA_TEXT,text);
				}
				mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				resInfo=context.getPackageManager().queryIntentActivities(mainIntent, 0);
				if (!resInfo.isEmpty()){
					for (ResolveInfo resolveInfo : resInfo) {
						if( addedPackages.contains(resolveInfo.activityInfo.packageName) ){
							continue;
						}
						final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						if( subject!=null && subject.length()>0 ){
							intent.putExtra(Intent.EXTRA_SUBJECT,subject);
						}
						if( text!=null && text.length()>0 ){
							intent.putExtra(Intent.EXTRA_TEXT,text);
						}
						intent.putExtra(Intent.EXTRA_STREAM, contentUri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setPackage(resolveInfo.activityInfo.packageName);
						extraIntents.add(intent);
						addedPackages.add(resolveInfo.activityInfo.packageName);
					}
				}
			} catch (IOException e) {
			}
			if( !extraIntents.isEmpty() ){
				chooser=Intent.createChooser(extraIntents.remove(0), chooserTitle);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[]{}));
			}
		}
		// With an image but no handlers at all, no chooser is started.
		if( chooser==null ){
			return;
		}
		context.startActivity(chooser);
	}
	
	/**
	 * Needs a handler on the calling thread, otherwise returns null. If starting fails, the
	 * timer's native object is detached so the pointer is not held.
	 */
	public static Timer timer_start( long nativePtr, int millisecondsDelay, boolean repeat )
	{
		final Handler handler=thread_handlers.get();
		if( handler==null ){
			return null;
		}
		Timer timer=null;
		try{
			timer=new Timer(nativePtr,handler,millisecondsDelay,repeat);
			timer.start();
			return timer;
		}catch( Throwable e ){
			if( timer!=null ){
				timer.detachNativeObject();
			}
			return null;
		}
	}

	public static void timer_cancel( Timer timer ){
		timer.cancel();
	}

	/**
	 * Main thread state, set once by thread_initializeMainThread.
	 */
	public static ManagedHandler thread_mainHandler=null;
	public static Thread.NativeObject thread_mainNativeObject;
	/**
	 * Per-thread handler and native thread object. Posting, timers and
	 * thread_getCurrentThreadNativePtr all read these.
	 */
	public static final ThreadLocal<Handler> thread_handlers=new ThreadLocal<Handler>();
	public static final ThreadLocal<Thread.NativeObject>thread_nativeObjects=new ThreadLocal<Thread.NativeObject>();

	/**
	 * Must run on the main thread before any main-thread post. It stores the main handler both
	 * globally and in this thread's ThreadLocal, and creates its native object with detach true.
	 */
	public static void thread_initializeMainThread(){
		thread_handlers.set(thread_mainHandler=new ManagedHandler());
		thread_mainNativeObject=new Thread.NativeObject(thread_createObject(thread_mainHandler, true));
		thread_nativeObjects.set(thread_mainNativeObject);
	}

	public static long thread_getMainThreadNativePtr(){
		return thread_mainNativeObject.ptr;
	}

	/**
	 * Creates the current thread's native object lazily with detach false and caches it, so
	 * repeated calls return the same pointer. The handler passed may be null on threads that never
	 * set one.
	 */
	public static long thread_getCurrentThreadNativePtr(){
		final Thread.NativeObject nativeObject=thread_nativeObjects.get();
		if( nativeObject!=null ){
			return nativeObject.ptr;
		}
		final long ptr=thread_createObject(thread_handlers.get(), false);
		thread_nativeObjects.set(new Thread.NativeObject(ptr));
		return ptr;
	}
	
	/**
	 * This package's Thread class is returned as a java.lang.Thread. If starting throws, its
	 * native object is detached and null is returned.
	 */
	public static java.lang.Thread thread_start( final long ptr  ){
		Thread thread=null;
		try{
			thread= new Thread(ptr);
			thread.start();
			return thread;
		}catch( Throwable e ){
			if( thread!=null ){
				thread.nativeObject.detach();
			}
			return null;
		}
	}

	/**
	 * Keeps joining until the thread ends. Interruptions are swallowed, so this call cannot be cut
	 * short.
	 */
	public static void thread_join( java.lang.Thread thread ){
		do{
			try {
				thread.join();
				break;
			}catch( InterruptedException e ){}
		}while( true );
	}
	
	/**
	 * Maps priority 0 to 1 linearly onto 1 to 10, then clamps. For example 0.5 gives 1+4.5,
	 * truncated to 5, and 2.0 gives 19, clamped to 10.
	 */
	public static final void thread_setPriority( java.lang.Thread thread, double priority ){
		int threadPriority=(int)(Thread.MIN_PRIORITY+9*priority);
		if( threadPriority<Thread.MIN_PRIORITY ){
			threadPriority=Thread.MIN_PRIORITY;
		}else if( threadPriority>Thread.MAX_PRIORITY ){
			threadPriority=Thread.MAX_PRIORITY;
		}
		thread.setPriority(threadPriority);
	}
	
	/**
	 * An interruption ends the sleep early without any signal to the caller.
	 */
	public static void thread_sleep( int millisecondsToSleep ){
		try{
			java.lang.Thread.sleep(millisecondsToSleep);
		}catch( InterruptedException e ){}
	}
	
	/**
	 * Same detach-on-failure rule as thread_start, but reports the outcome as a boolean.
	 */
	public static boolean workerThread_start( final long ptr ){
		WorkerThread thread=null;
		try{
			thread= new WorkerThread(ptr);
			thread.start();
			return true;
		}catch( Throwable e ){
			if( thread!=null ){
				thread.nativeObject.detach();
			}
			return false;
		}
	}
	
	/**
	 * Blocks the calling thread, which must have a prepared Looper, until that looper quits.
	 */
	public static void workerThread_loop(){
		Looper.loop();
	}
	
	/**
	 * The handler's looper must belong to a WorkerThread, otherwise the cast throws.
	 */
	public static void workerThread_quit( Handler handler ){
		final Looper looper=handler.getLooper();
		final WorkerThread thread=(WorkerThread)looper.getThread();
		thread.quit();
	}
}
