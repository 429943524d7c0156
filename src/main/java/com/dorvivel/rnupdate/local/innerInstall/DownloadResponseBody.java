/*
 * Wraps an OkHttp response body so that each read from its source reports download progress to a
 * listener as a whole-number percentage. Content type and length come from the wrapped response's
 * body. The byte count starts at a given offset, so a resumed download reports progress over the
 * whole file.
 */
package com.dorvivel.rnupdate.local.innerInstall;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class DownloadResponseBody extends ResponseBody{
	private Response mResponse;
	private UpdateManager.OnDownloadListener mDownloadListener;
	/**
	 * Bytes already downloaded before this response; it is added to both the running count and the
	 * total.
	 */
	private long mStartPoint = 0;

	public DownloadResponseBody(Response response, long startPoint, UpdateManager.OnDownloadListener downloadListener) {
		this.mResponse = response;
		this.mDownloadListener = downloadListener;
		this.mStartPoint = startPoint;
	}

	@Nullable
	@Override
	public MediaType contentType() {
		return mResponse.body().contentType();
	}

	@Override
	public long contentLength() {
		return mResponse.body().contentLength();
	}

	@Override
	public BufferedSource source() {
		return Okio.buffer(new ForwardingSource(mResponse.body().source()){
			// Counts from the start point, so a resumed download reports progress of the whole file.
			long bytesReaded = mStartPoint;

			@Override
			public long read(Buffer sinkBuffer, long byteCount) throws IOException {
				long bytesRead = super.read(sinkBuffer, byteCount);
				// The end-of-stream result of -1 adds nothing, but the listener below is still
				// called for that final read.
				bytesReaded += bytesRead == -1 ? 0 : bytesRead;
				if(mDownloadListener != null){
					// Total is the start point plus this response's length, e.g. 1000 bytes
					// already saved plus 3000 remaining gives 4000.
					mDownloadListener.onDownloading(getPercentage(bytesReaded, mStartPoint + contentLength()));
				}
				return bytesRead;
			}
		});
	}

	/**
	 * 获取进度百分比
	 * @param current 当前进度
	 * @param total 总计
	 * @return 百分比
	 */
	private int getPercentage(long current, long total){
		if(current > total){
			return 0;
		}
		// Example: current 1000 and total 4000 give 1000 * 10000.0 / 4000 = 2500.0, then / 100.0 =
		// 25.0, which casts to 25; fractions are truncated.
		return (int) ((current * 10000.0 / total) / 100.0);
	}
}
