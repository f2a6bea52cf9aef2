/*
 * Base for handlers that stream part of a stored recording. processHttpRequest reads recordingid,
 * starttime and stoptime from the GET query or from the POST request's params, converts them to
 * long time values, finds the recording whose time mark equals the id, and checks that the
 * requested range lies inside it. On a match it asks the subclass's getInputStream for a stream,
 * replies 200 with a body read from that stream, saves the stream in the HttpContext and notifies
 * the listener. Every failure ends in responseErrorForRequest with a 400 or a 500.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.EdgeRecordingController;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFilesList;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public abstract class RecStreamHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;
	
	private EdgeRecordingController mEdgeRecordingController = null;
	
	public RecStreamHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, EdgeRecordingController edgeRecordingController) {
		super(context, readId, readPwd, tagId, listener);

		mEdgeRecordingController = edgeRecordingController;
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "**** handle *****");
		
		// --- Parse the request
        String strMethod;
        // Stricter than verifyAuth: HEAD passes the base check but is rejected here.
        strMethod = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!strMethod.equals("GET") && !strMethod.equals("POST")) {
            throw new MethodNotSupportedException(strMethod + " method not supported");
        }
        
        // Defaults to 400; later steps overwrite it, so the last value set before a break decides
        // which error reply is sent.
        int statusCode = HttpStatus.SC_BAD_REQUEST;
        // Empty defaults make a missing parameter fail the validation below.
        String strRecordingId = "";
        String strStartTime = "";
        String strStopTime = "";
        
        if (strMethod.equals("GET")) {
	        try {
				URI uri = new URI(request.getRequestLine().getUri());
				
				// Parameter names match case-insensitively, and if a name repeats, its last value
				// wins.
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				if (params != null) {
					for (NameValuePair param : params) {
						MyLog.d(localLOGD, this,  param.getName() + " = " + param.getValue());
						
						if (param.getName() == null) {
							continue;
						}
						
						if (param.getName().equalsIgnoreCase(RecInfoHttpRequestHandler.REC_INFO_TIME_MARK_ID_TAG)) {
							strRecordingId = param.getValue();
						} else if (param.getName().equalsIgnoreCase(RecInfoHttpRequestHandler.REC_INFO_START_TIME_TAG)) {
							strStartTime = param.getValue();
						} else if (param.getName().equalsIgnoreCase(RecInfoHttpRequestHandler.REC_INFO_STOP_TIME_TAG)) {
							strStopTime = param.getValue();
						}
					}
				}
			} catch (URISyntaxException e) {
				// A malformed URI is only logged; the parameters stay empty and the request gets a
				// 400.
				e.printStackTrace();
			}
        } else if (strMethod.equals("POST")) {
        	// Values come from the request's HttpParams, not from the entity body; a missing one
        	// is null and fails the check below.
        	HttpParams httpParams = request.getParams();
        	if (httpParams != null) {
        		strRecordingId = (String) httpParams.getParameter(RecInfoHttpRequestHandler.REC_INFO_TIME_MARK_ID_TAG);
        		strStartTime = (String) httpParams.getParameter(RecInfoHttpRequestHandler.REC_INFO_START_TIME_TAG);
        		strStopTime = (String) httpParams.getParameter(RecInfoHttpRequestHandler.REC_INFO_STOP_TIME_TAG);
        	}
        }
		do {
			// All three values must be non-null and non-empty, else 400.
			if ((strRecordingId == null) || (strRecordingId.length() <= 0) ||
					(strStartTime == null) || (strStartTime.length() <= 0) ||
					(strStopTime == null) || (strStopTime.length() <= 0)) {
		        statusCode = HttpStatus.SC_BAD_REQUEST;
				break;
			}

			long recordingId = CommonFunc.stringToUTC(strRecordingId);		// recordingid is yyyyMMddHHmmssSSS
			// Every Z is removed before parsing, so a value ending in ".000Z" is parsed as if it
			// ended in ".000".
			long startTime = CommonFunc.stringToUTC("yyyy-MM-dd'T'HH:mm:ss.SSS", strStartTime.replace("Z", ""), false, false);
			long stopTime = CommonFunc.stringToUTC("yyyy-MM-dd'T'HH:mm:ss.SSS", strStopTime.replace("Z", ""), false, false);
			statusCode = HttpStatus.SC_BAD_REQUEST;
			
			// When this test flag is set, the parsed values are replaced by fixed ones.
			if (VcamPredefine.TEST_EDGE_RECORDING_BY_BIRD_TOOL) {
				String strRecordingIdTmp = "20140129151600628";
				recordingId = CommonFunc.stringToUTC(strRecordingIdTmp);		// recordingid is yyyyMMddHHmmssSSS
				String strStartTimeTmp = "20140129151700000";
				startTime = CommonFunc.stringToUTC(strStartTimeTmp);
				String strStopTimeTmp = "20140129151800000";
				stopTime = CommonFunc.stringToUTC(strStopTimeTmp);
			}
	
			// A value of -1 from any conversion is treated as a parse failure and answered with
			// 400.
			if ((recordingId == -1) || (startTime == -1) || (stopTime == -1)) {
				break;
			}
			
			do {
				// A missing controller or file list is a server-side problem, so the status is 500
				// at this point.
				statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				
				if (mEdgeRecordingController == null) {
					break;
				}
				RecordingFilesList recordingFilesList = mEdgeRecordingController.getRecordingFilesList();
				if (recordingFilesList == null) {
					break;
				}
				
				// From here on, a missing or unmatched recording is a bad request.
				statusCode = HttpStatus.SC_BAD_REQUEST;
				
				List<RecordingInfo> recordingList = recordingFilesList.getRecordingInfo();
				// A null or empty recording list gives 400.
				if ((recordingList == null) || (recordingList.size() <= 0)) {
					break;
				}
				
				int numberOfRecordings = recordingList.size();
				// The first recording whose time mark equals the id decides the outcome; if no id
				// matches, the loop ends and 400 is sent.
				for (int i = 0; i < numberOfRecordings; i++) {
					RecordingInfo recordingInfo = recordingList.get(i);
					
					if (recordingInfo.mTimeMark != recordingId) {
						// Recording id does not match.
						continue;
					}

					// The requested range must lie inside the recording: e.g. a recording spanning
					// 100..200 accepts start 120 and stop 180, but rejects start 90 or stop 210.
					if ((recordingInfo.mStartTimestamp > startTime) || (recordingInfo.mEndTimestamp < stopTime)) {
						// Not match duration.
						statusCode = HttpStatus.SC_BAD_REQUEST;
						break;
					}

					// A null stream from the subclass gives 500.
					InputStream inputStream = getInputStream(recordingInfo, startTime, stopTime);
					if (inputStream == null) {
						statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						break;
					}


					statusCode = HttpStatus.SC_OK;
					
					response.setStatusCode(HttpStatus.SC_OK);
					
					// This method writes no boundary delimiters itself; the body is the stream's
					// bytes exactly as read.
					response.addHeader("Content-Type", "multipart/x-mixed-replace;boundary=Vcam");

					response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
					response.addHeader("Cache-Control", "private");
					response.addHeader("Pragma", "no-cache");
					response.addHeader("Expires", "-1");


					// Length -1 marks the length as unknown, so the body is sent until the stream
					// ends.
					InputStreamEntity entity = new InputStreamEntity(inputStream, -1);
	
					// Saved under "HttpInputStream" so other code holding the context can reach
					// the open stream.
					context.setAttribute("HttpInputStream", inputStream);
					response.setEntity(entity);

					// The listener is told of a reply only on success; error replies do not call
					// it.
					if (mListener != null) {
						mListener.onHttpRequestHandlerReplied(mTagId);
					}

					return;
				}
				
			}while(false);
		} while(false);

		// Reached from every break above; statusCode selects which error to send.
		responseErrorForRequest(response, statusCode);
	}
	
	/**
	 * Adds plain-text no-cache headers, then sets a 400 or 500 status and body; any other status
	 * code leaves the status and entity unchanged but still adds the headers.
	 */
	private void responseErrorForRequest(HttpResponse httpResponse, int statusCode) {
		MyLog.d(localLOGD, this, "responseForRequest: statusCode=" + statusCode);
		
		httpResponse.addHeader("Content-Type", "text/plain");
		httpResponse.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
		httpResponse.addHeader("Cache-Control", "private");
		httpResponse.addHeader("Pragma", "no-cache");

		try {
			String strTmpResponse = "";

			switch (statusCode) {
				default:
					break;
				case HttpStatus.SC_BAD_REQUEST:
					httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
					strTmpResponse = "400 Bad Request";
			        httpResponse.setEntity(new StringEntity(strTmpResponse, "UTF-8"));
			        
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					strTmpResponse = "500 Server Error";
			        httpResponse.setEntity(new StringEntity(strTmpResponse, "UTF-8"));
					break;
			}
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the stream to send for the given recording and range, or null to have a 500 sent.
	 */
	public abstract InputStream getInputStream(RecordingInfo recordingInfo, long startTime, long stopTime);
}
