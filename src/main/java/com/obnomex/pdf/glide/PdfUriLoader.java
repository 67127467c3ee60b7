package com.obnomex.pdf.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;
import com.obnomex.pdf.service.PdfServiceConnector;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.Arrays;

public class PdfUriLoader implements ModelLoader {

	/**
	 * Shared across all loaders and refreshed from resources by every constructor call.
	 */
	protected static int thumbMinPixelWidth;

	PdfUriLoader() {
		thumbMinPixelWidth = App.getInstance().getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
	}

	@Override
	public LoadData<PdfServiceBitmapInputStream> buildLoadData(Object model, int width, int height, Options options) {
		final String uri = (String) model;
		String[] uriParts = uri.substring("pdf://".length()).split("/");
		PdfServiceConnector connector = null;
		
		if (uriParts[0].equals("thumb"))
			connector = PdfServiceConnector.getConnector("thumb");
		else if (uriParts[0].equals("tile"))
			connector = PdfServiceConnector.getConnector("tile");
		else
			throw new IllegalArgumentException("Bad uri: " + uri);

		PdfServiceDataFetcher fetcher = new PdfServiceDataFetcher(connector, uriParts);
		return new LoadData<>(new ObjectKey(uri), fetcher);
	}

	@Override
	public boolean handles(Object model) {
		return ((String) model).startsWith("pdf://");
	}


	protected static class PdfServiceDataFetcher implements DataFetcher<PdfServiceBitmapInputStream> {

		final PdfServiceConnector connector;
		final String[] uriParts;
		final int issueId;
		final String serviceId;
		final int rawPageIdx;

		final int renderWidth;
		final int renderHeight;

		final boolean selectPageHint;
		final boolean renderFit;
		final boolean renderFullPage;
		final int left;
		final int top;
		final int right;
		final int bottom;
		final String issueDirName;

		/**
		 * cancelled and bitmapStream are volatile since Glide's cancel and cleanup may run on
		 * threads other than the queued loader that reads or sets them.
		 */
		volatile boolean cancelled = false;

		volatile PdfServiceBitmapInputStream bitmapStream;

		PdfServiceDataFetcher(PdfServiceConnector connector, String[] uriParts) {
			super();
			this.connector = connector;
			this.uriParts = uriParts;
			this.issueDirName = uriParts[1];

			// A name ending in ".preview.zip" has those 12 characters stripped before parsing, so
			// "1234.preview.zip" and "1234" both give issueId 1234, while the directory name stays
			// as given.
			if (uriParts[1].endsWith(".preview.zip"))
				issueId = Integer.parseInt(uriParts[1].substring(0, uriParts[1].length() - 12));
			else
				issueId = Integer.parseInt(uriParts[1]);

			serviceId = uriParts[0];
			rawPageIdx = Integer.parseInt(uriParts[2]);
			final String[] renderSpec = uriParts[3].split(":");
			renderFit = renderSpec[0].equals("fit");
			renderWidth = Integer.parseInt(renderSpec[1]);
			renderHeight = Integer.parseInt(renderSpec[2]);



			final String[] cropSpec = uriParts[4].split(":");

			// "full" covers the whole render area as an inclusive rectangle, e.g. 300x400 gives
			// 0,0,299,399; otherwise four explicit left:top:right:bottom values are parsed.
			if (cropSpec[0].equals("full")) {
				renderFullPage = true;
				left = 0;
				top = 0;
				right = renderWidth - 1;
				bottom = renderHeight - 1;
			} else {
				renderFullPage = false;
				left = Integer.parseInt(cropSpec[0]);
				top = Integer.parseInt(cropSpec[1]);
				right = Integer.parseInt(cropSpec[2]);
				bottom = Integer.parseInt(cropSpec[3]);
			}
			// Only cropped requests set the page-selection hint passed to openBitmapStream.
			selectPageHint = renderFullPage ? false : true;
		}

		@Override
		public Class<PdfServiceBitmapInputStream> getDataClass() {
			return PdfServiceBitmapInputStream.class;
		}

		@Override
		public void cleanup() {
			// Nothing to close if loadData ended before a stream was assigned.
			if (bitmapStream != null)
				bitmapStream.close();
		}

		@Override
		public DataSource getDataSource() {
			return DataSource.LOCAL;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public void loadData(final Priority priority, final DataFetcher.DataCallback<? super PdfServiceBitmapInputStream> outputConsumer) {

			final File issueDir = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), issueDirName);
			// Fails at once, without touching the connector, when the issue directory is missing
			// under the download directory.
			if (!issueDir.exists()) {
				outputConsumer.onLoadFailed(new IllegalStateException("Not found issueDir for: " + uriParts));
				return;
			}

			final ThumbnailCache thumbnailCache = ThumbnailCache.create(issueDir);
			int renderWidthForThumbnail = renderWidth;
			// Landscape or square renders double the width compared against the thumbnail
			// threshold, so 300x200 is checked as 600 while 200x300 stays 200.
			if (renderWidth >= renderHeight)
				renderWidthForThumbnail <<= 1;

			// small uncropped renderings can be served from the cached thumbnail
			if (renderFullPage && thumbMinPixelWidth >= renderWidthForThumbnail && thumbnailCache.hasThumb(rawPageIdx)) {
				bitmapStream = new PdfServiceBitmapInputStream(thumbnailCache.getThumbFile(rawPageIdx));
				outputConsumer.onDataReady(bitmapStream);
				return;
			}

			// Queued until the connector is connected. The cancel flag is checked only before
			// setup, so a request cancelled later still delivers its stream.
			Runnable loader = new Runnable() {
				@Override
				public void run() {
					String logMsgBase = PdfServiceDataFetcher.this.toString();
					try {

						if (cancelled) {
							outputConsumer.onLoadFailed(new IllegalStateException("Cancelled"));
							return;
						}

						final String controlId = connector.setup(issueDir.getAbsolutePath(), issueId, null, false);

						// Page index -1 only renders the page at the requested size and then
						// reports failure, as no stream is delivered.
						if (rawPageIdx == -1) {
							connector.renderPage(controlId, renderWidth, renderHeight);
							throw new IllegalAccessException("NoData");
						}


						long startTime = System.currentTimeMillis();

						bitmapStream = connector.openBitmapStream(controlId, rawPageIdx, selectPageHint, renderWidth, renderHeight, left, top, right, bottom);
						// logMsgBase is refreshed after open and after connect so a failure report
						// describes the stream as far as it got.
						logMsgBase = bitmapStream.toString();
						bitmapStream.connect();
						logMsgBase = bitmapStream.toString();

						outputConsumer.onDataReady(bitmapStream);

						long doneTime = System.currentTimeMillis();
					} catch (Exception e) {
						// Every exception, including the NoData case, is wrapped with the fetcher
						// or stream description as its message and reported via onLoadFailed.
						Exception logException = new Exception(logMsgBase, e);
						outputConsumer.onLoadFailed(logException);
					}
				}
			};

			connector.runWhenConnected(loader);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("GlidePdfServiceDataFetcher{");
			sb.append("mPdfServiceConnector=").append(connector);
			sb.append(", mUriParts=").append(Arrays.toString(uriParts));
			sb.append(", mServiceId='").append(serviceId).append('\'');
			sb.append(", mIssueId=").append(issueId);
			sb.append(", mRawPageIdx=").append(rawPageIdx);
			sb.append(", mRenderSpecFit=").append(renderFit);
			sb.append(", mRenderFullPage=").append(renderFullPage);
			sb.append(", mSelectPageHint=").append(selectPageHint);
			sb.append(", mRenderPageWidth=").append(renderWidth);
			sb.append(", mRenderPageHeight=").append(renderHeight);
			sb.append(", mLeft=").append(left);
			sb.append(", mTop=").append(top);
			sb.append(", mRight=").append(right);
			sb.append(", mBottom=").append(bottom);
			sb.append('}');
			return sb.toString();
		}

	}
}
