package com.evdavia.mwl.mp;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.evdavia.mwl.Activity;
import com.evdavia.mwl.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MailComposeController {

	/**
	 * Parallel lists: entry i of mAttachments belongs with entry i of mAttachmentFileNames.
	 * addAttachment appends to both, so their sizes stay equal.
	 */
	final ArrayList<byte[]> mAttachments;
	final ArrayList<String> mAttachmentFileNames;
	
	public static MailComposeController create() {
		return new MailComposeController();
	}

	public MailComposeController() {
		mAttachments = new ArrayList<byte[]>();
		mAttachmentFileNames = new ArrayList<String>();
	}
	
	public final void addAttachment(byte[] attachment, String fileName) {
		mAttachments.add(attachment);
		mAttachmentFileNames.add(fileName);
	}
	
	/**
	 * Null addresses and null or empty subject and body are left out of the intent. The returned
	 * request code is the one passed to startActivityForResult, so the caller can match the
	 * result.
	 */
	public final int present(String[] mailAddresses, String mailSubject, String body, boolean isHTML) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");
		mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if(mailAddresses != null)
			mailIntent.putExtra(Intent.EXTRA_EMAIL, mailAddresses);
		if(mailSubject != null && mailSubject.length() > 0)
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		if(body != null && body.length() > 0)
			mailIntent.putExtra(Intent.EXTRA_TEXT, isHTML ? Html.fromHtml(body) : (CharSequence)body);
		
		ArrayList<File> attachmentFiles = createAttachmentFiles(mAttachments, mAttachmentFileNames);
		int count = (attachmentFiles != null ? attachmentFiles.size() : 0);
		// Files are handed out as content Uris from the app's FileProvider. One file is attached as
		// a single Uri with ACTION_SEND and several as a list of Uris with ACTION_SEND_MULTIPLE.
		// With no files, no stream extra is set.
		final String authority = Application.sharedInstance.getPackageName() + ".provider";
		if(count == 1)
			mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Application.sharedInstance, authority, attachmentFiles.get(0)));
		else if(count > 1) {
			mailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
			for (File a : attachmentFiles)
				attachmentUris.add(FileProvider.getUriForFile(Application.sharedInstance, authority, a));
			mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
		}

    	int requestCode = Activity.getAvailableActivityRequestCode();
		Activity.mMainActivity.startActivityForResult(mailIntent, requestCode);
		
    	return requestCode;
	}

	
	
	/**
	 * Returns null when either list is null, when there are no attachments, or when the two sizes
	 * differ.
	 */
	private static final ArrayList<File> createAttachmentFiles(ArrayList<byte[]>attachments, ArrayList<String> attachmentFileNames) {
		if (attachments == null || attachmentFileNames == null)
			return null;
		
		int count = attachments.size();
		if(count == 0 || count != attachmentFileNames.size())
			return null;
		
		ArrayList<File> files = new ArrayList<File>();
	
		for(int i = 0; i < count; i++) {
			File f = null;
			FileOutputStream fos = null;
			try {
				// '/' becomes '_' so the name cannot point into a subdirectory. The text before
				// the last dot is the temp-file prefix and the rest, dot included, is the suffix:
				// "a/b.pdf" gives prefix "a_b" and suffix ".pdf". A name with no dot gets prefix
				// "att" and no suffix. A prefix shorter than three characters, which createTempFile
				// refuses, is padded with '_': "cv.pdf" gives "cv_".
				String fileName = attachmentFileNames.get(i).replace('/', '_');
				int extPos = fileName.lastIndexOf('.');
				String prefix = extPos >= 0 ? fileName.substring(0, extPos) : "att";
				while (prefix.length() < 3) prefix += '_';
				f = File.createTempFile(prefix, 
						extPos >= 0 ? fileName.substring(extPos) : "",
						Application.sharedInstance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
				fos = new FileOutputStream(f);
				fos.write(attachments.get(i));
				fos.flush();
				// A file whose creation or write throws IOException is left out, so the result can
				// be shorter than the input.
				files.add(f);
			} catch (IOException e) {
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {}
				}
			}
		} // for(...)

		return files;
	}
	

}
