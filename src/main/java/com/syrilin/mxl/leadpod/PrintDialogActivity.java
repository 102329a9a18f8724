/*
 * Hands the PDF to PrintManager through an inline PrintDocumentAdapter. The print framework calls
 * onLayout first, then onWrite, which copies the file's bytes unchanged into the destination
 * descriptor and reports ALL_PAGES. onFinish comes last; it sets the result and closes the
 * activity.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as the intent's data through the system print service, titled by the
 * extra named by R.string.title. Once the print service is done with the document it answers
 * result 1004, so the caller deletes the file.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uri is final because the anonymous adapter reads it later, in both onLayout and onWrite.
		final Uri uri = getIntent().getData();
		String title = getIntent().getStringExtra(getResources().getString(R.string.title));

		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		printManager.print(title, new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				// A cancelled layout is answered only with onLayoutCancelled, and no document info
				// is built.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}
				// The print service names the document after the uri's last path segment.
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(uri.getLastPathSegment())
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
				callback.onLayoutFinished(info, true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = getContentResolver().openInputStream(uri);
					out = new FileOutputStream(destination.getFileDescriptor());
					// Copies in 8 KB chunks; for example, a 20,000-byte file is written as 8192,
					// 8192 and 3616 bytes.
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException e) {
					// A read or write error goes to onWriteFailed with the exception's message,
					// and the finally block still closes both streams.
					callback.onWriteFailed(e.getMessage());
				} finally {
					// Close errors are dropped here because the write has already been reported as
					// finished or failed.
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
					} catch (IOException e) {
					}
				}
			}

			@Override
			public void onFinish() {
				setResult(1004);
				finish();
			}
		}, null);
	}
}
