/*
 * Wraps one OkHttp client whose timeouts come from the config. It offers async GETs that report
 * through Ota.Callback, and a static helper that streams a response body to a file with progress
 * updates.
 */
package com.lanrivex.ota;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class OtaHttpClient {

	private final OkHttpClient okHttpClient;

	public OtaHttpClient(OtaConfig config) {
		int httpTimeout = config.getHttpTimeout();

		Dispatcher dispatcher = new Dispatcher();
		// Up to 30 requests to one host can run at the same time.
		dispatcher.setMaxRequestsPerHost(30);

		// The same HTTP_TIMEOUT value applies separately to the connect, read and write phases, so
		// each phase can take the full timeout.
		this.okHttpClient = new OkHttpClient.Builder()
			.dispatcher(dispatcher)
			.connectTimeout(httpTimeout, TimeUnit.MILLISECONDS)
			.readTimeout(httpTimeout, TimeUnit.MILLISECONDS)
			.writeTimeout(httpTimeout, TimeUnit.MILLISECONDS)
			.build();
	}

	public interface ProgressListener {
		void onProgress(long downloadedBytes, long totalBytes);
	}

	/**
	 * OkHttp calls onResponse for any HTTP status, so success also receives 4xx and 5xx responses.
	 * The callback owns the response and must close it.
	 */
	public void enqueue(String url, Ota.Callback<Response> callback) {
		Request request = new Request.Builder().url(url).build();

		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				callback.success(response);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				callback.error(e);
			}
		});
	}

	public static void writeResponseBodyToFile(ResponseBody body, File file, ProgressListener progressListener) throws IOException {
		// contentLength is -1 when the server sends no length, and that -1 is passed to the
		// listener as totalBytes.
		long totalBytes = body.contentLength();
		// The sink and the source are closed however the copy ends, also when a read or write throws.
		try (BufferedSource source = body.source(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
			Buffer sinkBuffer = sink.getBuffer();

			// Stream the response body to the file.
			long downloadedBytes = 0;
			long bytesRead;
			long chunkSize = 8 * 1024; // Read in 8 KiB chunks.

			// Each read moves up to 8 KiB into the sink's buffer, and emit writes it to the file at
			// once. Memory use therefore stays near one chunk however large the body is.
			while ((bytesRead = source.read(sinkBuffer, chunkSize)) != -1) {
				sink.emit();
				downloadedBytes += bytesRead;

				// The listener runs once per chunk on the calling thread, with a running total. For
				// example, a 20 KiB body gives about 8, 16, then 20 KiB.
				progressListener.onProgress(downloadedBytes, totalBytes);
			}

			sink.flush();
		}
	}

}
