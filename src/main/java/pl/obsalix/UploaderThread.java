/*
 * Uploads one attachment to the mail server on a background thread and reports the result through
 * the activity's handler. The body is streamed from a content-provider descriptor when attachment
 * is set, and otherwise read from a local file path; a path that parses as a URL is refused. Every
 * way out of run removes this thread from the activity's attachmentTasks under a lock on that
 * list. The last thread to leave sends message 3. On success, message 4 carries a javascript: URL
 * built from the server's reply; each failure posts a toast.
 */
package pl.obsalix;

import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UploaderThread extends Thread {
	private static Random random = new Random();
	private PocztaObsalix activity = null;
	private String filePath = null;
	private ProviderUri attachment;
	private String fileName;
	HttpPost request = null;

	/**
	 * filePath is read only when attachment is null. fileName names the form part; local uploads
	 * replace it with the file's own name.
	 */
	public UploaderThread(PocztaObsalix activity, String filePath, ProviderUri attachment, String fileName) {
		this.activity = activity;
		this.filePath = filePath;
		this.attachment = attachment;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		AbstractContentBody body;
		if (attachment != null) {
			try {
				// A missing document throws FileNotFoundException here, and the catch below shows
				// a toast for that case. The descriptor stays open because the body streams from
				// it.
				final ParcelFileDescriptor pfd = attachment.resolver.openFileDescriptor(attachment.uri, "r");

				FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
				body = new InputStreamBody(fis, fileName) {

					// InputStreamBody alone reports an unknown length of -1. The descriptor's stat
					// size gives the multipart entity a real length, and is itself -1 when the
					// descriptor is not a plain file.
					@Override
					public long getContentLength() {
						return pfd.getStatSize();
					}
				};
			} catch (final Exception e) {
				e.printStackTrace();
				// Removal and the empty check share one lock, so only the thread that empties
				// attachmentTasks sends message 3.
				synchronized ( activity.attachmentTasks) {
				activity.attachmentTasks.remove(this);
					if (activity.attachmentTasks.size() == 0) {
						activity.handler.sendEmptyMessage(3);
					}
				}
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						String msgText = "Nieznany błąd podczas dodawania załącznik";
						if (e instanceof FileNotFoundException) {
							msgText = "Podany załącznik nie istnieje";
						}
						Toast.makeText(activity, msgText, Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

		} else {
			// A path that java.net.URL can parse, such as an http or file URL, is refused. A plain
			// path like /sdcard/a.pdf has no scheme and counts as local.
			if (!isLocalPath(filePath)) {
				synchronized (activity.attachmentTasks) {
					activity.attachmentTasks.remove(this);
					if (activity.attachmentTasks.size() == 0) {
						activity.handler.sendEmptyMessage(3);
					}
				}
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity,
								"Wybrany załącznik jest plikiem zapisanym w chmurze.\nBy dodać załącznik wybierz plik zapisany w pamięci urządzenia", Toast.LENGTH_LONG)
								.show();
					}
				});
				return;
			}

			File file = new File(filePath);
			// For example, /sdcard/Download/a.pdf gives the part name a.pdf, replacing the name
			// passed to the constructor.
			fileName = file.getName();

			body = new FileBody(file);

		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// Without this interceptor no Expect: 100-continue header is sent, so the body goes
			// out with the request instead of waiting for an interim reply.
			client.removeRequestInterceptorByClass(RequestExpectContinue.class);
			// The URL carries the open message id, a random attachment id and the user id, all
			// read from the activity when the upload starts.
			String url = "https://ud.obsalix.pl/addattach," + "markmsg," + activity.messageId + ",attId," + Math.abs(random.nextLong()) + ",uid," + activity.uid;

			request = new HttpPost(url);
			// This is the SID pair that WebHandler.onPageFinished took from the WebView cookies,
			// or an empty string.
			request.addHeader("Cookie", activity.accountData.cookie);
			MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			FormBodyPart attachmentPart = new FormBodyPart(fileName, body);
			multipartContent.addPart(attachmentPart);
			request.setEntity(multipartContent);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// The task is removed before the body is read, so message 3 can be sent even when the
			// reply later fails to parse.
			synchronized (activity.attachmentTasks) {
				activity.attachmentTasks.remove(this);
				if (activity.attachmentTasks.size() == 0) {
					activity.handler.sendEmptyMessage(3);
				}
			}
			if (entity != null) {
				StatusLine status = response.getStatusLine();
				if (status != null && status.getStatusCode() == 200) {
					String html = EntityUtils.toString(entity);
					if (html != null) {
						// The reply holds URL-encoded JSON in a value attribute. It starts after
						// the first value=" and ends at the last double quote in the whole text,
						// so <input value="%7B...%7D"> yields %7B...%7D.
						int start = html.indexOf("value=\"", 0);
						if (start != -1) {
							int end = html.lastIndexOf("\"",
									html.length());
							if (end != -1) {
								String json = html.substring(
										start + "value=\"".length(), end);
								// The decoded JSON must hold data.files as an array; otherwise
								// JSONException reaches the catch below and its failure toast.
								JSONObject responseJson = new JSONObject(
										URLDecoder.decode(json))
										.getJSONObject("data");
								JSONArray responseData = responseJson
										.getJSONArray("files");
								// The files array is passed verbatim to the page's finishUpload
								// function under the bundle key url.
								String finishUploadUrl = "javascript:TouchMail.composition.finishUpload("
										+ responseData.toString() + ")";
								Message message = new Message();
								message.what = 4;
								Bundle bundle = new Bundle();
								bundle.putString("url", finishUploadUrl);
								message.setData(bundle);
								activity.handler.sendMessage(message);
								return;
							}
						}
					}

				}
			}
			// Reached on a missing entity, a status other than 200, or a reply without the value
			// attribute.
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("PocztaObsalix/UploaderThread/run", "hendler ");
					Toast.makeText(activity, "Problem z wysyłaniem załącznika!", Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			
			// Log.d throws on a null message, so an exception without one is logged with its stack
			// trace instead.
			if (e.getMessage()!=null) Log.d("PocztaObsalix/UploaderThread/run", e.getMessage());
			else 
				Log.d("PocztaObsalix/UploaderThread/run", "Unknown error",e);
			synchronized (activity.attachmentTasks) {
				activity.attachmentTasks.remove(this);
				if (activity.attachmentTasks.size() == 0) {
					activity.handler.sendEmptyMessage(3);
				}
			}
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Problem z wysyłaniem załącznika!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private static boolean isLocalPath(String path) {
		try {
			new URL(path);
			return false;
		} catch (MalformedURLException e) {

		}
		return true;
	}
}
